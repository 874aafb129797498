/*
 * Holds an Android Context and offers setState for a tunnel, target state and optional Config.
 */
package com.quaderia.androidtvvpn.vpn

import android.content.Context

class GoBackend(val context: Context) {
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Unit = Unit
}
