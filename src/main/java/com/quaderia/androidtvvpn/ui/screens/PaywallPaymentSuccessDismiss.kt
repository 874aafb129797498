package com.quaderia.androidtvvpn.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Closes the payment-success overlay and then invokes [onBack].
 */
class PaywallPaymentSuccessDismiss(
    private val onBack: () -> Unit,
    private val showPaymentSuccessState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The overlay flag is already false by the time onBack runs.
        setShowPaymentSuccess(showPaymentSuccessState, false)
        onBack()
    }
}
