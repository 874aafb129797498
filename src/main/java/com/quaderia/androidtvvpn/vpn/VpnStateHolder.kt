/*
 * Process-wide singleton of StateFlows for connection status, selected server ID, elapsed seconds
 * and received and sent byte counts, starting disconnected and zeroed.
 */
package com.quaderia.androidtvvpn.vpn

import com.quaderia.androidtvvpn.data.VpnStatus
import kotlinx.coroutines.flow.MutableStateFlow

object VpnStateHolder {
    val state = MutableStateFlow(VpnStatus.DISCONNECTED)
    val currentServerId = MutableStateFlow<String?>(null)
    val durationSeconds = MutableStateFlow(0L)
    val rxBytes = MutableStateFlow(0L)
    val txBytes = MutableStateFlow(0L)
}
