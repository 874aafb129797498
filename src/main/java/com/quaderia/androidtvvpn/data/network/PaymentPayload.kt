/*
 * All five fields default to null, so callers must check each one before using it.
 */
package com.quaderia.androidtvvpn.data.network

data class PaymentPayload(
    val pay_url: String? = null,
    val qr_url: String? = null,
    val amount_display: String? = null,
    val order_id: String? = null,
    val approval_url: String? = null
)
