package com.quaderia.androidtvvpn.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Gray instead of white keeps this label less prominent than the other button labels.
 */
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancelar", color = Color.Gray) }
