/*
 * Shows a list of VPN server locations to pick from. The screen reads servers, pings and a loading
 * flag from MainViewModel as Compose state and asks for a server load when it first appears. It
 * draws a header with a back button and a grid of server cards. Tapping a card stores the choice
 * in the view model and then leaves the screen, so the previous screen gets the choice through
 * that shared view model. Sizes, padding and the number of grid columns depend on a TV-or-not
 * check that is made once.
 */
package com.quaderia.androidtvvpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavController
import com.quaderia.androidtvvpn.R
import com.quaderia.androidtvvpn.ui.MainViewModel
import com.quaderia.androidtvvpn.ui.components.TvFocusableCard
import com.quaderia.androidtvvpn.ui.theme.PremiumColors
import com.quaderia.androidtvvpn.ui.utils.DeviceUtils

/**
 * Needs a NavController whose back stack has an entry below this screen, because both the back
 * card and every server card leave by popping the stack.
 */
@Composable
fun CountriesScreen(viewModel: MainViewModel, navController: NavController) {
    // Each new value from these flows recomposes the screen, so the grid and the empty-state
    // branch follow the view model without any manual refresh.
    val servers by viewModel.servers.collectAsState()
    val pings by viewModel.serverPings.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val context = LocalContext.current
    // remember has no keys, so isTelevision runs once each time this screen enters composition,
    // and every TV-or-handset choice below reuses that one result.
    val isTv = remember { DeviceUtils.isTelevision(context) }

    // The Unit key makes this run once when the screen enters composition, not on each
    // recomposition. Leaving the screen and coming back to it starts another load.
    LaunchedEffect(Unit) {
        viewModel.loadServers()
    }

    // The outer Box only paints the gradient behind the padded column, so the gradient runs edge
    // to edge while the content stays inset.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PremiumColors.backgroundGradient)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(if (isTv) 32.dp else 20.dp)
        ) {
            // Header
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Goes back without calling selectServer, so the view model's current selection
                // stays as it was.
                TvFocusableCard(
                    onClick = { navController.popBackStack() },
                    modifier = Modifier.size(if (isTv) 48.dp else 40.dp)
                ) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Icon(
                            Icons.Default.ArrowBack,
                            "Back",
                            tint = Color.White,
                            modifier = Modifier.size(if (isTv) 24.dp else 20.dp)
                        )
                    }
                }
                Spacer(modifier = Modifier.width(16.dp))
                Text(
                    stringResource(R.string.title_select_location),
                    style = (if (isTv) MaterialTheme.typography.headlineLarge else MaterialTheme.typography.headlineSmall)
                        .copy(fontWeight = FontWeight.Bold),
                    color = Color.White
                )
            }

            Spacer(modifier = Modifier.height(if (isTv) 32.dp else 20.dp))

            // weight(1f) gives the lazy grid the height left under the header, which keeps it
            // bounded inside the Column. The grid has 3 columns on TV and 1 on a handset.
            LazyVerticalGrid(
                columns = GridCells.Fixed(if (isTv) 3 else 1),
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(if (isTv) 8.dp else 4.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // While the list is empty the grid holds a single item with the default span of
                // one cell. On TV that item sits in the first of the 3 columns.
                if (servers.isEmpty()) {
                    item {
                        // The spinner shows only while the list is empty and a load is running. An
                        // empty list after the load has finished shows the message and the Refresh
                        // button.
                        if (isLoading) {
                            CircularProgressIndicator(color = PremiumColors.AccentBlue)
                        } else {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(
                                    "No servers found",
                                    color = Color.White
                                )
                                // Calls the same loadServers as the first-appearance effect, so
                                // isLoading and servers update through the flows collected above.
                                Button(onClick = { viewModel.loadServers() }) {
                                    Text("Refresh")
                                }
                            }
                        }
                    }
                } else {
                    // selectServer runs before popBackStack, so the choice is already stored in
                    // the view model when the previous screen shows again. No key is given, so
                    // items are identified by their position in the list.
                    items(servers) { server ->
                        TvFocusableCard(
                            onClick = {
                                viewModel.selectServer(server)
                                navController.popBackStack()
                            },
                            modifier = Modifier
                                .height(if (isTv) 100.dp else 72.dp)
                                .padding(if (isTv) 4.dp else 2.dp)
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp)
                            ) {
                                // Orange indicator icon at the start of the row
                                Icon(
                                    imageVector = Icons.Default.ArrowForward,
                                    contentDescription = "Select",
                                    tint = Color(0xFFFF9800),
                                    modifier = Modifier.size(if (isTv) 24.dp else 20.dp)
                                )
                                Spacer(modifier = Modifier.width(10.dp))

                                // Flag
                                val countryCode = server.countryCode
                                // When countryCode is null, neither the emoji nor its spacer is
                                // drawn, so the name column starts 10.dp after the arrow icon.
                                if (countryCode != null) {
                                    val flagEmoji = countryCodeToEmoji(countryCode)
                                    Text(
                                        text = flagEmoji,
                                        style = if (isTv) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.titleLarge
                                    )
                                    Spacer(modifier = Modifier.width(10.dp))
                                }

                                // weight(1f) takes the width left between the flag and the fixed
                                // 100.dp right column. With maxLines 1 and Ellipsis, a long
                                // country name is cut to one line instead of pushing that column
                                // aside.
                                Column(modifier = Modifier.weight(1f)) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(
                                            text = server.countryName,
                                            color = Color.White,
                                            fontWeight = FontWeight.Bold,
                                            style = if (isTv) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleSmall,
                                            maxLines = 1,
                                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                                        )
                                        Spacer(modifier = Modifier.width(8.dp))
                                        // server.countryCode is passed as is, including null. The
                                        // null check above applies only to the emoji.
                                        FlagIcon(countryCode = server.countryCode, isTv = isTv)
                                    }
                                }

                                // Keeps at least 12.dp between the weighted name column and the
                                // right-hand column.
                                Spacer(modifier = Modifier.width(12.dp))

                                // Location info
                                Column(horizontalAlignment = Alignment.End, modifier = Modifier.width(100.dp)) {
                                    // The right-hand column has a fixed 100.dp width, so this line
                                    // is cut with an ellipsis at that width on both TV and
                                    // handset.
                                    Text(
                                        text = server.countryName,
                                        color = Color.White.copy(alpha = 0.9f),
                                        style = if (isTv) MaterialTheme.typography.bodySmall else MaterialTheme.typography.labelMedium,
                                        maxLines = 1,
                                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                                    )
                                    // The text is the city followed by endpointPort in
                                    // parentheses. For example, city "Paris" with 443 shows as
                                    // "Paris (443)". There is no maxLines here, so long values can
                                    // wrap within the 100.dp column.
                                    Text(
                                        text = "${server.city} (${server.endpointPort})",
                                        color = Color.Yellow.copy(alpha = 0.8f),
                                        style = if (isTv) MaterialTheme.typography.bodySmall else MaterialTheme.typography.labelSmall,
                                        fontSize = if (isTv) 11.sp else 8.sp
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Has the type of Button's content slot, a composable with RowScope as receiver, so it can be
 * passed as a button's content. It draws its label in white.
 */
internal val retryButtonLabel: @Composable RowScope.() -> Unit = { Text("Reintentar", color = Color.White) }
