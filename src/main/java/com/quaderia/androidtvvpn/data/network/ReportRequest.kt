/*
 * Groups report fields that are all nullable but have no defaults, so each must be passed
 * explicitly.
 */
package com.quaderia.androidtvvpn.data.network

data class ReportRequest(
    val device_id: String?,
    val screen: String?,
    val plan_selected: String?,
    val app_version: String?,
    val message: String?
)
