/*
 * Saves the package names of selected apps as the split-tunnel set and, while the VPN is
 * connected, schedules a VPN restart.
 */
package com.quaderia.androidtvvpn.ui

import androidx.lifecycle.viewModelScope
import com.quaderia.androidtvvpn.data.AppInfo
import com.quaderia.androidtvvpn.data.VpnStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.applySplitTunnelSelection(viewModel: MainViewModel, currentList: List<AppInfo>) {
    viewModel.userPrefs.setSplitTunnelApps(currentList.filter { it.isSelected }.map { it.packageName }.toSet())
    if (viewModel.vpnStatus.value == VpnStatus.CONNECTED) {
        // The restart is launched in the view model's scope, not the receiver scope.
        viewModel.viewModelScope.launch { restartVpnAfterDelay(viewModel) }
    }
}
