/*
 * Names the states a VPN connection can be in, including a full-capacity state.
 */
package com.quaderia.androidtvvpn.data

enum class VpnStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR,
    SUSPENDED,
    CAPACITY_FULL
}
