/*
 * Parses the trial expiry timestamp, saves it as epoch milliseconds, then starts the trial
 * countdown with the original string; any failure is printed and ignored.
 */
package com.quaderia.androidtvvpn.ui

import java.text.SimpleDateFormat
import java.util.Locale

internal suspend fun MainViewModel.saveAndStartTrial(expiresAtJson: String) {
    try {
        // The Z pattern letter accepts a numeric offset such as +0000 but not a literal Z suffix.
        val isoString = expiresAtJson.replace("Z", "+0000")
        // Timestamps with fractional seconds need the millisecond pattern.
        val format = if (isoString.contains(".")) {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
        } else {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
        }
        // A null parse result saves nothing and starts no countdown.
        val date = format.parse(isoString) ?: return
        userPrefs.setTrialExpiry(date.time)
        startTrialCountdown(expiresAtJson)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
