/*
 * Lists installed apps as focusable cards whose switches show which packages are picked for split
 * tunneling; tapping a card asks the view model to flip that app. The list comes from the view
 * model's installedApps flow, which this screen asks to be filled once on entry. The switch holds
 * no state of its own, so a toggle shows only when the flow emits the changed app. Sizes and
 * paddings grow when DeviceUtils reports a television.
 */
package com.quaderia.androidtvvpn.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import androidx.navigation.NavController
import com.quaderia.androidtvvpn.R
import com.quaderia.androidtvvpn.ui.MainViewModel
import com.quaderia.androidtvvpn.ui.components.TvFocusableCard
import com.quaderia.androidtvvpn.ui.theme.PremiumColors
import com.quaderia.androidtvvpn.ui.utils.DeviceUtils

/** Split tunneling: the apps picked here are left out of the VPN. */
@Composable
fun AppsScreen(viewModel: MainViewModel, navController: NavController) {
    val apps by viewModel.installedApps.collectAsState()
    val context = LocalContext.current
    // The TV check is cached for the screen's lifetime, so the UI-mode and package-manager queries
    // are not repeated on every recomposition.
    val isTv = remember { DeviceUtils.isTelevision(context) }

    // With a Unit key the load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadInstalledApps(context) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PremiumColors.backgroundGradient)
            .padding(if (isTv) 32.dp else 24.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TvFocusableCard(
                onClick = { navController.popBackStack() },
                modifier = Modifier.size(if (isTv) 48.dp else 40.dp)
            ) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.ArrowBack, "Back", tint = Color.White, modifier = Modifier.size(if (isTv) 24.dp else 20.dp))
                }
            }
            Spacer(modifier = Modifier.width(16.dp))
            Column {
                Text(
                    stringResource(R.string.title_split_tunneling),
                    style = if (isTv) MaterialTheme.typography.headlineLarge else MaterialTheme.typography.headlineSmall,
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
                Text(stringResource(R.string.subtitle_split_tunneling), color = Color.Gray, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Spacer(modifier = Modifier.height(if (isTv) 32.dp else 24.dp))

        // The message sits above the LazyColumn, which still composes with zero items. An empty
        // list shows this text whatever the reason it is empty.
        if (apps.isEmpty()) {
            Text(stringResource(R.string.no_apps_found), color = Color.White)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Rows are keyed by package name, so a row keeps its identity and focus across
            // reloads. LazyColumn requires unique keys, so two entries with the same package name
            // would throw.
            items(apps, key = { it.packageName }) { app ->
                TvFocusableCard(onClick = { viewModel.toggleAppSelection(app) }, modifier = Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.padding(if (isTv) 20.dp else 16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // An app without an icon gets neither image nor spacer, so its label
                        // starts at the row's edge.
                        app.icon?.let {
                            // The drawable is rasterized to 96×96 pixels on each composition of
                            // the row and then scaled into the 40 or 48 dp box.
                            Image(it.toBitmap(96, 96).asImageBitmap(), contentDescription = null, modifier = Modifier.size(if (isTv) 48.dp else 40.dp))
                            Spacer(modifier = Modifier.width(16.dp))
                        }
                        Text(app.label, color = Color.White, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                        // A null onCheckedChange makes the switch display-only, so clicks go to
                        // the card and the card is the one toggle path.
                        Switch(
                            checked = app.isSelected,
                            onCheckedChange = null, // Controlled by card click, as in SettingItem
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = PremiumColors.netflixRed,
                                checkedTrackColor = PremiumColors.netflixRed.copy(alpha = 0.5f)
                            )
                        )
                    }
                }
            }
        }
    }
}
