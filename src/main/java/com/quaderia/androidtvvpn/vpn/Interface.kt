/*
 * Describes the local tunnel interface: addresses, private key, DNS servers, MTU and applications
 * to exclude. The nested Builder gathers these through chained calls that each return the builder,
 * and build passes them to the private constructor.
 */
package com.quaderia.androidtvvpn.vpn

import java.net.InetAddress

class Interface private constructor(
    val addresses: List<InetNetwork>,
    val privateKey: String,
    val dnsServers: List<InetAddress>,
    val mtu: Int,
    val excludedApplications: List<String>
) {
    class Builder {
        private val addresses = mutableListOf<InetNetwork>()
        private var privateKey: String = ""
        private val dnsServers = mutableListOf<InetAddress>()
        /**
         * Used when setMtu is never called.
         */
        private var mtu: Int = 1420
        private val excludedApplications = mutableListOf<String>()

        fun addAddress(address: InetNetwork): Builder {
            addresses.add(address)
            return this
        }

        /**
         * Stores the key as given; nothing is parsed or checked here.
         */
        fun parsePrivateKey(key: String): Builder {
            privateKey = key
            return this
        }

        fun addDnsServer(address: InetAddress): Builder {
            dnsServers.add(address)
            return this
        }

        fun setMtu(mtu: Int): Builder {
            this.mtu = mtu
            return this
        }

        /**
         * Appends to any earlier entries, so repeated calls accumulate rather than replace.
         */
        fun excludeApplications(apps: List<String>): Builder {
            excludedApplications.addAll(apps)
            return this
        }

        fun build(): Interface {
            return Interface(addresses, privateKey, dnsServers, mtu, excludedApplications)
        }
    }
}
