/*
 * Holds one Interface and a list of Peers, gathered by the nested Builder through chained calls
 * that each return the builder.
 */
package com.quaderia.androidtvvpn.vpn

class Config private constructor(val interfaceConfig: Interface, val peers: List<Peer>) {
    class Builder {
        private var interfaceConfig: Interface? = null
        private val peers = mutableListOf<Peer>()

        fun setInterface(interfaceConfig: Interface): Builder {
            this.interfaceConfig = interfaceConfig
            return this
        }

        fun addPeer(peer: Peer): Builder {
            peers.add(peer)
            return this
        }

        fun build(): Config {
            // Throws NullPointerException if setInterface was never called; the builder's own peer
            // list is handed over, not copied.
            return Config(interfaceConfig!!, peers)
        }
    }
}
