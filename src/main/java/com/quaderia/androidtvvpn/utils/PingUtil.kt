package com.quaderia.androidtvvpn.utils

import java.net.InetSocketAddress
import java.net.Socket

object PingUtil {
    /** Time in ms to open a TCP connection to host:port, or -1 when it fails. Never throws. */
    fun tcpPing(host: String, port: Int, timeoutMs: Int = 1500): Long = try {
        val start = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
        (System.nanoTime() - start) / 1_000_000
    } catch (e: Exception) {
        -1L
    }
}
