/*
 * Builds the main home screen of a VPN client. It reads every value it shows from StateFlows
 * exposed by MainViewModel and recomposes when any of them changes. A large circular button either
 * asks to connect or opens the paywall, based on suspension, premium and trial flags, and its
 * label is picked by a long priority chain. Two optional dialogs sit above the layout. Server, app
 * and plan cards below the button pass their clicks to the navigation callbacks supplied by the
 * caller. The helpers at the end format second counts for the button label and hold small reusable
 * text lambdas.
 */
package com.quaderia.androidtvvpn.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaderia.androidtvvpn.R
import com.quaderia.androidtvvpn.data.VpnStatus
import com.quaderia.androidtvvpn.ui.MainViewModel
import com.quaderia.androidtvvpn.ui.components.TvFocusableCard
import com.quaderia.androidtvvpn.ui.theme.PremiumColors

/**
 * All navigation goes out through the callbacks, so this composable only reads view model state
 * and calls a few of its methods. Connecting is never started here; it is left to
 * onRequestConnect.
 */
@Composable
fun HomeScreen(
    viewModel: MainViewModel,
    onNavigateToApps: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToServers: () -> Unit,
    onNavigateToPaywall: () -> Unit,
    onRequestConnect: () -> Unit
) {
    // Each collectAsState turns a view model flow into Compose state, so any emitted change
    // recomposes the parts of the screen that read it.
    val vpnStatus by viewModel.vpnStatus.collectAsState()
    val selectedServer by viewModel.selectedServer.collectAsState()
    val duration by viewModel.duration.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isPremium by viewModel.isPremium.collectAsState()
    val isTrialAvailable by viewModel.isTrialAvailable.collectAsState()
    val isTrialExpired by viewModel.isTrialExpired.collectAsState()
    val isTrialConsumed by viewModel.isTrialConsumed.collectAsState()
    val isSuspended by viewModel.isSuspended.collectAsState()
    val serverPings by viewModel.serverPings.collectAsState()
    // Configuración del trial
    val trialCtaText by viewModel.trialCtaText.collectAsState()
    val trialEnabled by viewModel.trialEnabled.collectAsState()
    
    // Modal de expiración de prueba
    val trialExpiredTitle by viewModel.trialExpiredTitle.collectAsState()
    val trialExpiredMessage by viewModel.trialExpiredMessage.collectAsState()
    val trialExpiredCtaText by viewModel.trialExpiredCtaText.collectAsState()
    val showTrialExpiredModal by viewModel.showTrialExpiredModal.collectAsState()
    
    val activePlanName by viewModel.activePlanName.collectAsState()
    val isCheckingSubscription by viewModel.isCheckingSubscription.collectAsState()
    val activePlanTimeRemaining by viewModel.activePlanTimeRemaining.collectAsState()

    // ── Soporte ──
    val supportEmail by viewModel.supportEmail.collectAsState()
    val showReportReviewedModal by viewModel.showReportReviewedModal.collectAsState()
    val suspendedModalDismissed by viewModel.suspendedModalDismissed.collectAsState()

    // Forzar chequeo de estado al entrar en pantalla
    LaunchedEffect(Unit) {
        // LaunchedEffect keyed on Unit runs once when the screen enters composition and is not
        // restarted by recompositions. The subscription check is called before suspension polling
        // starts, and leaving and re-entering the screen calls both again.
        viewModel.checkSubscriptionStatus()
        viewModel.startSuspensionPolling()
    }

    val context = androidx.compose.ui.platform.LocalContext.current
    // remember with no keys runs the device check only once while the screen stays composed, so
    // the layout sizes stay fixed across recompositions.
    val isTv = remember { com.quaderia.androidtvvpn.ui.utils.DeviceUtils.isTelevision(context) }

    // Nearly every size below uses a larger value when isTv is true, for example 32 dp instead of
    // 24 dp padding, so both form factors share one layout.
    Box(modifier = Modifier.fillMaxSize().background(com.quaderia.androidtvvpn.ui.theme.darkBackground)) {
        
        // Modal: Soporte — "Revisado"
        if (showReportReviewedModal) {
            // This dialog appears while showReportReviewedModal is true. Either the OK button or
            // an outside dismiss calls dismissReportReviewedModal, which is what is expected to
            // clear the flag and hide it.
            AlertDialog(
                onDismissRequest = { viewModel.dismissReportReviewedModal() },
                confirmButton = {
                    Button(
                        onClick = { viewModel.dismissReportReviewedModal() },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF4CAF50)
                        )
                    ) {
                        Text("OK", color = Color.White)
                    }
                },
                dismissButton = {},
                title = { Text("Revisado", color = Color.White, fontWeight = FontWeight.Bold) },
                text = {
                    Text(
                        "Si continúas con el problema, vuelvá a presionar el botón de reporte o enviá un correo a $supportEmail.",
                        color = Color.LightGray
                    )
                },
                containerColor = Color(0xFF1E1E1E)
            )
        }

        if (showTrialExpiredModal) {
            // The confirm button clears the modal flag before navigating to the paywall, so the
            // dialog does not appear again on return. The "Cerrar" button and an outside dismiss
            // only clear the flag.
            AlertDialog(
                onDismissRequest = { viewModel.dismissTrialExpiredModal() },
                confirmButton = {
                    Button(
                        onClick = {
                            viewModel.dismissTrialExpiredModal()
                            onNavigateToPaywall()
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = PremiumColors.netflixRed)
                    ) { Text(trialExpiredCtaText) }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.dismissTrialExpiredModal() }) {
                        Text("Cerrar")
                    }
                },
                title = { Text(trialExpiredTitle, fontWeight = FontWeight.Bold) },
                text = { Text(trialExpiredMessage) }
            )
        }

        // The dimmed spinner overlay shows only while loading and the tunnel is neither CONNECTED
        // nor CONNECTING, so background loading never covers an active or starting connection.
        if (isLoading && vpnStatus != VpnStatus.CONNECTED && vpnStatus != VpnStatus.CONNECTING) {
            Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(0.5f)).align(Alignment.Center), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = PremiumColors.netflixRed)
            }
        }
        
        // The content scrolls vertically, so on small screens the action cards below the status
        // card remain reachable.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(if (isTv) 32.dp else 24.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // --- HEADER ---
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(id = R.string.app_name),
                    color = PremiumColors.netflixRed,
                    style = (if (isTv) MaterialTheme.typography.headlineLarge else MaterialTheme.typography.headlineMedium)
                        .copy(fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp)
                )
                
                // The settings entry is a focusable card rather than a plain icon button, so it
                // can be reached and clicked with a TV remote.
                TvFocusableCard(
                    onClick = onNavigateToSettings,
                    modifier = Modifier.size(if (isTv) 48.dp else 40.dp)
                ) { _ ->
                    Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                        Icon(
                            imageVector = Icons.Default.Settings,
                            contentDescription = "Settings",
                            tint = Color.White,
                            modifier = Modifier.size(if (isTv) 32.dp else 24.dp)
                        )
                    }
                }
            }
            
            Spacer(modifier = Modifier.height(if (isTv) 48.dp else 32.dp))

            // --- ENLACE DE CONEXIÓN ---
            val ringColor = when(vpnStatus) {
                // Any status not listed here, DISCONNECTED included, falls to a faint white ring,
                // so the ring carries no colour when the tunnel is idle.
                VpnStatus.CONNECTED -> Color(0xFF00C853)
                VpnStatus.CONNECTING -> Color(0xFFFFAB00)
                VpnStatus.ERROR, VpnStatus.CAPACITY_FULL -> Color.Red
                VpnStatus.SUSPENDED -> Color(0xFFB71C1C)
                else -> Color.White.copy(alpha = 0.2f)
            }

            val infiniteTransition = rememberInfiniteTransition(label = "pulse")
            // The transition always runs, but its target equals its start value unless the status
            // is DISCONNECTED. For example, while CONNECTING it animates from 1 to 1, which
            // produces no visible pulse.
            val pulseScale by infiniteTransition.animateFloat(
                initialValue = 1f,
                targetValue = if (vpnStatus == VpnStatus.DISCONNECTED) 1.05f else 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(1000, easing = LinearEasing),
                    repeatMode = RepeatMode.Reverse
                ),
                label = "pulseScale"
            )

            // The branch order matters. A suspended account always goes to the paywall, even when
            // premium. A premium user connects. A non-premium user connects only while the trial
            // is neither expired nor consumed, and otherwise goes to the paywall.
            TvFocusableCard(
                onClick = {
                    if (isSuspended) {
                        onNavigateToPaywall()
                    } else if (isPremium) {
                        // Premium user — siempre puede conectar
                        onRequestConnect()
                    } else if (!isTrialExpired && !isTrialConsumed) {
                        // No premium, trial disponible → intentar conectar (que se lleva prueba)
                        onRequestConnect()
                    } else {
                        // No premium, trial expirado o consumido → paywall
                        onNavigateToPaywall()
                    }
                },
                modifier = Modifier
                    .size(if (isTv) 220.dp else 180.dp)
                    .scale(if (vpnStatus == VpnStatus.DISCONNECTED) pulseScale else 1f)
            ) { _ ->
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier
                        .fillMaxSize()
                        .background(ringColor, CircleShape)
                        .padding(16.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.PowerSettingsNew,
                        contentDescription = "Connect",
                        modifier = Modifier.size(if (isTv) 80.dp else 60.dp),
                        tint = Color.White
                    )
                    
                    // Texto dinámico: muestra días/horas si el plan activo tiene reloj
                    val trialTimeRemaining by viewModel.trialTimeRemaining.collectAsState()
                    // The first matching branch wins, so suspension and CAPACITY_FULL override
                    // every plan or trial text. Only CONNECTED has its own inner chain; every
                    // other status falls through to the plan and trial checks below.
                    val statusText = when {
                        isSuspended -> "CUENTA SUSPENDIDA"
                        vpnStatus == VpnStatus.CAPACITY_FULL -> "SERVIDORES OCUPADOS"
                        vpnStatus == VpnStatus.CONNECTING -> stringResource(id = R.string.status_connecting)
                        vpnStatus == VpnStatus.CONNECTED -> {
                            when {
                                // The !! calls are covered by the activePlanName != null check in
                                // the same condition. With a premium plan and 90061 seconds left,
                                // this branch shows the plan name in capitals and then "Te quedan
                                // 1d 1h" on a second line.
                                isPremium && activePlanName != null && activePlanTimeRemaining > 0 ->
                                    "ACTIVO · ${activePlanName!!.uppercase()}\n${formatDaysHours(activePlanTimeRemaining)}"
                                isPremium && activePlanName != null ->
                                    "ACTIVO · ${activePlanName!!.uppercase()}"
                                // The trial countdown appears only when it is above zero. At 0 the
                                // text falls back to the plain connected string resource.
                                trialTimeRemaining > 0 -> "CONECTADO (${formatTime(trialTimeRemaining)})"
                                else -> stringResource(id = R.string.status_connected)
                            }
                        }
                        // These idle-state branches repeat the premium checks without the "ACTIVO"
                        // prefix, so a premium user sees the plan name before connecting.
                        isPremium && activePlanName != null && activePlanTimeRemaining > 0 ->
                            "${activePlanName!!.uppercase()}\n${formatDaysHours(activePlanTimeRemaining)}"
                        isPremium && activePlanName != null ->
                            "PLAN ACTIVO · ${activePlanName!!.uppercase()}"
                        trialTimeRemaining > 0 ->
                            "CONECTAR (${formatTime(trialTimeRemaining)})"
                        isTrialExpired -> "RECARGAR EL PLAN"
                        isTrialConsumed -> "YA USASTE TU PRUEBA GRATIS"
                        // A blank configured CTA text falls back to "PROBALO GRATIS". The chosen
                        // text is always uppercased.
                        isTrialAvailable && trialEnabled -> trialCtaText.ifBlank { "PROBALO GRATIS" }.uppercase()
                        // "..." appears only after every plan and trial branch has failed, so a
                        // known trial state is shown even while the subscription check is still
                        // running.
                        isCheckingSubscription -> "..."
                        isPremium -> stringResource(id = R.string.btn_connect)
                        else -> "RECARGAR EL PLAN"
                    }
                    // The label is drawn in the heaviest weight while a trial is available or a
                    // trial countdown is running, to stress the trial offer.
                    Text(
                        text = statusText,
                        color = Color.White,
                        style = if (isTv) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium,
                        fontWeight = if (isTrialAvailable || trialTimeRemaining > 0) FontWeight.Black else FontWeight.Normal,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center
                    )
                }
            }
            
            // -- Mensaje de suspensión --
            if (isSuspended) {
                Spacer(modifier = Modifier.height(16.dp))
                // This red block is shown only while isSuspended is true. It names supportEmail as
                // the contact address, the same address used in the reviewed-report dialog.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFF3A0000), androidx.compose.foundation.shape.RoundedCornerShape(12.dp))
                        .padding(horizontal = 20.dp, vertical = 14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Servicio suspendido",
                        color = Color(0xFFFF5252),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "Para más información comunicate al correo:",
                        color = Color.LightGray,
                        fontSize = 13.sp,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center
                    )
                    Text(
                        text = supportEmail,
                        color = Color(0xFFFF5252),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            
            Spacer(modifier = Modifier.height(if (isTv) 48.dp else 32.dp))

            // --- STATUS & STATS ---
            StatusCard(vpnStatus, duration, isTv)
            
            Spacer(modifier = Modifier.height(if (isTv) 32.dp else 24.dp))
            
            // --- ACTION CARDS ---
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = if (isTv) 48.dp else 0.dp)) {
                Text(
                    "UBICACIÓN",
                    modifier = Modifier.padding(start = 8.dp, bottom = 8.dp),
                    color = Color.Gray,
                    style = MaterialTheme.typography.labelLarge
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement  = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The ping defaults to -1 when no server is selected or the ping map has no
                    // entry for its id. Both cases, and a ping of 0, lead to the "Toca para
                    // seleccionar" subtitle.
                    val ping = selectedServer?.let { serverPings[it.id] } ?: -1L
                    // Being connected wins over the ping, so a connected user always sees
                    // "Conexión Protegida" instead of a ping value.
                    val subtitle = when {
                        vpnStatus == VpnStatus.CONNECTED -> "Conexión Protegida"
                        ping > 0L -> "Ping: ${ping}ms"
                        else -> "Toca para seleccionar"
                    }
                    // Until selectedServer is non-null the card title reads "Cargando...". The
                    // card still opens the server list when clicked.
                    SettingsActionCard(
                        title = selectedServer?.countryName ?: "Cargando...",
                        subtitle = subtitle,
                        icon = Icons.Default.Public,
                        onClick = onNavigateToServers,
                        isTv = isTv,
                        color = Color.White
                    )
                }
            }

            Spacer(modifier = Modifier.height(if (isTv) 32.dp else 24.dp))
            
            // On TV the cards keep their fixed widths and the spacing separates them. On other
            // devices each card takes an equal weighted share of the row.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = if (isTv) 48.dp else 0.dp),
                horizontalArrangement = Arrangement.spacedBy(if (isTv) 24.dp else 16.dp),
                verticalAlignment = Alignment.Top
            ) {
                SettingsActionCard(
                    title = "Optimización",
                    subtitle = "Apps bypass",
                    icon = Icons.Default.Apps,
                    onClick = onNavigateToApps,
                    isTv = isTv,
                    color = Color.White
                )
                // The premium flag changes both the subtitle and the icon tint, giving cyan for an
                // active plan and the theme red otherwise.
                SettingsActionCard(
                    title = "Planes",
                    subtitle = if (isPremium) "Plan activo" else "Ver planes",
                    icon = Icons.Default.VerifiedUser,
                    onClick = onNavigateToPaywall,
                    isTv = isTv,
                    color = if (isPremium) Color.Cyan else PremiumColors.netflixRed
                )
            }
        }
    }
}

/**
 * The function extends RowScope because weight is only available inside a Row, so it can be called
 * only from a Row's content.
 */
@Composable
fun RowScope.SettingsActionCard(title: String, subtitle: String, icon: androidx.compose.ui.graphics.vector.ImageVector, onClick: () -> Unit, isTv: Boolean, color: Color) {
    // En TV la tarjeta tiene tamaño fijo; en otros dispositivos reparte el ancho de la fila
    val cardModifier = Modifier.then(
        if (isTv) Modifier.width(280.dp).height(120.dp) else Modifier.weight(1f).height(100.dp)
    )
    // The card content ignores the lambda parameter given by TvFocusableCard, so the card contents
    // do not change with that value.
    TvFocusableCard(
        modifier = cardModifier,
        onClick = onClick
    ) { _ ->
        Row(
            modifier = Modifier.fillMaxSize().padding(if (isTv) 20.dp else 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The content description is null because the title text next to the icon already
            // describes the card.
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = color,
                modifier = Modifier.size(if (isTv) 32.dp else 24.dp)
            )
            Spacer(modifier = Modifier.width(16.dp))
            Column(horizontalAlignment = Alignment.Start) {
                Text(title, color = Color.White, fontSize = if (isTv) 18.sp else 16.sp, fontWeight = FontWeight.Bold)
                Text(subtitle, color = Color.LightGray, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Splits a second count into hours, minutes and seconds, each padded to two digits. For example,
 * 3725 gives 01:02:05. Hours are not wrapped at 24, so 90000 gives 25:00:00, and a count of 100
 * hours or more simply widens the first field.
 */
fun formatTime(seconds: Long): String {
    val hours = seconds / 3600
    val minutes = (seconds % 3600) / 60
    val secs = seconds % 60
    return "%02d:%02d:%02d".format(hours, minutes, secs)
}

/**
 * Shows only the two largest non-zero units, and minutes always show when days and hours are both
 * zero. For example, 90061 gives "Te quedan 1d 1h", 5400 gives "Te quedan 1h 30m", and 59 gives
 * "Te quedan 0m".
 */
fun formatDaysHours(seconds: Long): String {
    // Hours are taken from the remainder after whole days, and minutes from the remainder after
    // whole hours, so each unit stays inside its range.
    val days = seconds / 86400
    val hours = (seconds % 86400) / 3600
    val minutes = (seconds % 3600) / 60
    return when {
        days > 0 -> "Te quedan ${days}d ${hours}h"
        hours > 0 -> "Te quedan ${hours}h ${minutes}m"
        else -> "Te quedan ${minutes}m"
    }
}

/**
 * A RowScope lambda fits the content slot of a Button, which lays out its content in a Row.
 */
internal val understoodButtonLabel: @Composable RowScope.() -> Unit = { Text("Entendido", color = Color.White) }

// Renders nothing
internal val homeEmptyContent: @Composable () -> Unit = {}

/**
 * Draws a bold green title, suited for the title slot of an AlertDialog.
 */
internal val issueResolvedTitle: @Composable () -> Unit = { Text(text = "Hemos solucionado tu inconveniente", color = Color(0xFF4CAF50), fontWeight = FontWeight.Bold) }

/**
 * Draws a plain "Cerrar" label with the default text colour, suited for a Row-based button slot.
 */
internal val closeButtonLabel: @Composable RowScope.() -> Unit = { Text("Cerrar") }
