/*
 * Callback that first dismisses the trial-expired modal, then invokes the supplied paywall
 * navigation, always in that order.
 */
package com.quaderia.androidtvvpn.ui.screens

import com.quaderia.androidtvvpn.ui.MainViewModel

internal class DismissTrialExpiredAndNavigateAction(
    private val viewModel: MainViewModel,
    private val onNavigateToPaywall: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissTrialExpiredModal()
        onNavigateToPaywall()
    }
}
