/*
 * Drives VPN connections from a UI tap down to the tunnel configuration. Robolectric only records
 * the services the app starts, so deliver takes each recorded intent, checks its action and runs
 * it on a ServiceController of MyVpnService. Results are then read from four places: the
 * connection status from VpnStateHolder, the backend's side effects from BackendStub devices, the
 * tunnel settings from ShadowGoBackend.lastConfig, and the screen text. scenario is shared by the
 * helpers, so a test that launched first is not launched twice.
 */
package com.quaderia.androidtvvpn

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quaderia.androidtvvpn.data.ServerRepository
import com.quaderia.androidtvvpn.data.UserPreferences
import com.quaderia.androidtvvpn.data.VpnStatus
import com.quaderia.androidtvvpn.stubs.BackendStub
import com.quaderia.androidtvvpn.stubs.ShadowGoBackend
import com.quaderia.androidtvvpn.vpn.MyVpnService
import com.quaderia.androidtvvpn.vpn.VpnStateHolder
import java.net.InetAddress
import java.time.Duration
import java.time.Instant
import java.util.concurrent.Semaphore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Jobs 2, 3 and 4 and a full server (job 5) through MainActivity, MyVpnService and both stand-ins. */
@RunWith(AndroidJUnit4::class)
class VpnConnectionTest {
    @get:Rule(order = 0) val appRule = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Android's part: deliver the service intent the app started to MyVpnService. */
    private fun deliver(service: ServiceController<MyVpnService>?, expectedAction: String): ServiceController<MyVpnService> {
        val intent = compose.nextStartedService(appRule.app)
        assertEquals(expectedAction, intent.action)
        return (service?.withIntent(intent) ?: appRule.service(intent)).startCommand(0, 1)
    }

    private fun waitForStatus(status: VpnStatus) = compose.waitFor { VpnStateHolder.state.value == status }

    /** Launch, tap the ring with a trial available, accept the consent and deliver CONNECT. */
    private fun tapRingToStartTrialAndConnect(cta: String = "PROBAR 3 DÍAS GRATIS"): ServiceController<MyVpnService> {
        // This launches only if the test has not launched already, as the capacity test has.
        if (!::scenario.isInitialized) scenario = appRule.launch()
        compose.waitForText(cta)
        compose.onNodeWithText(cta).performScrollTo().performClick()
        compose.grantVpnConsent(scenario)
        return deliver(null, MyVpnService.ACTION_CONNECT)
    }

    @Test
    fun trialAndConnectReachesConnected() {
        val service = tapRingToStartTrialAndConnect()
        waitForStatus(VpnStatus.CONNECTED)
        // The trial end comes from BackendStub's trial start, and serverId "ar-1" is the server
        // that authorize assigned to the device.
        assertTrue(BackendStub.device(DEVICE_ID).trialEnd!!.isAfter(Instant.now()))
        assertEquals("ar-1", BackendStub.device(DEVICE_ID).serverId)
        // A connected service must be running in the foreground with a notification.
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        compose.waitForText("CONECTADO (", substring = true)
        // The connection timer must count at least one second within five seconds before the time
        // label is checked.
        compose.waitFor(5_000) { VpnStateHolder.durationSeconds.value >= 1 }
        compose.waitForText("Time: ", substring = true)
    }

    @Test
    fun disconnectTellsBackendAndAddsSessionTraffic() {
        val service = tapRingToStartTrialAndConnect()
        waitForStatus(VpnStatus.CONNECTED)
        // Traffic counters are set directly in the state holder; disconnecting must add them to
        // the running totals in UserPreferences.
        VpnStateHolder.rxBytes.value = 1500
        VpnStateHolder.txBytes.value = 500
        compose.onNodeWithText("CONECTADO (", substring = true).performClick()
        deliver(service, MyVpnService.ACTION_DISCONNECT)
        waitForStatus(VpnStatus.DISCONNECTED)
        // BackendStub's disconnect handler counts the call and clears serverId, which the last
        // assertion checks.
        compose.waitFor { BackendStub.device(DEVICE_ID).disconnects == 1 }
        val prefs = UserPreferences(appRule.app)
        compose.waitFor { runBlocking { prefs.totalTrafficRx.first() == 1500L && prefs.totalTrafficTx.first() == 500L } }
        assertEquals(null, BackendStub.device(DEVICE_ID).serverId)
    }

    @Test
    fun disconnectWhileAuthorizingLeavesTunnelDown() {
        // Starting the trial directly means authorize will accept the device without going through
        // the UI.
        runBlocking { ServerRepository.startTrial(DEVICE_ID) }
        // While this gate is set, authorize blocks on acquire(). hasQueuedThreads() therefore
        // shows that the request is held inside the backend.
        val gate = Semaphore(0).also { BackendStub.authorizeGate = it }
        val connect = Intent(appRule.app, MyVpnService::class.java).setAction(MyVpnService.ACTION_CONNECT)
        try {
            val service = appRule.service(connect).startCommand(0, 1)
            compose.waitFor { gate.hasQueuedThreads() }
            // DISCONNECT arrives as start id 2 while the CONNECT request is still waiting for its
            // authorize reply.
            service.withIntent(Intent(connect).setAction(MyVpnService.ACTION_DISCONNECT)).startCommand(0, 2)
        } finally {
            // The release is in finally, so the server thread is never left blocked even if a step
            // above fails.
            gate.release()
        }
        // authorize sets serverId only after it passes the gate, so this shows the reply was
        // produced.
        compose.waitFor { BackendStub.device(DEVICE_ID).serverId != null }
        Thread.sleep(1_000) // the authorize reply had time to bring the tunnel up
        // The reply came after DISCONNECT, so it must not bring the tunnel up.
        assertEquals(VpnStatus.DISCONNECTED, VpnStateHolder.state.value)
    }

    @Test
    fun trialExpiryStopsVpnShowsModalAndIsRememberedOnRelaunch() {
        // trialConfig then reports duration_value 3 with duration_unit "seconds". The app reads
        // that as 3 hours, which is why the button says "3 HORAS".
        BackendStub.trialDuration = Duration.ofSeconds(3)
        // the app reads any unit but days and minutes as hours
        val service = tapRingToStartTrialAndConnect("PROBAR 3 HORAS GRATIS")
        waitForStatus(VpnStatus.CONNECTED)
        // The generous timeout covers the 3-second trial plus the app noticing its expiry.
        compose.waitForText("Tu prueba terminó", timeoutMs = 15_000)
        compose.onNodeWithText("Elegí un plan para seguir navegando protegido").assertExists()
        // The app responds to expiry by starting a DISCONNECT, which must be delivered for the
        // status to change.
        deliver(service, MyVpnService.ACTION_DISCONNECT)
        waitForStatus(VpnStatus.DISCONNECTED)
        // The dialog matcher picks the modal's button, because "Ver planes" also appears on the
        // home screen.
        compose.onNode(hasText("Ver planes") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForText("Elegí tu plan")

        scenario.close()
        // After a relaunch the expired trial must still be known, so home offers a plan reload
        // instead of a trial.
        scenario = appRule.launch()
        compose.waitForText("RECARGAR EL PLAN")
        compose.onNodeWithText("RECARGAR EL PLAN").performClick()
        compose.waitForText("Elegí tu plan")
    }

    @Test
    fun fullPreferredServerEndsInCapacityFull() {
        scenario = appRule.launch()
        compose.waitForText("Argentina")
        compose.onNodeWithText("Argentina").performScrollTo().performClick()
        compose.waitForText("Miami (9)")
        // Per the test name, Miami is a full server. authorize answers 403 "capacity_full" for a
        // full preferred server unless the device is already on it.
        compose.onNodeWithText("Miami (9)").performClick()
        tapRingToStartTrialAndConnect()
        waitForStatus(VpnStatus.CAPACITY_FULL)
        compose.waitForText("SERVIDORES OCUPADOS")
    }

    @Test
    fun selectingAnotherServerWhileConnectedReconnectsThere() {
        val service = tapRingToStartTrialAndConnect()
        waitForStatus(VpnStatus.CONNECTED)
        compose.onNodeWithText("Argentina").performScrollTo().performClick()
        compose.waitForText("São Paulo (9)")
        compose.onNodeWithText("São Paulo (9)").performClick()
        // Choosing another server while connected makes the app disconnect first. Idling the main
        // looper then lets it start a new CONNECT for br-1.
        deliver(service, MyVpnService.ACTION_DISCONNECT)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val reconnect = compose.nextStartedService(appRule.app)
        assertEquals(MyVpnService.ACTION_CONNECT, reconnect.action)
        assertEquals("br-1", reconnect.getStringExtra(MyVpnService.EXTRA_SERVER_ID))
    }

    @Test
    fun refusedAuthorizeEndsInError() {
        // No trial or plan exists for this device, so BackendStub.authorize answers 403 with
        // status "trial_available", and the service must end in ERROR.
        scenario = appRule.launch()
        compose.waitForText("PROBAR 3 DÍAS GRATIS")
        val connect = Intent(appRule.app, MyVpnService::class.java).setAction(MyVpnService.ACTION_CONNECT)
        appRule.service(connect).startCommand(0, 1)
        waitForStatus(VpnStatus.ERROR)
        compose.waitForText("ERROR DE CONEXIÓN")
    }

    @Test
    fun tunnelConfigExcludesSplitAppsAndSkipsBadDns() {
        runBlocking { ServerRepository.startTrial(DEVICE_ID) }
        // The malformed "[bad" entry must be skipped; only the two valid addresses are expected in
        // the tunnel's DNS servers.
        BackendStub.dns = "1.1.1.1, [bad, 8.8.8.8"
        val connect = Intent(appRule.app, MyVpnService::class.java).setAction(MyVpnService.ACTION_CONNECT)
            .putExtra("EXTRA_SPLIT_TUNNEL_APPS", arrayOf("com.example.tube", ""))
        appRule.service(connect).startCommand(0, 1)
        waitForStatus(VpnStatus.CONNECTED)
        val config = ShadowGoBackend.lastConfig!!
        assertEquals(setOf("com.example.tube"), config.`interface`.excludedApplications)
        assertEquals(listOf("1.1.1.1", "8.8.8.8").map { InetAddress.getByName(it) }.toSet(), config.`interface`.dnsServers)
        // The peer endpoint is built from the chosen server's ip and port in the backend data.
        assertEquals("127.0.0.1:18431", config.peers.single().endpoint.get().toString())
    }
}
