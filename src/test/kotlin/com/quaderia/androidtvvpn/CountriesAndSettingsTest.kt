/*
 * Drives the app's screens through Compose test calls under Robolectric to check four things: the
 * server list and the saved server choice, an empty list followed by a refresh, the fallback from
 * a remembered server, and the Settings screen. Each test launches the activity through appRule
 * and then checks results in three places. These are the UI, MainViewModel state, and persisted
 * storage: the "vpn_prefs" SharedPreferences, UserPreferences flows and a file. One test stops and
 * restarts BackendStub directly, so the app meets a backend that is down and then up again.
 */
package com.quaderia.androidtvvpn

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quaderia.androidtvvpn.data.ServerRepository
import com.quaderia.androidtvvpn.data.UserPreferences
import com.quaderia.androidtvvpn.stubs.BackendStub
import com.quaderia.androidtvvpn.ui.MainViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class CountriesAndSettingsTest {
    /**
     * With order 0 this rule is the outer one, so it is set up before the compose rule and torn
     * down after it.
     */
    @get:Rule(order = 0) val appRule = AppRule()
    /**
     * An empty compose rule launches no activity, so every test must call appRule.launch() itself
     * before it queries nodes.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * This getter fetches the preferences again on each use, so every read sees what the app has
     * committed by then.
     */
    private val vpnPrefs get() = appRule.app.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)

    @Test
    fun countriesListPingsAndSelectionIsSavedShownAndKept() {
        // This is a var because the test closes the scenario and replaces it with a fresh launch
        // near the end.
        var scenario = appRule.launch()
        compose.waitForText("Argentina")
        compose.onNodeWithText("Argentina").performScrollTo().performClick()
        compose.waitForText("Elegí una ubicación")
        compose.waitForText("São Paulo (9)")
        compose.onNodeWithText("🇧🇷").assertExists()
        compose.onNodeWithText("BR").assertExists()

        lateinit var viewModel: MainViewModel
        // ViewModelProvider scoped to the running activity returns the same MainViewModel instance
        // the screen uses, so the test reads the state the UI renders.
        scenario.onActivity { viewModel = ViewModelProvider(it)[MainViewModel::class.java] }
        // The test waits until all four servers have a ping entry, because getValue below throws
        // for a missing key.
        compose.waitFor { viewModel.serverPings.value.size == 4 }
        assertTrue(viewModel.serverPings.value.getValue("ar-1") >= 0) // the stand-in answers there
        // br-1 is expected to carry -1, while ar-1 must carry a non-negative value.
        assertEquals(-1L, viewModel.serverPings.value.getValue("br-1"))

        compose.onNodeWithText("São Paulo (9)").performClick()
        compose.waitForText("NeoVPN")
        compose.onNodeWithText("Brasil").assertExists()
        // The choice must reach three stores: the SharedPreferences value here, the
        // UserPreferences flow, and server_id.txt in the app's private files directory.
        assertEquals("br-1", vpnPrefs.getString("selected_server_id", null))
        // The flow is polled rather than read once, because its write may finish after the screen
        // has changed.
        compose.waitFor { runBlocking { UserPreferences(appRule.app).selectedServerId.first() } == "br-1" }
        assertEquals("br-1", appRule.app.getFileStreamPath("server_id.txt").readText())

        // The relaunch drops the old activity and its ViewModel, so "Brasil" can appear only if
        // the choice is read back from storage.
        scenario.close()
        scenario = appRule.launch()
        compose.waitForText("Brasil")
    }

    @Test
    fun emptyListShowsMessageAndRefreshLoadsOnceBackendIsUp() {
        // Stopping the server and emptying cachedServers leaves the app with no source of servers,
        // which forces the empty state.
        BackendStub.stop()
        ServerRepository.cachedServers = emptyList()
        appRule.launch()
        // With nothing loaded, the entry shows "Cargando..." in place of a country; tapping it
        // opens the list.
        compose.onNodeWithText("Cargando...").performScrollTo().performClick()
        // The long timeout gives the app time for its requests to the stopped port to fail before
        // the message shows.
        compose.waitForText("No servers found", timeoutMs = 30_000)
        // start() creates a new server on the same port; it does nothing if one is already
        // running.
        BackendStub.start()
        compose.onNodeWithText("Refresh").performClick()
        compose.waitForText("Brasil", timeoutMs = 15_000)
    }

    @Test
    fun rememberedServerIsKeptUnlessFullOrInactive() {
        // Only br-1 is expected to stay selected. For us-1 and cl-1 the app must drop the
        // remembered id and show Argentina instead.
        listOf("us-1" to "Estados Unidos", "cl-1" to "Chile", "br-1" to "Brasil").forEach { (id, country) ->
            vpnPrefs.edit().putString("selected_server_id", id).commit()
            val scenario = appRule.launch()
            val expected = if (id == "br-1") country else "Argentina"
            compose.waitForText(expected)
            // This check makes sure the dropped country is not shown next to the fallback.
            if (expected != country) compose.onNodeWithText(country).assertDoesNotExist()
            // Each scenario is closed before the next launch, so only one activity runs at a time.
            scenario.close()
        }
    }

    @Test
    fun settingsSaveKillSwitchOpenLinksAppsAndTerms() {
        appRule.launch()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.waitForText("Ajustes")

        compose.onNodeWithText("Kill Switch").performClick()
        // Tapping the Kill Switch row must turn the stored flag to true; the wait covers the
        // asynchronous write.
        compose.waitFor { runBlocking { UserPreferences(appRule.app).killSwitch.first() } }

        // The shadow records each activity start. nextStartedActivity removes the oldest one, so
        // each assertion below consumes exactly one intent.
        val shadowApp = shadowOf(appRule.app)
        compose.onNodeWithText("Test de velocidad").performScrollTo().performClick()
        shadowApp.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://fast.com", it.dataString)
        }
        compose.onNodeWithText("Política de privacidad").performScrollTo().performClick()
        assertEquals("https://legal.example/privacy", shadowApp.nextStartedActivity.dataString)
        // a TV with no app for web links: both cards leave the user on Settings
        shadowApp.checkActivities(true)
        compose.onNodeWithText("Test de velocidad").performScrollTo().performClick()
        compose.onNodeWithText("Política de privacidad").performScrollTo().performClick()
        // Checking is turned off again so that it does not affect later activity starts in this
        // test.
        shadowApp.checkActivities(false)
        compose.onNodeWithText("Ajustes").assertExists()

        compose.onNodeWithText("Términos de uso").performScrollTo().performClick()
        // A substring match is used because the terms dialog holds long text that begins this way.
        compose.waitForText("Al usar esta app", substring = true)
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Al usar esta app", substring = true).assertDoesNotExist()

        compose.onNodeWithText("Túnel dividido").performScrollTo().performClick()
        // This only checks that the split tunneling screen opens; SplitTunnelingTest covers its
        // toggling.
        compose.waitForText("Las apps marcadas", substring = true)
    }
}
