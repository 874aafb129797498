package com.quaderia.androidtvvpn

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quaderia.androidtvvpn.data.VpnStatus
import com.quaderia.androidtvvpn.data.dataStore
import com.quaderia.androidtvvpn.stubs.BackendStub
import com.quaderia.androidtvvpn.vpn.MyVpnService
import com.quaderia.androidtvvpn.vpn.VpnStateHolder
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity

const val DEVICE_ID = "tv-device-1"

/** Before each test: the backend stand-in up and emptied, the device's ANDROID_ID set, app state cleared. */
class AppRule : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()
    private val services = mutableListOf<ServiceController<MyVpnService>>()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    /** Android's part: creates MyVpnService for an intent the app (or the test) sends. */
    fun service(intent: Intent): ServiceController<MyVpnService> =
        Robolectric.buildService(MyVpnService::class.java, intent).create().also { services += it }

    /** Nothing of this test (view models, countdowns, service timers) may write into the next one. */
    override fun after() {
        scenarios.forEach { it.close() }
        services.forEach { it.destroy() }
    }

    override fun before() {
        BackendStub.start()
        BackendStub.reset()
        // AndroidX keeps the first Application in a static factory; each Robolectric test has a new one
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
        runBlocking { app.dataStore.edit { it.clear() } }
        VpnStateHolder.state.value = VpnStatus.DISCONNECTED
        VpnStateHolder.durationSeconds.value = 0L
        VpnStateHolder.rxBytes.value = 0L
        VpnStateHolder.txBytes.value = 0L
        while (shadowOf(app).nextStartedService != null) Unit
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) = try {
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) {
    println(onRoot().printToString()); throw e
}

/** Waits for [condition], letting the main looper run between checks. */
fun ComposeTestRule.waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) { waitForIdle(); condition() }

/** Accepts the VPN consent screen that MainActivity launched for a result, as the user would. */
fun ComposeTestRule.grantVpnConsent(scenario: ActivityScenario<MainActivity>) {
    var request: ShadowActivity.IntentForResult? = null
    waitFor { scenario.onActivity { request = shadowOf(it).nextStartedActivityForResult }; request != null }
    scenario.onActivity { shadowOf(it).receiveResult(request!!.intent, Activity.RESULT_OK, null) }
}

/** The next service intent the app started, once it has started one. */
fun ComposeTestRule.nextStartedService(app: Application): Intent {
    waitFor { shadowOf(app).peekNextStartedService() != null }
    return shadowOf(app).nextStartedService
}
