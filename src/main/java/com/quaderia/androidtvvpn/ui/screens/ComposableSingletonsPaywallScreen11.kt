package com.quaderia.androidtvvpn.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * No RowScope receiver, so it fits slots like AlertDialog's title rather than Button content.
 */
internal val reportMalfunctionTitle: @Composable () -> Unit = {
    Text(
        text = "Reportar mal funcionamiento",
        color = Color.White,
        fontWeight = FontWeight.Bold
    )
}
