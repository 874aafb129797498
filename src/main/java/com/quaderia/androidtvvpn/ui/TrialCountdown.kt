/*
 * Counts down the trial's remaining seconds to a timestamp ending in Z or an offset, publishing
 * the count each second to the view model. At zero it marks the trial expired, shows the expiry
 * modal, rechecks the subscription and stops a connected VPN.
 */
package com.quaderia.androidtvvpn.ui

import android.util.Log
import com.quaderia.androidtvvpn.data.VpnStatus
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.runTrialCountdown(viewModel: MainViewModel, expiresAtJson: String) {
    try {
        // Android SimpleDateFormat's 'Z' pattern expects +0000 format
        // Convert Z to +0000
        val normalizedDate = expiresAtJson.replace("Z", "+0000")
        
        // Pick the pattern with or without milliseconds
        val pattern = if (normalizedDate.contains(".")) {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
        } else {
            "yyyy-MM-dd'T'HH:mm:ssZ"
        }
        
        val sdf = SimpleDateFormat(pattern, Locale.US)
        
        // A parse failure yields null
        val expiryDate = try {
            sdf.parse(normalizedDate)
        } catch (e: Exception) {
            null
        }
        
        var secondsRemaining: Long
        if (expiryDate != null) {
            // Integer division truncates, so an expiry 90.5 s ahead gives 90.
            secondsRemaining = (expiryDate.time - System.currentTimeMillis()) / 1000
        } else {
            // Fallback: If parsing fails, use a hardcoded 3-hour countdown
            android.util.Log.e("MainViewModel", "Failed to parse expiry date: $expiresAtJson - using fallback")
            secondsRemaining = 3 * 60 * 60L // 3 hours in seconds
        }
            
        // Down to -60 the loop still runs once and expires at once; below -60 the loop is skipped
        // and no expiry state is set.
        while (isActive && secondsRemaining >= -60) {
            if (secondsRemaining <= 0) {
                viewModel._trialTimeRemaining.value = 0
                viewModel._isTrialAvailable.value = false
                viewModel._isTrialExpired.value = true
                viewModel._showTrialExpiredModal.value = true
                viewModel.checkSubscriptionStatus()
                if (viewModel.vpnStatus.value == VpnStatus.CONNECTED) {
                    viewModel.stopVpnService()
                }
                break
            }
            // The count is published before it is decremented, so a start of 3 shows 3, 2, 1 and
            // then expires on the fourth pass.
            viewModel._trialTimeRemaining.value = secondsRemaining
            secondsRemaining--
            delay(1000)
        }
    } catch (e: Exception) {
        // This also catches the CancellationException that delay throws on cancellation, printing
        // it and ending the countdown.
        e.printStackTrace()
    }
}
