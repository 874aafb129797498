/*
 * Carries an email and hwid plus an optional server id, which Gson names preferred_server_id and
 * which defaults to null.
 */
package com.quaderia.androidtvvpn.data

import com.google.gson.annotations.SerializedName

data class AuthorizeRequest(
    val email: String,
    val hwid: String,
    @SerializedName("preferred_server_id")
    val preferredServerId: String? = null
)
