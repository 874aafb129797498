/*
 * Request body for starting a trial; email may stay null.
 */
package com.quaderia.androidtvvpn.data.network

data class TrialStartRequest(val device_id: String, val email: String? = null)
