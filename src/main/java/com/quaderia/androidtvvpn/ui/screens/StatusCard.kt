/*
 * Renders a full-width card that shows the VPN connection state as colored text. When isTv is
 * true, the card is taller and uses a larger headline style. Suspended, full-capacity and error
 * states get fixed Spanish labels in red, and every other state shows its enum name. While
 * connected, a second line shows the elapsed time, which formatDuration builds from a count of
 * seconds.
 */
package com.quaderia.androidtvvpn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.quaderia.androidtvvpn.data.VpnStatus
import com.quaderia.androidtvvpn.ui.components.TvFocusableCard

@Composable
fun StatusCard(status: VpnStatus, duration: Long, isTv: Boolean) {
    TvFocusableCard(
        modifier = Modifier.fillMaxWidth().height(if (isTv) 120.dp else 100.dp),
        onClick = { },
        content = { isFocused ->
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("Connection Status", color = Color.LightGray, style = MaterialTheme.typography.labelMedium)
                
                // Only SUSPENDED, CAPACITY_FULL and ERROR get custom labels; any other state,
                // CONNECTED included, shows status.name unchanged.
                val statusText = when (status) {
                    VpnStatus.SUSPENDED -> "SERVICIO SUSPENDIDO"
                    VpnStatus.CAPACITY_FULL -> "SERVIDORES OCUPADOS"
                    VpnStatus.ERROR -> "ERROR DE CONEXIÓN"
                    else -> status.name
                }

                Text(
                    statusText,
                    color = when (status) {
                        VpnStatus.CONNECTED -> Color(0xFF00C853)
                        VpnStatus.CONNECTING -> Color(0xFFFFAB00)
                        VpnStatus.SUSPENDED, VpnStatus.CAPACITY_FULL, VpnStatus.ERROR -> Color.Red
                        else -> Color.White
                    },
                    style = if (isTv) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleLarge
                )
                // The duration argument is read only here, so it has no effect in any state other
                // than CONNECTED.
                if (status == VpnStatus.CONNECTED) {
                    Text("Time: ${formatDuration(duration)}", color = Color.LightGray, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    )
}

/**
 * Splits the seconds into hours, minutes and seconds, and drops the hours field when it is zero.
 * For example, 3725 gives 1 h, 2 min and 5 s, shown as "01:02:05", while 125 gives "02:05". Hours
 * are not capped, so 360000 seconds shows as "100:00:00".
 */
private fun formatDuration(seconds: Long): String {
    val hours = seconds / 3600
    val minutes = (seconds % 3600) / 60
    val secs = seconds % 60
    return if (hours > 0) String.format("%02d:%02d:%02d", hours, minutes, secs)
    else String.format("%02d:%02d", minutes, secs)
}
