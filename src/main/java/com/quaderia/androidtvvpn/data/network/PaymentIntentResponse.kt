/*
 * Holds an intent id and status, and its payment payload may be null when absent.
 */
package com.quaderia.androidtvvpn.data.network

data class PaymentIntentResponse(
    val intent_id: String,
    val status: String,
    val payload: PaymentPayload? = null
)
