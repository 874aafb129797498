/*
 * Describes one VPN server, read from JSON with Gson, where each @SerializedName maps a JSON key
 * such as ip, port or country_code onto a differently named Kotlin property.
 */
package com.quaderia.androidtvvpn.data

import com.google.gson.annotations.SerializedName

data class VpnServer(
    val id: String,
    @SerializedName("country") val countryName: String,
    val city: String,
    @SerializedName("ip") val endpointHost: String,
    @SerializedName("country_code") val countryCode: String = "UN",
    @SerializedName("protocol") val protocol: String = "wireguard",
    @SerializedName("load") val load: String = "0",
    @SerializedName("active") val isActive: Boolean = true,
    @SerializedName("isPremium") val isPremium: Boolean = false,
    @SerializedName("port") val endpointPort: Int = 51820,
    val isStreamingOptimized: Boolean = true,
    val optimizedServices: List<String> = emptyList(),
    @SerializedName("isFull") val isFull: Boolean = false,
    @SerializedName("currentConnections") val currentConnections: Int = 0,
    @SerializedName("maxConnections") val maxConnections: Int = 0,
    @SerializedName("status_label") val statusLabel: String = "Disponible",
    @SerializedName("status") val status: String = "active"
)
