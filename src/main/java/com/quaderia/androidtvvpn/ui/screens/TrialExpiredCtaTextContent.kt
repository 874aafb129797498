/*
 * Draws the trial-expired call-to-action label as Text within a Row scope.
 */
package com.quaderia.androidtvvpn.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class TrialExpiredCtaTextContent(
    private val trialExpiredCtaText: State<String>,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            text = trialExpiredCtaText.value,
        )
    }
}
