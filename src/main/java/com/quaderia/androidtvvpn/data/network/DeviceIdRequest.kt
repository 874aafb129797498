/*
 * Pairs a required device identifier with an optional hwid that defaults to null.
 */
package com.quaderia.androidtvvpn.data.network

data class DeviceIdRequest(
    val device_id: String,
    val hwid: String? = null
)
