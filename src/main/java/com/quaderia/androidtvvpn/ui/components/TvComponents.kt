/*
 * A card container for TV whose look follows keyboard or remote focus. onFocusChanged writes focus
 * into local state, and every visual choice reads that state together with a once-computed
 * television check. On a television, focus scales the card up, brightens its fill and border, adds
 * a red shadow and a radial glow, and passes true to content. On other devices the card keeps its
 * resting look and content always receives false.
 */
package com.quaderia.androidtvvpn.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.quaderia.androidtvvpn.ui.theme.PremiumColors
import com.quaderia.androidtvvpn.ui.utils.DeviceUtils

/**
 * Premium Glassmorphic Focus Wrapper for Android TV
 */
@Composable
fun TvFocusableCard(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    content: @Composable BoxScope.(isFocused: Boolean) -> Unit
) {
    val context = LocalContext.current
    // remember keeps the device check from rerunning on each recomposition; it uses the context
    // from the first composition.
    val isTv = remember { DeviceUtils.isTelevision(context) }
    // Written only by the onFocusChanged callback below; every focus-dependent value in this
    // function reads it.
    var isFocused by remember { mutableStateOf(false) }

    // Moves between 1.0 and 1.08, so a focused card grows by 8%; a damping ratio under 1 lets the
    // spring overshoot briefly before settling.
    val scale by animateFloatAsState(
        targetValue = if (isFocused && isTv) 1.08f else 1.0f,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 400f),
        label = "scale"
    )

    // A focused card on TV gets a 25% white fill instead of 10%, so the focused card stands out
    // from the others.
    val fillColor = if (isFocused && isTv) {
        PremiumColors.GlassWhite.copy(alpha = 0.25f)
    } else {
        PremiumColors.GlassWhite.copy(alpha = 0.1f)
    }

    val borderColor = if (isFocused && isTv) Color.White.copy(alpha = 0.9f) else PremiumColors.GlassBorder.copy(alpha = 0.2f)
    val glowAlpha by animateFloatAsState(targetValue = if (isFocused && isTv) 0.5f else 0f, label = "glow")

    Box(
        modifier = modifier
            .scale(scale)
            .shadow(
                elevation = if (isFocused && isTv) 12.dp else 0.dp,
                shape = RoundedCornerShape(12.dp),
                ambientColor = PremiumColors.netflixRed,
                spotColor = PremiumColors.netflixRed
            )
            .border(
                width = if (isFocused && isTv) 3.dp else 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(12.dp)
            )
            .background(
                color = fillColor,
                shape = RoundedCornerShape(12.dp)
            )
            .onFocusChanged { focusState ->
                isFocused = focusState.isFocused
            }
            .focusable()
            .clickable(onClick = onClick)
    ) {
        // Soft outer glow for focus state
        if (isFocused && isTv) {
            // The overlay is declared before content, so it draws underneath it; the gradient
            // fades from 15% red at the center to transparent at a 200 px radius.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                PremiumColors.netflixRed.copy(alpha = 0.15f),
                                Color.Transparent
                            ),
                            radius = 200f
                        ),
                        shape = RoundedCornerShape(12.dp)
                    )
            )
        }
        // Content gets the same combined flag as the card styling, so its own highlight stays in
        // step with the card.
        content(isFocused && isTv)
    }
}
