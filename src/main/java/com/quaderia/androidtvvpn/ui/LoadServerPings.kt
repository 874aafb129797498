/*
 * Pings all servers at once in the given scope, waits for every result, then publishes a map from
 * server id to ping result.
 */
package com.quaderia.androidtvvpn.ui

import com.quaderia.androidtvvpn.data.VpnServer
import com.quaderia.androidtvvpn.utils.PingUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun MainViewModel.loadServerPings(
    scope: CoroutineScope,
    servers: List<VpnServer>,
) {
    // An empty list publishes an empty map, and a repeated id keeps the last result.
    val pings = servers
        .map { server ->
            scope.async { server.id to PingUtil.tcpPing(server.endpointHost, server.endpointPort) }
        }
        .awaitAll()
        .toMap()
    _serverPings.value = pings
}
