package com.quaderia.androidtvvpn.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

import com.quaderia.androidtvvpn.data.ServerRepository

/**
 * Runs the USDT payment flow for the currently selected plan:
 * creates a USDT payment intent and opens the pay URL (or approval URL fallback)
 * in the browser.
 */
class PaywallUsdtPaymentLaunch(
    private val uriHandler: UriHandler,
    private val selectedPlanIdState: MutableIntState,
    private val hwidState: MutableState<String>
) {
    suspend fun execute() {
        val planId = readSelectedPlanId(selectedPlanIdState)
        val currency = "USDT"
        val hwid = readHwid(hwidState)
        
        val intent = ServerRepository.createPaymentIntent(planId, currency, hwid)
        // The pay URL wins over the approval URL when both exist; neither is kept in state.
        if (intent?.payload?.pay_url != null) {
             uriHandler.openUri(intent.payload!!.pay_url!!)
        } else if (intent?.payload?.approval_url != null) {
             // When both URLs are missing, nothing opens and no error is shown.
             uriHandler.openUri(intent.payload!!.approval_url!!)
        }
    }
}
