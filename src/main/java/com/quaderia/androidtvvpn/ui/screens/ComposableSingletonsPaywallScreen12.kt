package com.quaderia.androidtvvpn.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * 14.sp scales with the user's font size setting; long text wraps onto more lines by default.
 */
internal val reportMalfunctionMessage: @Composable () -> Unit = {
    Text(
        text = "¿Querés reportar un problema con la app? Revisaremos tu caso en menos de 24 horas y te daremos una solución.",
        color = Color.LightGray,
        fontSize = 14.sp
    )
}
