/*
 * Hosts the app's single Compose UI: a dark Material theme around a NavHost of five routes, all
 * given the same activity-scoped MainViewModel. The view model drives two side flows through
 * StateFlows collected here. A pending VPN permission intent is handed by a LaunchedEffect to the
 * activity-result launcher, whose callback reports back to the view model. An available update
 * version raises a dismissible dialog that opens the store page.
 */
package com.quaderia.androidtvvpn

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.quaderia.androidtvvpn.ui.MainViewModel
import com.quaderia.androidtvvpn.ui.screens.AppsScreen
import com.quaderia.androidtvvpn.ui.screens.CountriesScreen
import com.quaderia.androidtvvpn.ui.screens.HomeScreen
import com.quaderia.androidtvvpn.ui.screens.PaywallScreen
import com.quaderia.androidtvvpn.ui.screens.SettingsScreen

class MainActivity : ComponentActivity() {

    /**
     * viewModels() scopes the view model to this activity, so every route gets the same instance
     * and sees the same state.
     */
    private val viewModel: MainViewModel by viewModels()

    // VPN consent: the service starts only once the user has accepted.
    private val vpnPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) viewModel.startVpnService()
        // Runs whether the user accepted or refused, so the view model hears in both cases that
        // the consent screen has closed.
        viewModel.vpnPermissionRequestCompleted()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                val navController = rememberNavController()
                val permissionRequest by viewModel.vpnPermissionRequest.collectAsState()
                val updateAvailable by viewModel.updateAvailable.collectAsState()
                // Held only in composition memory. Once set, the dialog stays hidden even if a
                // newer version is published, and it is reset when the activity is recreated.
                var updateDismissed by remember { mutableStateOf(false) }

                // Keyed on the request value, so it runs again only when the view model publishes
                // a different request; a null request launches nothing.
                LaunchedEffect(permissionRequest) { permissionRequest?.let { vpnPermissionLauncher.launch(it) } }

                NavHost(navController = navController, startDestination = "home") {
                    composable("home") {
                        HomeScreen(
                            viewModel = viewModel,
                            onNavigateToApps = { navController.navigate("apps") },
                            onNavigateToSettings = { navController.navigate("settings") },
                            onNavigateToServers = { navController.navigate("servers") },
                            onNavigateToPaywall = { navController.navigate("paywall") },
                            onRequestConnect = { viewModel.connectToggle(onTrialExpired = { navController.navigate("paywall") }) }
                        )
                    }
                    composable("servers") { CountriesScreen(viewModel, navController) }
                    composable("settings") { SettingsScreen(viewModel, navController) }
                    composable("apps") { AppsScreen(viewModel, navController) }
                    composable("paywall") { PaywallScreen(viewModel, onBack = { navController.popBackStack() }) }
                }

                // Copied into a local because a delegated state property cannot be smart-cast to
                // non-null.
                val version = updateAvailable
                if (version != null && !updateDismissed) {
                    AlertDialog(
                        onDismissRequest = { updateDismissed = true },
                        title = { Text(stringResource(R.string.update_available_title)) },
                        text = { Text(stringResource(R.string.update_available_message, version)) },
                        confirmButton = {
                            TextButton(onClick = {
                                try {
                                    // The market URI points at this app's own package. When no
                                    // activity can handle it, the exception is swallowed and the
                                    // dialog stays up.
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                                } catch (e: ActivityNotFoundException) {
                                    // no store app on this device (common on TV)
                                }
                            }) { Text(stringResource(R.string.btn_update)) }
                        },
                        dismissButton = {
                            TextButton(onClick = { updateDismissed = true }) { Text(stringResource(R.string.btn_later)) }
                        }
                    )
                }
            }
        }
    }
}
