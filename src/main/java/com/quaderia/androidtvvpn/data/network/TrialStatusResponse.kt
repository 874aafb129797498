/*
 * Trial state for one device; only status is required.
 */
package com.quaderia.androidtvvpn.data.network

data class TrialStatusResponse(
    val status: String,
    val expires_at: String? = null,
    val remaining_seconds: Long? = null
)
