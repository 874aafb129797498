/*
 * Adapts the view model's report-reviewed dismissal into a plain () -> Unit callback object.
 */
package com.quaderia.androidtvvpn.ui.screens

import com.quaderia.androidtvvpn.ui.MainViewModel

internal class DismissReportReviewedAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissReportReviewedModal()
    }
}
