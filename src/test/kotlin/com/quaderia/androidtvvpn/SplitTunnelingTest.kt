/*
 * Checks split tunneling end to end. Apps registered in Robolectric's package manager must be
 * listed on the Optimización screen. Toggling one must save its package in
 * UserPreferences.splitTunnelApps. Connecting must then pass that set to MyVpnService in the
 * CONNECT intent.
 */
package com.quaderia.androidtvvpn

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quaderia.androidtvvpn.data.UserPreferences
import com.quaderia.androidtvvpn.vpn.MyVpnService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SplitTunnelingTest {
    @get:Rule(order = 0) val appRule = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * This registers a resolvable ACTION_MAIN activity under the given category, so a launcher-app
     * query finds the package. nonLocalizedLabel supplies the display name without resources.
     */
    private fun addLauncherApp(packageName: String, label: String, category: String) {
        val info = ResolveInfo().apply {
            nonLocalizedLabel = label
            activityInfo = ActivityInfo().apply {
                this.packageName = packageName
                name = "$packageName.Main"
                applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
            }
        }
        shadowOf(appRule.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(category), info)
    }

    @Test
    fun appsAreListedToggledSavedAndExcludedOnConnect() {
        // One app is registered under the TV launcher category and one under the regular launcher
        // category; the list must show both.
        addLauncherApp("com.example.tube", "TubeTV", Intent.CATEGORY_LEANBACK_LAUNCHER)
        addLauncherApp("com.example.music", "Música", Intent.CATEGORY_LAUNCHER)
        val scenario = appRule.launch()
        compose.waitForText("PROBAR 3 DÍAS GRATIS")
        compose.onNodeWithText("Optimización").performScrollTo().performClick()
        compose.waitForText("TubeTV")
        compose.onNodeWithText("Música").assertExists()

        compose.onNodeWithText("TubeTV").performClick()
        val prefs = UserPreferences(appRule.app)
        // Set equality checks that only the toggled package is saved and that Música stays
        // unselected.
        compose.waitFor { runBlocking { prefs.splitTunnelApps.first() } == setOf("com.example.tube") }

        compose.onNodeWithContentDescription("Back").performClick()
        // Starting the trial from home begins a connection once VPN consent is granted.
        compose.onNodeWithText("PROBAR 3 DÍAS GRATIS").performScrollTo().performClick()
        compose.grantVpnConsent(scenario)
        val connect = compose.nextStartedService(appRule.app)
        assertEquals(MyVpnService.ACTION_CONNECT, connect.action)
        // The saved set travels as a String array extra named "EXTRA_SPLIT_TUNNEL_APPS" on the
        // CONNECT intent.
        assertArrayEquals(arrayOf("com.example.tube"), connect.getStringArrayExtra("EXTRA_SPLIT_TUNNEL_APPS"))
    }
}
