/*
 * Wraps an address string; parse keeps the input unchanged, with no validation.
 */
package com.quaderia.androidtvvpn.vpn

class InetNetwork private constructor(val address: String) {
    companion object {
        fun parse(string: String): InetNetwork {
            return InetNetwork(string)
        }
    }
}
