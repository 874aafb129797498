/*
 * Holds client address and private key, server public key and endpoint, DNS and MTU;
 * persistentKeepalive defaults to 25.
 */
package com.quaderia.androidtvvpn.data

data class DynamicVpnConfig(
    val clientAddress: String,
    val clientPrivateKey: String,
    val serverPublicKey: String,
    val serverEndpoint: String,
    val dns: String,
    val mtu: Int,
    val persistentKeepalive: Int = 25
)
