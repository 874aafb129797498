package com.quaderia.androidtvvpn.ui.screens

import androidx.compose.runtime.MutableState

import com.quaderia.androidtvvpn.data.ServerRepository
import com.quaderia.androidtvvpn.data.network.PlanResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Closes the report dialog and sends a report with the device HWID (or null if blank)
 * and plan name. The send result is stored as "report sent" and drives the
 * confirmation dialog.
 */
class PaywallSendReportAction(
    private val scope: CoroutineScope,
    private val showReportDialogState: MutableState<Boolean>,
    private val selectedPlan: PlanResponse?,
    private val hwidState: MutableState<String>,
    private val reportSentState: MutableState<Boolean>,
    private val showReportConfirmState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The dialog closes before the coroutine starts, so it disappears right away instead of
        // waiting for the network call.
        setShowReportDialog(showReportDialogState, false)
        scope.launch {
            // A blank HWID is sent as null, not as an empty string.
            val reportHwid = readHwid(hwidState).takeIf { it.isNotBlank() }
            val success = ServerRepository.sendReport(
                hwid = reportHwid,
                page = "PaywallScreen",
                planName = selectedPlan?.name,
                appVersion = "1.0"
            )
            // On failure reportSent becomes false and no confirmation appears; failure shows no
            // other message.
            setReportSent(reportSentState, success)
            setShowReportConfirm(showReportConfirmState, success)
        }
    }
}
