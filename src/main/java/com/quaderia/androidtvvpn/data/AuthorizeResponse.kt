/*
 * Only status and plan are required; every other field, including the optional DynamicVpnConfig,
 * error and code, defaults to null.
 */
package com.quaderia.androidtvvpn.data

data class AuthorizeResponse(
    val status: String,
    val plan: String,
    val planName: String? = null,
    val trialStartedAt: String? = null,
    val planExpiresAt: String? = null,
    val vpnConfig: DynamicVpnConfig? = null,
    val error: String? = null,
    val trialAvailable: Boolean? = null,
    val code: String? = null
)
