/*
 * Describes one remote peer: public key, endpoint, allowed IP ranges and keepalive interval. The
 * nested Builder collects them through chained calls, and build hands them to the private
 * constructor.
 */
package com.quaderia.androidtvvpn.vpn

class Peer private constructor(
    val publicKey: String,
    val endpoint: InetEndpoint,
    val allowedIps: List<InetNetwork>,
    val persistentKeepalive: Int
) {
    class Builder {
        private var publicKey: String = ""
        private var endpoint: InetEndpoint? = null
        private val allowedIps = mutableListOf<InetNetwork>()
        /**
         * Stays 0 unless setPersistentKeepalive is called.
         */
        private var persistentKeepalive: Int = 0

        fun parsePublicKey(key: String): Builder {
            publicKey = key
            return this
        }

        fun setEndpoint(endpoint: InetEndpoint): Builder {
            this.endpoint = endpoint
            return this
        }

        fun addAllowedIp(ip: InetNetwork): Builder {
            allowedIps.add(ip)
            return this
        }

        fun setPersistentKeepalive(seconds: Int): Builder {
            this.persistentKeepalive = seconds
            return this
        }

        fun build(): Peer {
            // Throws NullPointerException if setEndpoint was never called; an unset public key
            // passes through as its default.
            return Peer(publicKey, endpoint!!, allowedIps, persistentKeepalive)
        }
    }
}
