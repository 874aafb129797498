/*
 * Holds a single reviewed flag, which is false unless set at construction.
 */
package com.quaderia.androidtvvpn.data.network

data class ReportNotificationResponse(
    val reviewed: Boolean = false
)
