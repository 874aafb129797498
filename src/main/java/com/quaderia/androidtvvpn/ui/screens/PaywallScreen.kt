/*
 * Lets the user pick a plan, start a payment in one of up to three currencies, and then waits for
 * the backend to confirm it. Plans come from the view model and are reloaded on entry. The chosen
 * plan id, device code, pending payment intent, QR bitmap and dialog flags live in state
 * remembered here, and the holders themselves are handed to the payment and report actions. Once
 * currentIntent holds an intent, a LaunchedEffect keyed on its id polls ServerRepository every
 * three seconds. A "paid" answer clears the intent and QR, raises the success dialog and has the
 * view model recheck the subscription.
 */
package com.quaderia.androidtvvpn.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaderia.androidtvvpn.data.ServerRepository
import com.quaderia.androidtvvpn.data.network.PaymentIntentResponse
import com.quaderia.androidtvvpn.data.network.PlanResponse
import com.quaderia.androidtvvpn.ui.MainViewModel
import com.quaderia.androidtvvpn.ui.components.TvFocusableCard
import com.quaderia.androidtvvpn.ui.theme.PremiumColors
import com.quaderia.androidtvvpn.ui.utils.DeviceUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * These helpers take the state holder itself, so code outside this composable that holds it can
 * read or write the screen's state; each write recomposes whatever reads it.
 */
internal fun setShowReportDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readHwid(state: MutableState<String>): String = state.value
internal fun setShowPaymentSuccess(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setShowReportConfirm(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setReportSent(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readSelectedPlanId(state: MutableIntState): Int = state.intValue
internal fun setCurrentIntent(state: MutableState<PaymentIntentResponse?>, value: PaymentIntentResponse?) { state.value = value }
internal fun setQrBitmap(state: MutableState<Bitmap?>, value: Bitmap?) { state.value = value }

@Composable
fun PaywallScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val isTv = remember { DeviceUtils.isTelevision(context) }
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    val plans by viewModel.plans.collectAsState()
    val deviceId by viewModel.deviceId.collectAsState()

    // -1 stands for no choice: unless a plan has that id, selectedPlan is null and no pay buttons
    // show until a card is clicked.
    val selectedPlanId = remember { mutableIntStateOf(-1) }
    // Starts empty until the view model's deviceId arrives. It is shown as the user code and
    // passed to every payment action.
    val hwid = remember { mutableStateOf("") }
    val currentIntent = remember { mutableStateOf<PaymentIntentResponse?>(null) }
    val qrBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val showReportDialog = remember { mutableStateOf(false) }
    val reportSent = remember { mutableStateOf(false) }
    val showReportConfirm = remember { mutableStateOf(false) }
    val showPaymentSuccess = remember { mutableStateOf(false) }
    // Recomputed on each recomposition. If a reload drops the chosen id, selectedPlan becomes null
    // and the pay buttons hide while the id stays set.
    val selectedPlan = plans.find { it.id == selectedPlanId.intValue }

    // With a Unit key the plans are reloaded once each time the paywall enters composition.
    LaunchedEffect(Unit) { viewModel.reloadPlans() }
    // Re-runs on every deviceId change; a null id becomes an empty string.
    LaunchedEffect(deviceId) { hwid.value = deviceId.orEmpty() }
    // While an intent is pending its status is polled; a paid one raises the success overlay.
    LaunchedEffect(currentIntent.value?.intent_id) {
        // A change of intent id restarts this effect and cancels the previous loop; with no intent
        // it returns at once and nothing polls.
        val intentId = currentIntent.value?.intent_id ?: return@LaunchedEffect
        while (true) {
            // The delay comes first, so the first check happens 3 s after the intent appears. The
            // loop has no bound and ends only on "paid" or when the effect is cancelled by a new
            // key or by leaving composition.
            delay(PAYMENT_POLL_MS)
            // A null response or any status other than "paid" just waits for the next round.
            if (ServerRepository.checkPaymentStatus(intentId)?.status == "paid") {
                // Nulling the intent changes this effect's key. The steps below still run first
                // because nothing between them suspends.
                setCurrentIntent(currentIntent, null)
                setQrBitmap(qrBitmap, null)
                setShowPaymentSuccess(showPaymentSuccess, true)
                viewModel.checkSubscriptionStatus()
                break
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(PremiumColors.backgroundGradient)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(if (isTv) 32.dp else 20.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TvFocusableCard(onClick = onBack, modifier = Modifier.size(if (isTv) 48.dp else 40.dp)) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { backIcon() }
                }
                Spacer(modifier = Modifier.width(16.dp))
                Text(
                    "Elegí tu plan",
                    color = Color.White,
                    style = if (isTv) MaterialTheme.typography.headlineLarge else MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(modifier = Modifier.height(20.dp))

            // One card per plan, in list order. Highlighting goes by id, so the same card stays
            // marked across a reload if its id is still there.
            plans.forEach { plan ->
                PlanCard(plan, plan.id == selectedPlanId.intValue, isTv) { selectedPlanId.intValue = plan.id }
                Spacer(modifier = Modifier.height(12.dp))
            }

            if (selectedPlan != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Each currency button appears only when the plan has that price, so a plan
                    // with none of the three shows an empty row.
                    selectedPlan.price_ars?.let {
                        PayButton("Pagar $it ARS") {
                            // Only the ARS action receives isTv, currentIntent and qrBitmap, so
                            // only it can fill the QR and start the poll. The launch runs in the
                            // screen's scope and is cancelled when the paywall leaves composition.
                            scope.launch { PaywallTvPaymentLaunch(isTv, uriHandler, selectedPlanId, hwid, currentIntent, qrBitmap).execute() }
                        }
                    }
                    selectedPlan.price_usd?.let {
                        PayButton("Pagar $it USD") {
                            // The USD and USDT actions get only the URI handler, the plan id and
                            // the code, so they cannot touch the intent, QR or poll.
                            scope.launch { PaywallUsdPaymentLaunch(uriHandler, selectedPlanId, hwid).execute() }
                        }
                    }
                    selectedPlan.price_usdt?.let {
                        PayButton("Pagar $it USDT") {
                            scope.launch { PaywallUsdtPaymentLaunch(uriHandler, selectedPlanId, hwid).execute() }
                        }
                    }
                }
            }

            // The QR block shows only while qrBitmap holds a bitmap; the poll clears it once
            // payment is confirmed.
            qrBitmap.value?.let { bitmap ->
                Spacer(modifier = Modifier.height(16.dp))
                Text("Escaneá el código con tu teléfono para pagar", color = Color.White)
                Image(bitmap.asImageBitmap(), contentDescription = "Código QR de pago", modifier = Modifier.size(220.dp))
            }
            // Follows currentIntent alone, so the waiting text shows whenever an intent exists,
            // with or without a QR.
            if (currentIntent.value != null) {
                Text("Esperando la confirmación del pago…", color = Color.LightGray)
            }

            Spacer(modifier = Modifier.height(24.dp))
            // Reads the holder directly, so the code shown updates as soon as deviceId fills it.
            Text("Tu código de usuario: ${hwid.value}", color = Color.White)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // PaywallCopyUserCode is passed as the click handler itself, so it must be a () ->
                // Unit built from the context and the code holder.
                TextButton(onClick = PaywallCopyUserCode(context, hwid)) { Text("Copiar código", color = Color.White) }
                TextButton(onClick = { setShowReportDialog(showReportDialog, true) }) { Text("Reportar un problema", color = Color.White) }
            }
        }

        // The send action gets this dialog's flag and both follow-up flags, reportSent and
        // showReportConfirm; the second one is what the confirmation dialog below reads.
        if (showReportDialog.value) {
            AlertDialog(
                onDismissRequest = PaywallCloseReportDialog(showReportDialog),
                confirmButton = {
                    Button(
                        onClick = PaywallSendReportAction(scope, showReportDialog, selectedPlan, hwid, reportSent, showReportConfirm),
                        colors = ButtonDefaults.buttonColors(containerColor = PremiumColors.netflixRed)
                    ) { Text("Enviar reporte", color = Color.White) }
                },
                dismissButton = { TextButton(onClick = PaywallCloseReportDialog(showReportDialog), content = cancelButtonLabel) },
                title = reportMalfunctionTitle,
                text = reportMalfunctionMessage,
                containerColor = Color(0xFF1E1E1E)
            )
        }
        if (showReportConfirm.value) {
            AlertDialog(
                onDismissRequest = PaywallReportConfirmDismiss(showReportConfirm),
                confirmButton = { Button(onClick = PaywallReportConfirmDismiss(showReportConfirm)) { Text("OK") } },
                title = { Text("Reporte enviado", color = Color.White, fontWeight = FontWeight.Bold) },
                text = { Text("Recibimos tu reporte. Te avisaremos cuando esté revisado.", color = Color.LightGray) },
                containerColor = Color(0xFF1E1E1E)
            )
        }
        // Dismissal maps to an empty action, so tapping outside or pressing back leaves this
        // dialog up. Only its button closes it, and that button is also handed onBack.
        if (showPaymentSuccess.value) {
            AlertDialog(
                onDismissRequest = PaywallEmptyAction,
                confirmButton = {
                    Button(
                        onClick = PaywallPaymentSuccessDismiss(onBack, showPaymentSuccess),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00C853)),
                        content = connectNowButtonLabel
                    )
                },
                dismissButton = paywallEmptyContent,
                title = { Text("¡Pago acreditado!", color = Color.White, fontWeight = FontWeight.Bold) },
                text = { Text("Tu plan ya está activo.", color = Color.LightGray) },
                containerColor = Color(0xFF1E1E1E)
            )
        }
    }
}

/**
 * Time between payment status checks, so a payment is seen as paid about 3 s plus one request
 * after the backend marks it.
 */
private const val PAYMENT_POLL_MS = 3_000L

@Composable
private fun PlanCard(plan: PlanResponse, isSelected: Boolean, isTv: Boolean, onClick: () -> Unit) {
    // Selection is shown by a tinted background inside the card, driven by isSelected, not by
    // focus.
    TvFocusableCard(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (isSelected) PremiumColors.netflixRed.copy(alpha = 0.35f) else Color.Transparent)
                .padding(if (isTv) 20.dp else 16.dp)
        ) {
            Text(plan.name, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            plan.description?.let { Text(it, color = Color.LightGray) }
            // Days win when positive. For example, 30 days reads "30 días", while 0 days with 72
            // hours reads "72 horas".
            val duration = if (plan.duration_days > 0) "${plan.duration_days} días" else "${plan.duration_hours} horas"
            // Missing prices are dropped before joining, so ARS 5000 and USDT 5 reads "5000 ARS ·
            // 5 USDT"; a plan with no prices leaves nothing after the separator.
            val prices = listOfNotNull(
                plan.price_ars?.let { "$it ARS" }, plan.price_usd?.let { "$it USD" }, plan.price_usdt?.let { "$it USDT" }
            ).joinToString(" · ")
            Text("$duration · $prices", color = Color.Gray)
        }
    }
}

/**
 * All three currency buttons share this red button style.
 */
@Composable
private fun PayButton(label: String, onClick: () -> Unit) {
    Button(onClick = onClick, colors = ButtonDefaults.buttonColors(containerColor = PremiumColors.netflixRed)) {
        Text(label, color = Color.White)
    }
}

/**
 * contentDescription labels the icon for screen readers; passing null would hide it from them.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.ArrowBack,
        contentDescription = "Volver",
        tint = Color.White
    )
}

/**
 * Gray instead of white keeps this label less prominent than the other button labels.
 */
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancelar", color = Color.Gray) }

/**
 * No RowScope receiver, so it fits slots like AlertDialog's title rather than Button content.
 */
internal val reportMalfunctionTitle: @Composable () -> Unit = {
    Text(
        text = "Reportar mal funcionamiento",
        color = Color.White,
        fontWeight = FontWeight.Bold
    )
}

/**
 * 14.sp scales with the user's font size setting; long text wraps onto more lines by default.
 */
internal val reportMalfunctionMessage: @Composable () -> Unit = {
    Text(
        text = "¿Querés reportar un problema con la app? Revisaremos tu caso en menos de 24 horas y te daremos una solución.",
        color = Color.LightGray,
        fontSize = 14.sp
    )
}

/**
 * Bold weight sets this label apart from the regular-weight button labels.
 */
internal val connectNowButtonLabel: @Composable RowScope.() -> Unit = { Text("Conectar ahora", color = Color.White, fontWeight = FontWeight.Bold) }

// Renders nothing
internal val paywallEmptyContent: @Composable () -> Unit = {}
