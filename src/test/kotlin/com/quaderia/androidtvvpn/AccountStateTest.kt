/*
 * Robolectric UI tests that launch MainActivity against BackendStub and wait for each account
 * state to appear: a paid plan, a suspended device, a reviewed report and an available update. A
 * last test calls ServerRepository directly to check its parsing and cache fallback. AppRule
 * resets the backend and app state before the compose rule starts.
 */
package com.quaderia.androidtvvpn

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quaderia.androidtvvpn.data.ServerRepository
import com.quaderia.androidtvvpn.stubs.BackendStub
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 1, 5, 10 and 11 against the backend stand-in, then the ServerRepository rules they rest on. */
@RunWith(AndroidJUnit4::class)
class AccountStateTest {
    /**
     * Order 0 makes AppRule's before() run ahead of the compose rule, so every test starts from a
     * reset stub and cleared storage.
     */
    @get:Rule(order = 0) val appRule = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private fun payMonthlyPlan() {
        // Creates and pays an intent for plan 1 in ARS before launch, so the app finds the plan
        // already paid on its first check.
        val intent = runBlocking { ServerRepository.createPaymentIntent(1, "ARS", DEVICE_ID) }!!
        BackendStub.markPaid(intent.intent_id)
    }

    @Test
    fun paidPlanShowsActivePlanWithDaysLeft() {
        payMonthlyPlan()
        appRule.launch()
        compose.waitForText("Te quedan 29d", substring = true)
        compose.onNodeWithText("MENSUAL", substring = true).assertExists()
        compose.onNodeWithText("Plan activo").assertExists()
    }

    @Test
    fun suspendedDeviceShowsNoticeAndRingOpensPaywall() {
        BackendStub.suspend(DEVICE_ID)
        appRule.launch()
        compose.waitForText("Servicio suspendido")
        compose.onNodeWithText("ayuda@neovpn.test").assertExists()
        compose.onNodeWithText("CUENTA SUSPENDIDA").performClick()
        compose.waitForText("Elegí tu plan")
    }

    @Test
    fun reviewedReportShowsRevisadoAfterThePoll() {
        appRule.launch()
        compose.waitForText("PROBAR 3 DÍAS GRATIS")
        BackendStub.markReportReviewed(DEVICE_ID)
        // the poll asks every 60 s of the main looper's clock, once the launch checks are done
        compose.waitUntil(10_000) {
            // Each check advances the main looper's clock by 60 s so the report poll can fire.
            // waitUntil repeats this until "Revisado" shows or 10 s of real time pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
            compose.onAllNodesWithText("Revisado").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("ayuda@neovpn.test", substring = true).assertExists()
    }

    @Test
    fun anotherVersionShowsUpdateDialog() {
        BackendStub.latestVersion = "2.1.0"
        appRule.launch()
        compose.waitForText("Actualización disponible")
        compose.onNodeWithText("2.1.0", substring = true).assertExists()
        // With checkActivities on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent. The update button therefore lands in the catch and the dialog stays
        // up until "Más tarde" closes it.
        shadowOf(appRule.app).checkActivities(true) // no store app: the button leaves the dialog up
        compose.onNodeWithText("Actualizar").performClick()
        compose.onNodeWithText("Más tarde").performClick()
        compose.onNodeWithText("Actualización disponible").assertDoesNotExist()
    }

    @Test
    fun repositoryRules() = runBlocking {
        // getSystemConfig reads support_email from the public config
        assertEquals("ayuda@neovpn.test", ServerRepository.getSystemConfig()?.get("support_email"))
        // a refused authorize still hands back the 403 body
        val refused = ServerRepository.authorize("x@device-login.example", DEVICE_ID)!!
        // The stub's refusal is still parsed: status and trialAvailable come back while vpnConfig
        // stays null.
        assertEquals("trial_available", refused.status)
        assertEquals(true, refused.trialAvailable)
        assertNull(refused.vpnConfig)
        // with the backend down, getServers answers from the last good list
        val servers = ServerRepository.getServers()
        // One good fetch fills the cache, so after the stub stops getServers returns that same
        // list; emptying cachedServers then leaves it nothing to return.
        BackendStub.stop()
        assertEquals(servers, ServerRepository.getServers())
        ServerRepository.cachedServers = emptyList()
        assertTrue(ServerRepository.getServers().isEmpty())
    }
}
