/*
 * Wraps an endpoint string; parse stores the given string as is, with no checks.
 */
package com.quaderia.androidtvvpn.vpn

class InetEndpoint private constructor(val endpoint: String) {
    companion object {
        fun parse(string: String): InetEndpoint {
            return InetEndpoint(string)
        }
    }
}
