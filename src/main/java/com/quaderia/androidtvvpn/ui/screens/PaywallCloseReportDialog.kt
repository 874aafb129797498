package com.quaderia.androidtvvpn.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Dismisses the report dialog without sending anything.
 */
class PaywallCloseReportDialog(
    private val showReportDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only hides the dialog; no report is sent and no other state changes.
        setShowReportDialog(showReportDialogState, false)
    }
}
