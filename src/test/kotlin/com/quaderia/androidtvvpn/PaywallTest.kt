/*
 * Covers the plans screen. Paying in ARS on a TV shows a QR code and moves to a success screen
 * only after BackendStub marks the intent paid. A problem report sent from the paywall carries the
 * device, the plan and the screen name. Both tests go through openPaywallAndChooseMonthly first,
 * then compare what BackendStub recorded (intents, reports) with DEVICE_ID.
 */
package com.quaderia.androidtvvpn

import android.app.UiModeManager
import android.content.res.Configuration
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quaderia.androidtvvpn.stubs.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PaywallTest {
    @get:Rule(order = 0) val appRule = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * This is a shared precondition: it opens the plans from home, checks that both plans are
     * offered and leaves Mensual selected, so the payment and the report both carry it.
     */
    private fun openPaywallAndChooseMonthly() {
        appRule.launch()
        compose.waitForText("Ver planes")
        compose.onNodeWithText("Planes").performScrollTo().performClick()
        compose.waitForText("Mensual")
        compose.onNodeWithText("Semanal").assertExists()
        compose.onNodeWithText("Mensual").performClick()
    }

    @Test
    fun arsOnTvShowsQrUntilPaidThenSuccessGoesHome() {
        // These qualifiers set a 960 by 540 dp screen, and the UiModeManager shadow reports a
        // television. Together they make the app take its TV payment path, which shows a QR code.
        RuntimeEnvironment.setQualifiers("w960dp-h540dp")
        shadowOf(appRule.app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        openPaywallAndChooseMonthly()
        // The label is the Double price followed by the currency, hence "4500.0".
        compose.onNodeWithText("Pagar 4500.0 ARS").performScrollTo().performClick()
        // The QR code appears only after the payment intent has been created, so the semantics
        // tree is polled for up to 5 seconds.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Código QR de pago").fetchSemanticsNodes().isNotEmpty() }
        // single() also asserts that exactly one payment intent was created.
        val intent = BackendStub.intents.values.single()
        assertEquals(DEVICE_ID, intent.hwid)

        // Advancing the Compose clock lets any timed status check run while the intent is still
        // "pending"; the success button must not appear yet.
        compose.mainClock.advanceTimeBy(3_000)
        compose.waitForIdle()
        compose.onNodeWithText("Conectar ahora").assertDoesNotExist()
        assertEquals("pending", intent.status)

        // markPaid sets the intent to "paid" and gives the device a plan end. The next clock
        // advance lets the screen see the new status.
        BackendStub.markPaid(intent.id)
        compose.mainClock.advanceTimeBy(3_000)
        compose.waitForText("Conectar ahora")
        compose.onNodeWithText("Conectar ahora").performClick()
        compose.waitForText("Plan activo")
    }

    @Test
    fun reportIsSentWithDeviceAndPlanThenConfirmed() {
        openPaywallAndChooseMonthly()
        compose.onNodeWithText("Reportar un problema").performScrollTo().performClick()
        compose.waitForText("Reportar mal funcionamiento")
        compose.onNodeWithText("Enviar reporte").performClick()
        compose.waitForText("Reporte enviado")
        // BackendStub stores each report body as a map of its JSON fields, and single() asserts
        // that only one was sent.
        val report = BackendStub.reports.single()
        assertEquals(DEVICE_ID, report["device_id"])
        assertEquals("Mensual", report["plan_selected"])
        assertEquals("PaywallScreen", report["screen"])
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Reporte enviado").assertDoesNotExist()
    }
}
