package com.quaderia.androidtvvpn.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Closes the report confirmation dialog shown after a report was sent successfully.
 */
class PaywallReportConfirmDismiss(
    private val showReportConfirmState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only hides the confirmation; reportSent keeps its value.
        setShowReportConfirm(showReportConfirmState, false)
    }
}
