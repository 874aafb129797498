/*
 * Counts down a given number of seconds into _trialTimeRemaining and, when the count runs out,
 * marks the trial expired, shows the expiry modal and rechecks subscription status.
 */
package com.quaderia.androidtvvpn.ui

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun MainViewModel.startManualCountdown(seconds: Long) {
    var remaining = seconds
    while (coroutineContext.isActive && remaining > 0) {
        _trialTimeRemaining.value = remaining
        remaining -= 1
        delay(1000L)
    }
    // A zero or negative input skips the loop and expires at once.
    if (remaining <= 0L) {
        _trialTimeRemaining.value = 0L
        _isTrialExpired.value = true
        _showTrialExpiredModal.value = true
        checkSubscriptionStatus()
    }
}
