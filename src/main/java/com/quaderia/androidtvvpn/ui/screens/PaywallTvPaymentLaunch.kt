package com.quaderia.androidtvvpn.ui.screens

import android.graphics.Bitmap

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

import com.quaderia.androidtvvpn.data.ServerRepository
import com.quaderia.androidtvvpn.data.network.PaymentIntentResponse
import com.quaderia.androidtvvpn.ui.utils.QRUtils

/**
 * Runs the ARS payment flow for the currently selected plan:
 *   1. Creates an ARS payment intent.
 *   2. If it has a pay URL, stores it in `currentIntent`.
 *   3. On TV renders the pay URL as a QR code; otherwise opens it in the browser.
 */
class PaywallTvPaymentLaunch(
    private val isTv: Boolean,
    private val uriHandler: UriHandler,
    private val selectedPlanIdState: MutableIntState,
    private val hwidState: MutableState<String>,
    private val currentIntentState: MutableState<PaymentIntentResponse?>,
    private val qrBitmapState: MutableState<Bitmap?>
) {
    suspend fun execute() {
        // Plan and HWID are read when the flow runs, not when the object is built.
        val planId = readSelectedPlanId(selectedPlanIdState)
        val currency = "ARS"
        val hwid = readHwid(hwidState)
        
        val intent = ServerRepository.createPaymentIntent(planId, currency, hwid)
        // A null intent or a missing pay URL leaves every state unchanged and shows no error.
        if (intent?.payload?.pay_url != null) {
            // The intent is stored on both the TV and non-TV paths.
            setCurrentIntent(currentIntentState, intent)
            if (isTv) {
                // The assertions rely on the non-null check above.
                val bitmap = QRUtils.generateQRCode(intent.payload!!.pay_url!!, 512)
                setQrBitmap(qrBitmapState, bitmap)
            } else {
                uriHandler.openUri(intent.payload!!.pay_url!!)
            }
        }
    }
}
