package com.quaderia.androidtvvpn.stubs

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the WireGuard tunnel device (native wireguard-go and the kernel TUN cannot exist
 * here): a Robolectric shadow of the real library's GoBackend whose constructor loads nothing and
 * whose setState hands the new state to the tunnel and returns it.
 */
@Implements(GoBackend::class)
class ShadowGoBackend {
    @Implementation
    fun __constructor__(context: Context) {
        // real constructor calls SharedLibraryLoader.loadSharedLibrary(context, "wg-go"): skipped
    }

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        lastConfig = config
        tunnel.onStateChange(state)
        return state
    }

    companion object {
        /** The config of the last setState call, for the tests to read. */
        var lastConfig: Config? = null
    }
}
