package com.quaderia.androidtvvpn.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Bold weight sets this label apart from the regular-weight button labels.
 */
internal val connectNowButtonLabel: @Composable RowScope.() -> Unit = { Text("Conectar ahora", color = Color.White, fontWeight = FontWeight.Bold) }
