/*
 * Describes a plan whose three prices may each be null; other defaults are zero days, zero hours,
 * one device and enabled.
 */
package com.quaderia.androidtvvpn.data.network

data class PlanResponse(
    val id: Int,
    val name: String,
    val description: String? = null,
    val price_usd: Double? = null,
    val price_ars: Double? = null,
    val price_usdt: Double? = null,
    val duration_days: Int = 0,
    val duration_hours: Int = 0,
    val device_limit: Int = 1,
    val enabled: Boolean = true
)
