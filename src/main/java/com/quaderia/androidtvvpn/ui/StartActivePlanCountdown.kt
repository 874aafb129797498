/*
 * Counts down the seconds until an active plan expires, publishing the remaining time to
 * _activePlanTimeRemaining once per second until it reaches zero.
 */
package com.quaderia.androidtvvpn.ui

import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun MainViewModel.startActivePlanCountdown(expiresAtJson: String) {
    try {
        // Converts a Z suffix to +0000 so that the Z pattern letter can parse it.
        val isoString = expiresAtJson.replace("Z", "+0000")
        // Timestamps with fractional seconds need the millisecond pattern.
        val format = when {
            isoString.contains(".") -> SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
            else -> SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
        }
        // An unparseable string returns quietly and leaves the published value as it was.
        val date = try {
            format.parse(isoString)
        } catch (e: Exception) {
            null
        } ?: return
        // Integer division truncates, so 2500 ms ahead gives 2. An expiry already past gives zero
        // or less, which skips the loop.
        var remaining = (date.time - System.currentTimeMillis()) / 1000

        while (coroutineContext.isActive && remaining > 0) {
            _activePlanTimeRemaining.value = remaining
            remaining -= 1
            delay(1000L)
        }
        // Publishing zero here means observers end on zero.
        _activePlanTimeRemaining.value = 0L
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
