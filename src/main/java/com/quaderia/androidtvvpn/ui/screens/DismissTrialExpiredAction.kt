/*
 * Adapts the view model's trial-expired dismissal into a plain () -> Unit callback object.
 */
package com.quaderia.androidtvvpn.ui.screens

import com.quaderia.androidtvvpn.ui.MainViewModel

internal class DismissTrialExpiredAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissTrialExpiredModal()
    }
}
