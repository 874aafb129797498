/*
 * Gives two ways to show a country. countryCodeToEmoji uppercases the code, drops anything outside
 * A–Z and maps each letter to a regional indicator: for "ar", A becomes 0x1F1E6 and R becomes
 * 0x1F1E6+17=0x1F1F7. FlagIcon instead draws a small blue badge with the code as text.
 */
package com.quaderia.androidtvvpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaderia.androidtvvpn.ui.theme.PremiumColors

/** Two-letter ISO code to its flag emoji (regional indicator pair), e.g. "AR" -> 🇦🇷. */
fun countryCodeToEmoji(code: String): String = code.uppercase()
    .filter { it in 'A'..'Z' }
    .map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }
    .joinToString("")

/** Placeholder flag: a solid badge with the country code. */
@Composable
fun FlagIcon(countryCode: String?, isTv: Boolean) {
    // A null code shows "--". Any other string is only uppercased, with no check on its length or
    // letters.
    Text(
        text = countryCode?.uppercase() ?: "--",
        color = Color.White,
        fontSize = if (isTv) 12.sp else 10.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .background(PremiumColors.AccentBlue, RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp)
    )
}
