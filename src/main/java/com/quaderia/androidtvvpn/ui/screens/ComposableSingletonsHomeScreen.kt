package com.quaderia.androidtvvpn.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Same RowScope shape as Button content, so it drops into a Button directly.
 */
internal val understoodButtonLabel: @Composable RowScope.() -> Unit = { Text("Entendido", color = Color.White) }

// Renders nothing
internal val homeEmptyContent: @Composable () -> Unit = {}

/**
 * Color here takes a packed ARGB Long, not an Int.
 */
internal val issueResolvedTitle: @Composable () -> Unit = { Text(text = "Hemos solucionado tu inconveniente", color = Color(4283215696), fontWeight = FontWeight.Bold) }

/**
 * No color is given, so the text takes the surrounding content color.
 */
internal val closeButtonLabel: @Composable RowScope.() -> Unit = { Text("Cerrar") }
