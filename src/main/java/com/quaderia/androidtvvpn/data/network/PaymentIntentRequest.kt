/*
 * Carries the plan id, currency and uuid, while network is optional and defaults to null.
 */
package com.quaderia.androidtvvpn.data.network

data class PaymentIntentRequest(
    val planId: Int,
    val currency: String,
    val uuid: String,
    val network: String? = null
)
