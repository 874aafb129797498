/*
 * Reply to a trial start request; every field is nullable, so callers must check each.
 */
package com.quaderia.androidtvvpn.data.network

data class TrialStartResponse(
    val ok: Boolean? = null,
    val status: String? = null,
    val expires_at: String? = null,
    val remaining_seconds: Long? = null,
    val code: String? = null
)
