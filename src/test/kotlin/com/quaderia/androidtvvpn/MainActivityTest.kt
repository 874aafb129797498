/*
 * Checks that a fresh launch shows the app name and status card at once, then the auto-selected
 * Argentina server and the trial call to action.
 */
package com.quaderia.androidtvvpn

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule(order = 0) val appRule = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun launchShowsHomeWithAppNameStatusCardAndAutoSelectedServer() {
        appRule.launch()
        compose.onNodeWithText("NeoVPN").assertIsDisplayed()
        compose.onNodeWithText("Connection Status").assertIsDisplayed()
        // waitForText is used here, not an assertion, because the country and the trial offer
        // appear only after asynchronous loading.
        compose.waitForText("Argentina")
        compose.waitForText("PROBAR 3 DÍAS GRATIS")
    }
}
