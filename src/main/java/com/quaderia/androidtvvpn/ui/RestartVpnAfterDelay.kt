/*
 * Restarts the VPN by stopping the service, suspending one second, then starting it again.
 */
package com.quaderia.androidtvvpn.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.restartVpnAfterDelay(viewModel: MainViewModel) {
    viewModel.stopVpnService()
    delay(1000)
    viewModel.startVpnService()
}
