package com.quaderia.androidtvvpn.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

import com.quaderia.androidtvvpn.data.ServerRepository

/**
 * Runs the USD payment flow for the currently selected plan:
 * creates a USD payment intent and opens its approval URL in the browser.
 */
class PaywallUsdPaymentLaunch(
    private val uriHandler: UriHandler,
    private val selectedPlanIdState: MutableIntState,
    private val hwidState: MutableState<String>
) {
    suspend fun execute() {
        val planId = readSelectedPlanId(selectedPlanIdState)
        val currency = "USD"
        val hwid = readHwid(hwidState)
        
        val intent = ServerRepository.createPaymentIntent(planId, currency, hwid)
        // Only the approval URL is used here; unlike ARS, no intent or QR code is stored in state.
        if (intent?.payload?.approval_url != null) {
            // With no intent or no approval URL, nothing happens and no error is shown.
            uriHandler.openUri(intent.payload!!.approval_url!!)
        }
    }
}
