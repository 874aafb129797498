package com.quaderia.androidtvvpn.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * RowScope receiver matches Button's content slot, so this lambda can be passed as-is.
 */
internal val retryButtonLabel: @Composable RowScope.() -> Unit = { Text("Reintentar", color = Color.White) }
