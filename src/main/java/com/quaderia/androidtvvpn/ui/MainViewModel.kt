/*
 * Runs the main screen's state for a TV VPN app. It shares connection status, duration and session
 * traffic with the VpnStateHolder flows, and reads totals and toggles from UserPreferences. It
 * loads servers, plans, trial settings and subscription status through ServerRepository. init does
 * its work in a set order: device identity, saved trial expiry, remote config, plans, subscription
 * check, update check, then report polling. Trial expiry is stored as epoch millis in
 * userPrefs.trialExpiry, and 0 means cleared. Both trial timers share trialTimerJob, so only one
 * runs at a time. To connect, connectToggle goes through the VpnService permission step and then
 * sends an intent to MyVpnService.
 */
package com.quaderia.androidtvvpn.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quaderia.androidtvvpn.data.AppInfo
import com.quaderia.androidtvvpn.data.UserPreferences
import com.quaderia.androidtvvpn.data.VpnServer
import com.quaderia.androidtvvpn.data.VpnStatus
import com.quaderia.androidtvvpn.vpn.MyVpnService
import com.quaderia.androidtvvpn.vpn.VpnStateHolder
import com.quaderia.androidtvvpn.ui.loadInstalledApps as loadInstalledAppsInto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * AndroidViewModel is used so the methods can reach the Application for SharedPreferences,
 * ANDROID_ID, files and service intents without holding an Activity.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    internal val userPrefs = UserPreferences(application)

    /**
     * These properties are the VpnStateHolder flow objects themselves, not copies, so values the
     * service writes show up here directly.
     */
    val vpnStatus: MutableStateFlow<VpnStatus> = VpnStateHolder.state
    val duration: MutableStateFlow<Long> = VpnStateHolder.durationSeconds

    private val _servers = MutableStateFlow<List<VpnServer>>(emptyList())
    val servers: StateFlow<List<VpnServer>> = _servers

    private val _selectedServer = MutableStateFlow<VpnServer?>(null)
    val selectedServer: StateFlow<VpnServer?> = _selectedServer

    internal val _serverPings = MutableStateFlow<Map<String, Long>>(emptyMap())
    val serverPings: StateFlow<Map<String, Long>> = _serverPings

    internal val _installedApps = MutableStateFlow<List<AppInfo>>(emptyList())
    val installedApps: StateFlow<List<AppInfo>> = _installedApps

    val autoConnect = userPrefs.autoConnect
    
    /**
     * Session counters come from VpnStateHolder, while the lifetime totals below are read from
     * userPrefs.
     */
    val sessionRx: MutableStateFlow<Long> = VpnStateHolder.rxBytes
    val sessionTx: MutableStateFlow<Long> = VpnStateHolder.txBytes
    val totalRx = userPrefs.totalTrafficRx
    val totalTx = userPrefs.totalTrafficTx
    val killSwitch = userPrefs.killSwitch

    /**
     * Holds the consent Intent from VpnService.prepare until the UI launches it and calls
     * vpnPermissionRequestCompleted; null means no consent is pending.
     */
    private val _vpnPermissionRequest = MutableStateFlow<android.content.Intent?>(null)
    val vpnPermissionRequest: StateFlow<android.content.Intent?> = _vpnPermissionRequest

    /**
     * Set by checkForUpdates to the server's version string when it differs from the built-in one;
     * stays null otherwise.
     */
    private val _updateAvailable = MutableStateFlow<String?>(null)
    val updateAvailable: StateFlow<String?> = _updateAvailable
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    /**
     * Starts true so the UI treats the subscription as unknown until the first
     * checkSubscriptionStatusInternal call clears it in its finally block.
     */
    private val _isCheckingSubscription = MutableStateFlow(true)
    val isCheckingSubscription: StateFlow<Boolean> = _isCheckingSubscription

    private val _isPremium = MutableStateFlow(false)
    val isPremium: StateFlow<Boolean> = _isPremium

    private val _trialExpiresAt = MutableStateFlow<String?>(null)
    val trialExpiresAt: StateFlow<String?> = _trialExpiresAt

    /**
     * Defaults to true, so the trial button shows until a saved expiry or a subscription check
     * says otherwise.
     */
    internal val _isTrialAvailable = MutableStateFlow(true)
    val isTrialAvailable: StateFlow<Boolean> = _isTrialAvailable

    /**
     * Seconds left in the running trial. connectToggle and checkSubscriptionStatusInternal read
     * any value above 0 as an active trial.
     */
    internal val _trialTimeRemaining = MutableStateFlow(0L)
    val trialTimeRemaining: StateFlow<Long> = _trialTimeRemaining

    internal val _isTrialExpired = MutableStateFlow(false)
    val isTrialExpired: StateFlow<Boolean> = _isTrialExpired

    private val _isTrialConsumed = MutableStateFlow(false)
    val isTrialConsumed: StateFlow<Boolean> = _isTrialConsumed

    private val _isSuspended = MutableStateFlow(false)
    val isSuspended: StateFlow<Boolean> = _isSuspended

    /**
     * Stays empty until trial config loads, and is set back to empty when the config is null or
     * the request throws.
     */
    private val _trialCtaText = MutableStateFlow("")
    val trialCtaText: StateFlow<String> = _trialCtaText

    private val _trialEnabled = MutableStateFlow(false)
    val trialEnabled: StateFlow<Boolean> = _trialEnabled

    /**
     * The three expired-trial texts keep these defaults unless the trial config supplies non-blank
     * replacements.
     */
    private val _trialExpiredTitle = MutableStateFlow("Se terminó tu prueba gratis")
    val trialExpiredTitle: StateFlow<String> = _trialExpiredTitle

    private val _trialExpiredMessage = MutableStateFlow("Para seguir usando NeoVPN, recargá un plan")
    val trialExpiredMessage: StateFlow<String> = _trialExpiredMessage

    private val _trialExpiredCtaText = MutableStateFlow("Recargar el plan")
    val trialExpiredCtaText: StateFlow<String> = _trialExpiredCtaText

    private val _plans = MutableStateFlow<List<com.quaderia.androidtvvpn.data.network.PlanResponse>>(emptyList())
    val plans: StateFlow<List<com.quaderia.androidtvvpn.data.network.PlanResponse>> = _plans

    private val _activePlanName = MutableStateFlow<String?>(null)
    val activePlanName: StateFlow<String?> = _activePlanName

    private val _activePlanExpiresAt = MutableStateFlow<String?>(null)
    val activePlanExpiresAt: StateFlow<String?> = _activePlanExpiresAt

    /**
     * Seconds until the paid plan expires, published once per second by startActivePlanCountdown
     * and clamped at 0.
     */
    internal val _activePlanTimeRemaining = MutableStateFlow(0L)
    val activePlanTimeRemaining: StateFlow<Long> = _activePlanTimeRemaining

    internal val _showTrialExpiredModal = MutableStateFlow(false)
    val showTrialExpiredModal: StateFlow<Boolean> = _showTrialExpiredModal

    private val _deviceId = MutableStateFlow<String?>(null)
    val deviceId: StateFlow<String?> = _deviceId

    /**
     * The default is replaced only when the system config returns a non-blank String under
     * "support_email".
     */
    private val _supportEmail = MutableStateFlow("soporte@streamguard.example")
    val supportEmail: StateFlow<String> = _supportEmail

    /**
     * startTrialCountdown and startManualCountdown both cancel and replace trialTimerJob, so
     * starting one stops the other.
     */
    private var trialTimerJob: kotlinx.coroutines.Job? = null
    private var activePlanTimerJob: kotlinx.coroutines.Job? = null
    private var reportPollingJob: kotlinx.coroutines.Job? = null

    // Modal de informe revisado
    private val _showReportReviewedModal = MutableStateFlow(false)
    val showReportReviewedModal: StateFlow<Boolean> = _showReportReviewedModal

    // Estado de modal de suspensión: controla si el modal fue cerrado por el usuario
    private val _suspendedModalDismissed = MutableStateFlow(false)
    val suspendedModalDismissed: StateFlow<Boolean> = _suspendedModalDismissed

    fun dismissReportReviewedModal() {
        _showReportReviewedModal.value = false
    }

    fun dismissSuspendedModal() {
        _suspendedModalDismissed.value = true
    }

    private var suspensionPollingJob: kotlinx.coroutines.Job? = null

    /**
     * Cancels any earlier loop, so calling this again never runs two pollers. Each pass waits 30 s
     * first, then checks the subscription. Exceptions from a pass are swallowed, so the loop keeps
     * going.
     */
    fun startSuspensionPolling() {
        suspensionPollingJob?.cancel()
        suspensionPollingJob = viewModelScope.launch {
            while (isActive) {
                delay(30_000L) // 30 segundos
                try {
                    // With no UUID stored, continue skips to the next pass, which waits another 30
                    // s.
                    val uuid = userPrefs.vpnUuid.first() ?: continue
                    checkSubscriptionStatusInternal(uuid)
                } catch (e: Exception) {}
            }
        }
    }

    /**
     * Every 60 s asks the server whether a report about this device was reviewed. Only a true
     * result opens the modal; false or null leave it unchanged. Once open, the modal stays until
     * dismissReportReviewedModal.
     */
    private fun startReportNotificationPolling() {
        reportPollingJob?.cancel()
        reportPollingJob = viewModelScope.launch {
            // delay sits outside the try, so cancelling viewModelScope ends this loop through
            // delay's CancellationException instead of being caught.
            while (true) {
                delay(60_000L) // cada 1 minuto
                try {
                    // init sets _deviceId before starting this poller, but a null still just skips
                    // the pass.
                    val deviceId = _deviceId.value ?: continue
                    val hasNotification = com.quaderia.androidtvvpn.data.ServerRepository.checkReportNotification(deviceId)
                    if (hasNotification == true) {
                        _showReportReviewedModal.value = true
                    }
                } catch (e: Exception) {}
            }
        }
    }

    /**
     * Servers load in their own coroutine, while the block below runs in order: the UUID and
     * device id are needed by authorize, and the saved trial expiry is restored before the
     * subscription check so that check can see whether a trial countdown is running.
     */
    init {
        loadServers() // Carga los servidores desde el principio
        viewModelScope.launch {
            // The UUID is kept for the subscription check at the end of this block.
            val uuid = ensureVpnUuid()
            // Obtenemos e incluimos el Device ID de inmediato (ANDROID_ID)
            _deviceId.value = resolveStableDeviceId()
            
            // Cargar trial expiry desde DataStore
            val savedExpiry = userPrefs.trialExpiry.first()
            // Example: savedExpiry = now + 90 000 ms gives remaining = 90, and a 90 s countdown
            // starts. A savedExpiry of 0 matches neither branch, so the defaults (trial available,
            // not expired) stay.
            if (savedExpiry > System.currentTimeMillis()) {
                val remaining = (savedExpiry - System.currentTimeMillis()) / 1000
                _trialTimeRemaining.value = remaining
                _isTrialAvailable.value = false
                _isTrialExpired.value = false
                // The countdown restarted after a process restart counts down by decrement rather
                // than against the clock.
                startManualCountdown(remaining)
            } else if (savedExpiry > 0) {
                // Trial ya expiró anteriormente
                _isTrialAvailable.value = false
                _isTrialExpired.value = true
                _trialTimeRemaining.value = 0
            }

            // Cargar configuración dinámica del servidor (ej. correo de soporte)
            try {
                val config = com.quaderia.androidtvvpn.data.ServerRepository.getSystemConfig()
                // The as? cast yields null for a missing or non-String value, so the default email
                // stays.
                val fetchedEmail = config?.get("support_email") as? String
                if (!fetchedEmail.isNullOrBlank()) {
                    _supportEmail.value = fetchedEmail
                }
            } catch (e: Exception) {
                // Ignorar
            }

            // Obtener configuración de trial dinámico desde el servidor
            try {
                val trialConfig = com.quaderia.androidtvvpn.data.ServerRepository.getTrialConfig()
                if (trialConfig != null) {
                    _trialEnabled.value = trialConfig.enabled
                    val rawText = trialConfig.button_text
                    val unit = trialConfig.duration_unit
                    // Only "days" and "minutes" are recognised; any other unit, including null, is
                    // shown as hours.
                    val unitText = when(unit) {
                        "days" -> "días"
                        "minutes" -> "minutos"
                        else -> "horas"
                    }
                    // Example: with a blank button_text, duration_value 3 and unit "days", the
                    // text becomes "Probar 3 días gratis".
                    _trialCtaText.value = if (!rawText.isNullOrBlank()) rawText else "Probar ${trialConfig.duration_value} $unitText gratis"
                    
                    // Actualizar textos de trial expirado desde el servidor
                    val expiredTitle = trialConfig.expired_title
                    _trialExpiredTitle.value = if (!expiredTitle.isNullOrBlank()) expiredTitle else "Se terminó tu prueba gratis"
                    
                    val expiredMessage = trialConfig.expired_message
                    _trialExpiredMessage.value = if (!expiredMessage.isNullOrBlank()) expiredMessage else "Para seguir usando NeoVPN, recargá un plan"
                    
                    val expiredCta = trialConfig.expired_cta_text
                    _trialExpiredCtaText.value = if (!expiredCta.isNullOrBlank()) expiredCta else "Recargar el plan"
                } else {
                    _trialEnabled.value = false
                    _trialCtaText.value = ""
                }
            } catch (e: Exception) {
                _trialEnabled.value = false
                _trialCtaText.value = ""
            }

            // Obtener planes desde el servidor
            try {
                val plansFromServer = com.quaderia.androidtvvpn.data.ServerRepository.getPlans()
                // An empty list leaves any previously loaded plans in place.
                if (plansFromServer.isNotEmpty()) {
                    _plans.value = plansFromServer
                }
            } catch (e: Exception) {
                android.util.Log.e("MainViewModel", "Error fetching plans: ${e.message}")
            }

            // Runs after the trial restore above, so the loading indicator and the fallback rules
            // inside see the restored _trialTimeRemaining.
            checkSubscriptionStatusInternal(uuid)
            
            // Verificar updates en segundo plano
            checkForUpdates()

            // Iniciar polling de notificaciones de informes
            startReportNotificationPolling()
        }
    }

    /**
     * Reads the stored UUID. On first run it creates a random one and persists it, so every later
     * call returns the same identity.
     */
    private suspend fun ensureVpnUuid(): String {
        var uuid = userPrefs.vpnUuid.first()
        if (uuid == null) {
            uuid = java.util.UUID.randomUUID().toString()
            userPrefs.setVpnUuid(uuid)
        }
        return uuid
    }

    /**
     * Returns ANDROID_ID. A null or blank value becomes "unknown_device", and a thrown exception
     * gives "unknown".
     */
    private fun resolveStableDeviceId(): String {
        // Obtiene el ANDROID_ID de Android como identificador estable y único del dispositivo
        return try {
            val androidId = android.provider.Settings.Secure.getString(
                getApplication<Application>().contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            )
            androidId?.ifBlank { null } ?: "unknown_device"
        } catch (e: Exception) {
            "unknown"
        }
    }

    /**
     * Does nothing if no UUID has been stored yet.
     */
    fun checkSubscriptionStatus() {
        viewModelScope.launch {
            val uuid = userPrefs.vpnUuid.first() ?: return@launch
            checkSubscriptionStatusInternal(uuid)
        }
    }

    /**
     * Asks the server to authorise this device and turns the answer into premium, trial and
     * suspension flags. It has three outcomes: a null response keeps a trial reachable, suspended
     * blocks everything, and any other status decides the premium and trial state. The finally
     * block clears both loading flags on every path, including early returns.
     */
    private suspend fun checkSubscriptionStatusInternal(vpnUuid: String) {
        // El indicador de carga solo se muestra si no hay prueba en curso
        _isCheckingSubscription.value = true
        // While a trial countdown is running, only _isCheckingSubscription is raised, so the main
        // loading indicator stays hidden.
        if (_trialTimeRemaining.value <= 0L) {
            _isLoading.value = true
        }
        
        try {
            // El servidor espera guest email de $vpnUuid@streamguard.example
            val username = "$vpnUuid@streamguard.example"
            
            // Enviamos el correo enmascarado
            val stableDeviceId = _deviceId.value ?: resolveStableDeviceId()
            // Before loadServers has picked a server, the id persisted by selectServer in
            // SharedPreferences is sent instead; it may still be null.
            val currentServerId = _selectedServer.value?.id
                ?: getApplication<Application>()
                    .getSharedPreferences("vpn_prefs", Application.MODE_PRIVATE)
                    .getString("selected_server_id", null)
            val data = com.quaderia.androidtvvpn.data.ServerRepository.authorize(username, stableDeviceId, currentServerId)
            // A null response changes no server-driven state. The trial button is offered only
            // when no countdown is running and the trial is neither expired nor consumed.
            if (data == null) {
                // Si falla authorize (ej. por un timeout), mantener el estado de trial verificable
                if (_trialTimeRemaining.value <= 0L && !_isTrialExpired.value && !_isTrialConsumed.value) {
                    _isTrialAvailable.value = true
                } else {
                    _isTrialAvailable.value = false
                }
                return
            }
            
            
            // Suspensión: si el servidor devuelve status suspended, bloquear y cerrar VPN activa
            if (data.status == "suspended") {
                _isSuspended.value = true
                _suspendedModalDismissed.value = false // Re-activar el modal al aparecer suspensión
                _isPremium.value = false
                _isTrialAvailable.value = false
                if (vpnStatus.value == VpnStatus.CONNECTED) {
                    stopVpnService()
                }
                return
            }

            // Estado válido: levantar bloqueo de suspensión y resetear flag del modal
            _isSuspended.value = false
            _suspendedModalDismissed.value = false


            // Only "premium", "pro" or "owner" count as premium; "trial", null or any other plan
            // does not.
            _isPremium.value = (data.plan == "premium" || data.plan == "pro" || data.plan == "owner")
            // No mostrar el botón de prueba si el usuario ya tiene plan premium activo
            _isTrialAvailable.value = data.trialAvailable == true && !_isPremium.value
            _trialExpiresAt.value = data.planExpiresAt

            // RESET: Si el usuario se convierte en premium, no hay trial que rastrear
            if (_isPremium.value) {
                _trialTimeRemaining.value = 0
                _isTrialExpired.value = false
                _isTrialConsumed.value = false
                _isTrialAvailable.value = false
                trialTimerJob?.cancel()
            }
            
            val expiresAt = data.planExpiresAt

            // UNIFICAR: Si el usuario es premium (premium/pro/owner), 
            // usamos el contador de Planes Activos y NO el de Trial.
            if (_isPremium.value) {
                _activePlanName.value = data.planName
                _activePlanExpiresAt.value = expiresAt
                if (expiresAt != null) {
                    startActivePlanCountdown(expiresAt)
                }
            }

            when {
                // Entered for plan "trial", or for a non-premium user whose trial has a start
                // time. Premium users can still reach the next branch only through else, so their
                // trial flags keep the reset above.
                data.plan == "trial" || (data.trialStartedAt != null && !_isPremium.value) -> {
                    _isTrialAvailable.value = false 
                    
                    val isAlive = if (expiresAt != null) {
                        try {
                            // Example: "2030-01-01T10:00:00.123Z" becomes
                            // "2030-01-01T10:00:00.123+0000" and is parsed with the millisecond
                            // pattern. When parsing throws, a local countdown still above 0
                            // decides whether the trial is alive.
                            var clean = expiresAt.replace("Z", "+0000")
                            val fmt = if (clean.contains(".")) "yyyy-MM-dd'T'HH:mm:ss.SSSZ" else "yyyy-MM-dd'T'HH:mm:ssZ"
                            val sdf = java.text.SimpleDateFormat(fmt, java.util.Locale.US)
                            val d = sdf.parse(clean)
                            d != null && d.time > System.currentTimeMillis()
                        } catch (e: Exception) {
                            _trialTimeRemaining.value > 0
                        }
                    } else {
                        false
                    }

                    // An ended trial is marked both consumed and expired. A live one gets its
                    // expiry saved and timed from expiresAt. If there is no expiresAt and no
                    // countdown running, a 3-hour expiry is used: 3 * 60 * 60 * 1000 = 10 800 000
                    // ms.
                    if (!isAlive) {
                        _isTrialConsumed.value = true
                        _isTrialExpired.value = true
                    } else {
                        _isTrialConsumed.value = false
                        _isTrialExpired.value = false
                        if (expiresAt != null) {
                            saveAndStartTrial(expiresAt)
                        } else if (_trialTimeRemaining.value <= 0) {
                            saveManualExpiry(System.currentTimeMillis() + (3 * 60 * 60 * 1000))
                        }
                    }
                }
                // Reached only by non-premium users outside a trial. trialAvailable must be
                // exactly false; null falls through to else.
                !_isPremium.value && data.trialAvailable == false -> {
                    _isTrialAvailable.value = false
                    _isTrialConsumed.value = true
                }
                else -> {}
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Si ocurre un error de conexión severa (timeout, sin red), mantenemos el botón de trial visible
            // para permitir que el guest pueda activar su prueba sin obstáculos
            _isTrialAvailable.value = true
        } finally {
            _isLoading.value = false
            _isCheckingSubscription.value = false
        }
    }

    /**
     * Starts a server-side trial for this device. Success means ok == true or status "active". On
     * success it saves the expiry, starts the clock-based countdown and then the VPN permission
     * step. "trial_already_used" marks the trial consumed and triggers a fresh subscription check.
     * Any other failure only clears the loading flag.
     */
    fun activateTrial() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val stableDeviceId = _deviceId.value ?: resolveStableDeviceId()
                
                // El servidor exige un correo válido de guest para trial/start
                val vpnUuid = userPrefs.vpnUuid.first() ?: ensureVpnUuid()
                
                val result = com.quaderia.androidtvvpn.data.ServerRepository.startTrial(stableDeviceId, "$vpnUuid@streamguard.example")
                
                if (result != null && (result.ok == true || result.status == "active")) {
                    _isTrialAvailable.value = false
                    _isTrialConsumed.value = false
                    _isTrialExpired.value = false
                    // Shows the server's remaining_seconds at once, before saveAndStartTrial's
                    // countdown takes over; a null value shows 0.
                    _trialTimeRemaining.value = result.remaining_seconds ?: 0

                    if (result.expires_at != null) {
                        saveAndStartTrial(result.expires_at)
                    }
                    
                    startVpnServiceWithPermission()
                } else if (result?.code == "trial_already_used") {
                    _isTrialAvailable.value = false
                    _isTrialConsumed.value = true
                    checkSubscriptionStatus() // Volver a sincronizar
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Saves the trial expiry as epoch millis so init can restore it after a restart, then starts
     * the on-screen countdown from the original string. The saved value and the countdown are
     * parsed separately, with different rules.
     */
    private fun saveAndStartTrial(expiresAt: String) {
        viewModelScope.launch {
            var expiryTimeMs = 0L
            try {
                // Pre-procesar: '+09:00' -> '+0900', '.651Z' -> '.651+0000'
                var clean = expiresAt
                
                // Si termina en Z, reemplazarla por +0000
                if (clean.endsWith("Z")) {
                    clean = clean.dropLast(1) + "+0000"
                } else {
                    // Si tiene +HH:MM, quitar los dos puntos para que sea +HHMM
                    val offsetIdx = clean.lastIndexOf('+')
                    // Example: "2030-05-01T12:00:00+09:00" has '+' at index 19 and ':' at 22, so
                    // it becomes "2030-05-01T12:00:00+0900", which the Z pattern accepts.
                    if (offsetIdx != -1 && clean.length > offsetIdx + 3 && clean[offsetIdx+3] == ':') {
                        clean = clean.substring(0, offsetIdx+3) + clean.substring(offsetIdx+4)
                    }
                }

                val format = if (clean.contains(".")) {
                    "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
                } else {
                    "yyyy-MM-dd'T'HH:mm:ssZ"
                }
                
                val sdf = java.text.SimpleDateFormat(format, java.util.Locale.US)
                val date = sdf.parse(clean)
                if (date != null) {
                    expiryTimeMs = date.time
                } else {
                    // A null parse result saves now + 10 minutes.
                    expiryTimeMs = System.currentTimeMillis() + (10 * 60 * 1000)
                }
            } catch (e: Exception) {
                // Fallback: si el parse falla por cualquier razón
                val rem = _trialTimeRemaining.value
                // When parsing throws, the displayed remaining seconds are used if positive,
                // otherwise 900 s (15 minutes).
                val seconds = if (rem > 0) rem else (15 * 60)
                expiryTimeMs = System.currentTimeMillis() + (seconds * 1000)
            }
            
            userPrefs.setTrialExpiry(expiryTimeMs)
            startTrialCountdown(expiresAt)
        }
    }

    /**
     * Example: called with now + 10 800 000 ms, it saves that value and starts a 10 800-second
     * decrementing countdown.
     */
    private fun saveManualExpiry(expiryTimeMs: Long) {
        viewModelScope.launch {
            userPrefs.setTrialExpiry(expiryTimeMs)
            startManualCountdown((expiryTimeMs - System.currentTimeMillis()) / 1000)
        }
    }

    /**
     * Replaces any running trial timer with one that recomputes the remaining seconds from the
     * clock every second, off the main thread. Flow updates are posted to Main. When time runs
     * out, it clears the saved expiry, stops the VPN and shows the expired modal.
     */
    internal fun startTrialCountdown(expiresAt: String) {
        trialTimerJob?.cancel()
        trialTimerJob = viewModelScope.launch(Dispatchers.IO) {
            var expiresAtMillis = 0L
            
            try {
                // Parsear ISO básico de expires_at
                val format = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
                format.timeZone = java.util.TimeZone.getTimeZone("UTC")
                // Example: "2030-05-01T12:00:00.000Z" becomes "2030-05-01T12:00:00+0000", and only
                // the part before '+' is parsed. Any '+' offset is dropped, and the wall time is
                // read as UTC. Text after the seconds, such as ".651", is left unread by
                // DateFormat.parse.
                val cleanDate = expiresAt.replace(".000Z", "+0000").replace("Z", "")
                
                val date = if (cleanDate.contains("+")) {
                    val datePart = cleanDate.substring(0, cleanDate.indexOf("+"))
                    format.parse(datePart)
                } else {
                    format.parse(cleanDate)
                }
                
                // A null parse result or a thrown error gives a 1-hour expiry: 3 600 000 ms.
                expiresAtMillis = date?.time ?: (System.currentTimeMillis() + 3600000) // Fallback 1 hora
            } catch (e: Exception) {
                // Fallback si el parseo falla
                expiresAtMillis = System.currentTimeMillis() + (3600 * 1000)
            }

            while (this.isActive) {
                val now = System.currentTimeMillis()
                // Integer division truncates, so a 1 500 ms gap shows 1 s, and any gap under 1 000
                // ms counts as expired.
                val diff = (expiresAtMillis - now) / 1000
                
                if (diff <= 0) {
                    // TIEMPO AGOTADO
                    launch(Dispatchers.Main) {
                        // SETEAR ESTADO ANTES DE STOP
                        _trialTimeRemaining.value = 0L
                        _isTrialExpired.value = true
                        _isTrialAvailable.value = false
                        userPrefs.setTrialExpiry(0L)
                        stopVpnService()
                        _showTrialExpiredModal.value = true
                    }
                    // Ends the timer body. The Main child launched above is still its child, so it
                    // runs before the job completes.
                    return@launch
                } else {
                    launch(Dispatchers.Main) {
                        _trialTimeRemaining.value = diff
                    }
                }
                
                delay(1000)
            }
        }
    }

    /**
     * Counts down by decrementing once per delay instead of reading the clock. A zero or negative
     * seconds value skips the loop and expires the trial at once, with the same steps as the
     * clock-based timer.
     */
    private fun startManualCountdown(seconds: Long) {
        trialTimerJob?.cancel()
        trialTimerJob = viewModelScope.launch(Dispatchers.IO) {
            var remaining = seconds
            while (remaining > 0) {
                // Written straight from the IO dispatcher; MutableStateFlow accepts updates from
                // any thread.
                _trialTimeRemaining.value = remaining
                delay(1000)
                remaining--
            }
            if (remaining <= 0) {
                launch(Dispatchers.Main) {
                    // SETEAR ESTADO ANTES DE STOP
                    _trialTimeRemaining.value = 0L
                    _isTrialExpired.value = true
                    _isTrialAvailable.value = false
                    userPrefs.setTrialExpiry(0L)
                    stopVpnService()
                    _showTrialExpiredModal.value = true
                }
            }
        }
    }

    /**
     * Shows the paid plan's remaining time, using the same offset-dropping UTC parse as the trial
     * timer. Reaching zero only publishes 0 and stops the loop; it does not disconnect. Unreadable
     * dates fall back to 28 days: 28 * 24 * 60 * 60 * 1000 = 2 419 200 000 ms.
     */
    private fun startActivePlanCountdown(expiresAt: String) {
        activePlanTimerJob?.cancel()
        activePlanTimerJob = viewModelScope.launch(Dispatchers.IO) {
            var expiresAtMillis = 0L
            try {
                val format = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
                format.timeZone = java.util.TimeZone.getTimeZone("UTC")
                val cleanDate = expiresAt.replace(".000Z", "+0000").replace("Z", "")
                
                val date = if (cleanDate.contains("+")) {
                    val datePart = cleanDate.substring(0, cleanDate.indexOf("+"))
                    format.parse(datePart)
                } else {
                    format.parse(cleanDate)
                }
                
                expiresAtMillis = date?.time ?: (System.currentTimeMillis() + 28L * 24 * 60 * 60 * 1000) // Fallback 28 días
            } catch (e: Exception) {
                expiresAtMillis = System.currentTimeMillis() + 28L * 24 * 60 * 60 * 1000
            }

            while (this.isActive) {
                val now = System.currentTimeMillis()
                val diff = (expiresAtMillis - now) / 1000
                
                launch(Dispatchers.Main) {
                    _activePlanTimeRemaining.value = if (diff > 0) diff else 0L
                }
                
                // The zero value was posted just above, so the UI ends at 0 before the loop stops.
                if (diff <= 0) break // Detenerse cuando termine
                delay(1000)
            }
        }
    }

    fun dismissTrialExpiredModal() {
        _showTrialExpiredModal.value = false
    }

    /**
     * Reads the version endpoint once, using the "vpn.version.url" system property if it is set.
     * Only a 200 response is read. A missing "latestVersion" key throws and is caught. Versions
     * are compared by string inequality, not by order, so any value other than "2.0.0" is
     * reported.
     */
    private fun checkForUpdates() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val url = java.net.URL(System.getProperty("vpn.version.url") ?: "https://api.streamguard.example/api/version/check")
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                conn.requestMethod = "GET"
                conn.connect()
                if (conn.responseCode == 200) {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(body)
                    val latest = json.getString("latestVersion")
                    val current = "2.0.0"
                    if (latest != current) {
                        _updateAvailable.value = latest
                    }
                }
                conn.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun loadServers() {
        viewModelScope.launch {
            loadServersInternal()
        }
    }

    /**
     * Same fetch as in init: an empty result keeps the current plans, and errors are only logged.
     */
    fun reloadPlans() {
        viewModelScope.launch {
            try {
                val plansFromServer = com.quaderia.androidtvvpn.data.ServerRepository.getPlans()
                if (plansFromServer.isNotEmpty()) {
                    _plans.value = plansFromServer
                }
            } catch (e: Exception) {
                android.util.Log.e("MainViewModel", "reloadPlans error: ${e.message}")
            }
        }
    }

    /**
     * Restores the last chosen server. It tries SharedPreferences first, then DataStore, then the
     * "server_id.txt" file, which are the three stores selectServer writes. Auto-selection runs
     * only when no server is selected yet.
     */
    private suspend fun loadServersInternal() {
        _isLoading.value = true
        try {
            // Obtener el guardado síncrono de SharedPreferences
            val prefs = getApplication<Application>()
                .getSharedPreferences("vpn_prefs", Application.MODE_PRIVATE)
            var rememberedId = prefs.getString("selected_server_id", null)
            
            // Fallback a DataStore e internal file si es nulo
            if (rememberedId == null) rememberedId = userPrefs.selectedServerId.first()
            if (rememberedId == null) {
                try {
                    val file = getApplication<Application>().getFileStreamPath("server_id.txt")
                    if (file.exists()) {
                        val fallbackId = file.readText().trim()
                        if (fallbackId.isNotEmpty()) rememberedId = fallbackId
                    }
                } catch (e: Exception) {}
            }

            // Carga principal de servidores
            val serversFromServer = com.quaderia.androidtvvpn.data.ServerRepository.getServers()
            // An empty fetch keeps the current list and skips auto-selection, but pinging below
            // still runs with the empty list.
            if (serversFromServer.isNotEmpty()) {
                _servers.value = serversFromServer
            }
            
            // Algoritmo de selección automática al abrir la app silencioso
            if (serversFromServer.isNotEmpty() && _selectedServer.value == null) {
                var selected = if (rememberedId != null) {
                    serversFromServer.find { it.id == rememberedId }
                } else {
                    null
                }
                // A remembered server that is inactive or full is dropped. Example: remembered "a"
                // is full, so the first active, non-full server is chosen, or failing that the
                // first server in the list.
                if (selected != null && (!selected.isActive || selected.isFull)) {
                    selected = null
                }
                if (selected == null) {
                    selected = serversFromServer.find { it.isActive && !it.isFull }
                        ?: serversFromServer.firstOrNull()
                }
                selected?.let { _selectedServer.value = it }
            }
            
            // Iniciar ping en segundo plano
            viewModelScope.launch(Dispatchers.IO) {
                // Pings use the freshly fetched list and this IO coroutine's scope, so they do not
                // wait on the servers flow.
                loadServerPings(this, serversFromServer) // No confiamos en servers.value instantáneo
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * When DISCONNECTED or ERROR, a user with neither a running trial nor premium first tries to
     * activate the trial if one is offered; otherwise onTrialExpired runs. Users with a trial or
     * premium start the VPN. Any other status means a disconnect.
     */
    fun connectToggle(onTrialExpired: () -> Unit = {}) {
        val currentStatus = vpnStatus.value
        val hasTrial = (_trialTimeRemaining.value > 0)
        val isPremium = _isPremium.value
        
        if (currentStatus == VpnStatus.DISCONNECTED || currentStatus == VpnStatus.ERROR) {
            if (!hasTrial && !isPremium) {
                if (_isTrialAvailable.value) {
                    activateTrial() // Intentar activar trial si no tiene
                } else {
                    onTrialExpired()
                }
            } else {
                startVpnServiceWithPermission()
            }
        } else {
            stopVpnService()
        }
    }

    private fun startVpnServiceWithPermission() {
        // prepare returns an Intent when the user must still consent and null when consent is
        // already given, so only the null case starts the service directly.
        val intent = android.net.VpnService.prepare(getApplication())
        if (intent != null) {
            _vpnPermissionRequest.value = intent
        } else {
            startVpnService()
        }
    }

    /**
     * Only clears the pending request so the UI does not launch it again; it does not start the
     * VPN.
     */
    fun vpnPermissionRequestCompleted() {
        _vpnPermissionRequest.value = null
    }

    /**
     * The disconnect is sent as an intent with ACTION_DISCONNECT, so it reaches the running
     * MyVpnService instance.
     */
    internal fun stopVpnService() {
        val context = getApplication<Application>()
        val intent = Intent(context, MyVpnService::class.java).apply {
            action = MyVpnService.ACTION_DISCONNECT
        }
        context.startService(intent)
    }

    /**
     * Reads the split-tunnel package set before building the intent, so the service gets the
     * current selection. The server id extra is null when no server is selected.
     */
    fun startVpnService() {
        val context = getApplication<Application>()
        viewModelScope.launch {
            val selectedPkgs = userPrefs.splitTunnelApps.first().toTypedArray()
            val intent = Intent(context, MyVpnService::class.java).apply {
                action = MyVpnService.ACTION_CONNECT
                putExtra(MyVpnService.EXTRA_SERVER_ID, _selectedServer.value?.id)
                putExtra("EXTRA_SPLIT_TUNNEL_APPS", selectedPkgs)
            }
            context.startForegroundService(intent)
        }
    }

    /**
     * Connection status is read before the selection changes, so a live tunnel is rebuilt on the
     * new server. The id is written to all three stores that loadServersInternal reads back.
     */
    fun selectServer(server: VpnServer) {
        val isConnected = vpnStatus.value == VpnStatus.CONNECTED
        _selectedServer.value = server
        
        // Persistir la selección inmediatamente en SharedPreferences (síncrono) 
        val prefs = getApplication<Application>()
            .getSharedPreferences("vpn_prefs", Application.MODE_PRIVATE)
        // commit writes synchronously, so the id is stored before this method returns.
        prefs.edit().putString("selected_server_id", server.id).commit()
        
        // También guardar asíncronamente en DataStore de Android como respaldo
        viewModelScope.launch {
            userPrefs.setSelectedServerId(server.id)
            try {
                val file = getApplication<Application>().getFileStreamPath("server_id.txt")
                file.writeText(server.id)
            } catch (e: Exception) {}
        }
        
        // Si está conectado, reconectar automáticamente para aplicar cambios
        if (isConnected) {
            // Cerramos primero y reconectamos tras una breve espera
            viewModelScope.launch {
                stopVpnService()
                // Waits 800 ms between the disconnect and connect intents so the service can
                // process the disconnect first.
                delay(800)
                startVpnService()
            }
        }
    }

    /**
     * Runs the imported loadInstalledApps helper on the IO dispatcher with the given context.
     */
    fun loadInstalledApps(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            loadInstalledAppsInto(context)
        }
    }

    /**
     * Matches by package name and flips isSelected on the passed app, then saves the whole updated
     * list through applySplitTunnelSelection. A package not in the list is ignored.
     */
    fun toggleAppSelection(app: AppInfo) {
        val currentList = _installedApps.value.toMutableList()
        val index = currentList.indexOfFirst { it.packageName == app.packageName }
        if (index != -1) {
            currentList[index] = app.copy(isSelected = !app.isSelected)
            _installedApps.value = currentList
            
            viewModelScope.launch {
                applySplitTunnelSelection(this@MainViewModel, currentList)
            }
        }
    }

    /**
     * The autoConnect and killSwitch flows come from userPrefs, so these writes show up there once
     * saved.
     */
    fun toggleAutoConnect(enabled: Boolean) {
        viewModelScope.launch {
            userPrefs.setAutoConnect(enabled)
        }
    }

    fun toggleKillSwitch(enabled: Boolean) {
        viewModelScope.launch {
            userPrefs.setKillSwitch(enabled)
        }
    }
}
