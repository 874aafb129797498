/*
 * Builds the settings screen in Compose, reading the kill-switch value from MainViewModel as state
 * and sending changes back through toggleKillSwitch. The screen stays stateless about that
 * setting: the switch shows whatever the view model last emitted, and a tap only asks for the
 * opposite value. Split tunneling moves to the "apps" navigation route, and the back card pops the
 * back stack. The speed test and privacy cards launch external ACTION_VIEW intents. The terms card
 * opens an in-screen dialog driven by a local remembered flag. Every padding, icon size and type
 * style is chosen by whether the device is a television.
 */
package com.quaderia.androidtvvpn.ui.screens

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.quaderia.androidtvvpn.R
import com.quaderia.androidtvvpn.ui.MainViewModel
import com.quaderia.androidtvvpn.ui.components.TvFocusableCard
import com.quaderia.androidtvvpn.ui.theme.PremiumColors
import com.quaderia.androidtvvpn.ui.utils.DeviceUtils

@Composable
fun SettingsScreen(
    viewModel: MainViewModel,
    navController: NavController
) {
    // One context serves two uses: the device check and starting external activities from the
    // click lambdas below.
    val context = LocalContext.current
    // Evaluated on every recomposition, and it switches most sizes: for example, outer padding is
    // 32dp on TV and 24dp otherwise, and the back card is 48dp on TV and 40dp otherwise.
    val isTv = DeviceUtils.isTelevision(context)
    
    // UI State
    val killSwitch by viewModel.killSwitch.collectAsState(initial = false)

    // The Box only supplies the full-screen gradient behind the scrolling column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PremiumColors.backgroundGradient),
        contentAlignment = Alignment.TopStart
    ) {
        // The modifiers apply in order: fill first, then padding, then scroll. So the padding
        // stays fixed around the edges while the content scrolls inside it. Without
        // verticalScroll, the lower sections would be clipped on short screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(if (isTv) 32.dp else 24.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // popBackStack's Boolean result is ignored, so a tap with nothing left to pop does
                // nothing visible.
                TvFocusableCard(
                    onClick = { navController.popBackStack() },
                    modifier = Modifier.size(if (isTv) 48.dp else 40.dp)
                ) {
                    // The inner Box centres the icon within the fixed-size square card.
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = "Back",
                            modifier = Modifier.size(if (isTv) 24.dp else 20.dp),
                            tint = Color.White
                        )
                    }
                }
                Spacer(modifier = Modifier.width(16.dp))
                // The title style follows isTv: headlineLarge on TV, headlineSmall otherwise.
                Text(
                    text = stringResource(R.string.title_settings),
                    style = if (isTv) MaterialTheme.typography.headlineLarge else MaterialTheme.typography.headlineSmall,
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
            }

            // The gap below the header matches the outer padding: 32dp on TV and 24dp otherwise.
            Spacer(modifier = Modifier.height(if (isTv) 32.dp else 24.dp))

            // The flag is kept with remember, not rememberSaveable, so an open terms dialog closes
            // if the composition is recreated. Because the flag is declared inside the Column
            // content, writing it recomposes that scope, which shows or hides the dialog below.
            var showTerms by remember { mutableStateOf(false) }
            
            // Security Section
            Text(
                text = stringResource(R.string.section_security),
                style = MaterialTheme.typography.titleMedium,
                color = PremiumColors.netflixRed,
                modifier = Modifier.align(Alignment.Start)
            )
            // Inside a section, 16dp separates the header from the items; sections themselves are
            // separated by 32dp.
            Spacer(modifier = Modifier.height(16.dp))
            
            // The checked state comes only from the collected flow. A tap calls toggleKillSwitch
            // with the inverse value, and the switch visibly changes only after the view model
            // emits that new value.
            SettingItem(
                title = stringResource(R.string.setting_kill_switch),
                description = stringResource(R.string.setting_kill_switch_desc),
                isChecked = killSwitch,
                onToggle = { viewModel.toggleKillSwitch(it) },
                isTv = isTv
            )

            // This spacing keeps the split tunneling card at the same 16dp gap used between items
            // in the section.
            Spacer(modifier = Modifier.height(16.dp))
            
            // Split Tunneling
            TvFocusableCard(
                onClick = { navController.navigate("apps") },
                modifier = Modifier.fillMaxWidth()
            ) {
                // With SpaceBetween and a weighted text column, the trailing icon is pinned to the
                // end of the row whatever the text length.
                Row(
                    modifier = Modifier.padding(if (isTv) 20.dp else 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // weight(1f) gives the text all the width the icon leaves free, so long
                    // descriptions wrap instead of pushing the icon off the card.
                    Column(horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                        Text(
                            text = stringResource(R.string.setting_split_tunneling), 
                            color = Color.White, 
                            style = if(isTv) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium
                        )
                        // The description uses bodyMedium in gray on both device types; only the
                        // title style changes with isTv.
                        Text(
                            text = stringResource(R.string.setting_split_tunneling_desc), 
                            color = Color.Gray, 
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    // The trailing icon has a fixed 24dp size on both device types, unlike the
                    // back icon, which shrinks to 20dp off TV.
                    Icon(
                        imageVector = Icons.Default.ArrowBack,
                        contentDescription = "Navigate",
                        tint = Color.White,
                        modifier = Modifier
                            .size(24.dp)
                            .background(Color.Transparent)
                    )
                }
            }
            
            // This 32dp gap separates the security section from the tools section.
            Spacer(modifier = Modifier.height(32.dp))
            
            // Tools Section
            Text(
                text = stringResource(R.string.section_tools),
                style = MaterialTheme.typography.titleMedium,
                color = PremiumColors.netflixRed,
                modifier = Modifier.align(Alignment.Start)
            )
            Spacer(modifier = Modifier.height(16.dp))
            
            // Opens the speed test page in whatever app handles ACTION_VIEW for web links; with no
            // such app (common on TV) the tap does nothing.
            TvFocusableCard(
                onClick = {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://fast.com"))
                    try {
                        context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                 // fillMaxWidth on the row makes the padded area span the card, and
                 // Arrangement.Start keeps the label left-aligned.
                 Row(
                    modifier = Modifier.padding(if (isTv) 24.dp else 16.dp).fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = stringResource(R.string.action_speed_test),
                        color = Color.White,
                        style = if (isTv) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium
                    )
                }
            }
            
            Spacer(modifier = Modifier.height(32.dp))

            // Legal Section
            Text(
                text = stringResource(R.string.section_legal),
                style = MaterialTheme.typography.titleMedium,
                color = PremiumColors.netflixRed,
                modifier = Modifier.align(Alignment.Start)
            )
            Spacer(modifier = Modifier.height(16.dp))

            // This card follows the same launch pattern as the speed test card. Only
            // ActivityNotFoundException is caught; any other exception from startActivity
            // propagates.
            TvFocusableCard(
                onClick = {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://legal.example/privacy"))
                    try {
                        context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                 // This row uses the same padding and alignment as the speed test row, so the two
                 // cards line up.
                 Row(
                    modifier = Modifier.padding(if (isTv) 24.dp else 16.dp).fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = stringResource(R.string.action_privacy_policy),
                        color = Color.White,
                        style = if (isTv) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium
                    )
                 }
            }
            
            // A 16dp gap separates the two legal cards.
            Spacer(modifier = Modifier.height(16.dp))

            // This card launches nothing. Setting showTerms recomposes the column, and the dialog
            // appears at the end of the screen's content.
            TvFocusableCard(
                onClick = { showTerms = true },
                modifier = Modifier.fillMaxWidth()
            ) {
                Row(
                    modifier = Modifier.padding(if (isTv) 24.dp else 16.dp).fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = stringResource(R.string.action_terms_of_use),
                        color = Color.White,
                        style = if (isTv) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium
                    )
                }
            }

            // The dialog is composed only while the flag is true. Both a dismiss request (back
            // press or outside tap) and the OK button clear the flag, which removes it.
            if (showTerms) {
                // The dialog's container and text colours are set explicitly, so they do not come
                // from the surrounding theme.
                AlertDialog(
                    onDismissRequest = { showTerms = false },
                    confirmButton = {
                        TextButton(onClick = { showTerms = false }) {
                            // android.R.string.ok is a platform resource, so the label is
                            // localised by the system rather than by the app.
                            Text(stringResource(android.R.string.ok))
                        }
                    },
                    title = { Text(stringResource(R.string.terms_of_use_title)) },
                    text = { Text(stringResource(R.string.terms_of_use_content)) },
                    containerColor = Color(0xFF1E1E1E),
                    textContentColor = Color.LightGray
                )
            }
        }
    }
}

/**
 * Draws a whole-card toggle row with a title, a description and a display-only switch. The caller
 * owns the state: the card click calls onToggle with the negation of isChecked, so a row showing
 * false requests true. The shown value stays unchanged until the caller passes a new isChecked.
 */
@Composable
fun SettingItem(
    title: String,
    description: String,
    isChecked: Boolean,
    onToggle: (Boolean) -> Unit,
    isTv: Boolean
) {
    // The entire card is the focus and click target, which lets a remote's centre button toggle
    // the setting.
    TvFocusableCard(
        onClick = { onToggle(!isChecked) },
        modifier = Modifier.fillMaxWidth()
    ) {
        // The row padding follows isTv: 20dp on TV, 16dp otherwise.
        Row(
            modifier = Modifier.padding(if (isTv) 20.dp else 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The weighted column keeps the switch at the trailing edge and lets long text wrap.
            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                Text(text = title, color = Color.White, style = if(isTv) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium)
                Text(text = description, color = Color.Gray, style = MaterialTheme.typography.bodyMedium)
            }
            // With a null onCheckedChange, the switch has no click handling of its own, so it does
            // not compete with the card for touch or focus.
            Switch(
                checked = isChecked,
                onCheckedChange = null, // Controlled by card click
                colors = SwitchDefaults.colors(
                    checkedThumbColor = PremiumColors.netflixRed,
                    checkedTrackColor = PremiumColors.netflixRed.copy(alpha = 0.5f)
                )
            )
        }
    }
}
