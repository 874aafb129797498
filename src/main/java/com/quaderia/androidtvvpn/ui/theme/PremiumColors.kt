package com.quaderia.androidtvvpn.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Base colour behind Home and at the end of the screens' gradient. */
val darkBackground = Color(0xFF0B0B0F)

object PremiumColors {
    val netflixRed = Color(0xFFE50914)
    val GlassWhite = Color.White
    val GlassBorder = Color.White
    val AccentBlue = Color(0xFF2979FF)
    val backgroundGradient = Brush.verticalGradient(listOf(Color(0xFF1A1A24), darkBackground))
}
