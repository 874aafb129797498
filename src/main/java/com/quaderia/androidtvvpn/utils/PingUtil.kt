package com.quaderia.androidtvvpn.utils

import java.net.InetSocketAddress
import java.net.Socket

object PingUtil {
    private const val TIMEOUT_MS = 1500

    /** Time in ms to open a TCP connection to host:port, or -1 when it fails. Never throws. */
    fun tcpPing(host: String, port: Int): Long = try {
        val start = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(host, port), TIMEOUT_MS) }
        (System.nanoTime() - start) / 1_000_000
    } catch (e: Exception) {
        -1L
    }
}
