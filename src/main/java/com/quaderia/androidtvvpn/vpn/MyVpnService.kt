/*
 * Runs a foreground VPN service that, on a connect intent, authorizes the device with a hub
 * through ServerRepository, builds a WireGuard configuration from the returned settings and asks
 * GoBackend to bring the tunnel up. Tunnel state callbacks drive the shared VpnStateHolder:
 * reaching UP starts a one-second duration and traffic counter and a 30-second heartbeat, and
 * going DOWN from CONNECTED stops them. A disconnect intent cancels a pending connect, clears
 * status, timers and foreground state at once, then in a coroutine saves session traffic to
 * UserPreferences, notifies the hub and brings the tunnel down. All background work runs on one IO
 * scope that onDestroy cancels.
 */
package com.quaderia.androidtvvpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.TrafficStats
import android.net.VpnService
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import com.quaderia.androidtvvpn.R
import com.quaderia.androidtvvpn.data.ServerRepository
import com.quaderia.androidtvvpn.data.UserPreferences
import com.quaderia.androidtvvpn.data.VpnStatus
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.InetEndpoint
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import java.net.InetAddress
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

class MyVpnService : VpnService() {

    private var tunnelHandle: Int = -1
    /**
     * With SupervisorJob, a failing child job does not cancel the scope or its sibling jobs.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var timerJob: Job? = null
    private var connectJob: Job? = null
    /**
     * Set only after a successful authorization, read by every heartbeat tick and by disconnect,
     * and cleared by disconnect, which also ends the heartbeat loop.
     */
    private var activeDeviceId: String? = null
    private var heartbeatJob: Job? = null
    /**
     * Package names taken from the connect intent; each connect replaces them, with null when the
     * extra is absent.
     */
    private var selectedApps: Array<String>? = null
    private var preferredServerId: String? = null

    /**
     * The same instance is passed to both the UP and the DOWN setState calls.
     */
    private val wgTunnel = object : Tunnel {
        override fun getName(): String = "neovpn"

        override fun onStateChange(newState: Tunnel.State) {
            Log.d("VPN", "WireGuard state: $newState")
            when (newState) {
                Tunnel.State.UP -> {
                    VpnStateHolder.state.value = VpnStatus.CONNECTED
                    startTimer()
                    startHeartbeat()
                }
                Tunnel.State.DOWN -> {
                    // Only a drop from CONNECTED is handled here, so a status of ERROR,
                    // CAPACITY_FULL, SUSPENDED or an already set DISCONNECTED is left unchanged.
                    if (VpnStateHolder.state.value == VpnStatus.CONNECTED) {
                        VpnStateHolder.state.value = VpnStatus.DISCONNECTED
                        stopTimer()
                        stopHeartbeat()
                    }
                }
                else -> {}
            }
        }
    }

    private var goBackend: GoBackend? = null

    override fun onCreate() {
        super.onCreate()
        // goBackend stays null until this runs, and later calls use ?. so they do nothing without
        // it.
        goBackend = GoBackend(this)
        createNotificationChannel()
    }

    /**
     * Runs from onCreate, before any startForeground call, so the channel named by CHANNEL_ID
     * exists when the notification is posted.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.notification_channel_description)
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }

    /**
     * setOngoing keeps the user from swiping the notification away while the VPN runs.
     */
    private fun getNotification(text: String): Notification = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_lock_lock)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(text)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setOngoing(true)
        .build()

    /**
     * A null intent or an unknown action does nothing; START_STICKY lets the system restart the
     * service after it is killed, which delivers a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                // This extra is read by a literal key, so callers must use exactly this string.
                selectedApps = intent?.getStringArrayExtra("EXTRA_SPLIT_TUNNEL_APPS")
                preferredServerId = intent?.getStringExtra(EXTRA_SERVER_ID)
                connect()
            }
            ACTION_DISCONNECT -> disconnect()
        }
        return START_STICKY
    }

    /**
     * The status and foreground notification are set synchronously; everything else runs in
     * connectJob so disconnect can cancel it.
     */
    private fun connect() {
        VpnStateHolder.state.value = VpnStatus.CONNECTING
        startForeground(
            NOTIFICATION_ID,
            getNotification(getString(R.string.notification_content_text))
        )

        connectJob = scope.launch {
            try {
                // 1. Generate or retrieve UUID
                val prefs = UserPreferences(this@MyVpnService)
                // first() reads the stored value once; a new UUID is made and saved only when none
                // exists, so later connects reuse the same identity.
                var uuid = prefs.vpnUuid.first()
                if (uuid == null) {
                    uuid = UUID.randomUUID().toString()
                    prefs.setVpnUuid(uuid)
                }
                // For example, a uuid of "1234" gives "1234@device-login.example".
                val email = "$uuid@device-login.example"
                val androidId = try {
                    Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                } catch (e: Exception) {
                    null
                }
                // Fallback if ANDROID_ID is unavailable or blank
                val deviceId = if (androidId.isNullOrBlank()) uuid else androidId

                // 2. Authorize device on the Hub
                val authResult = ServerRepository.authorize(email, deviceId, preferredServerId)
                // A disconnect during the authorization cancelled this connect: nothing more is set.
                ensureActive()
                // A null result, any status other than "authorized", or a missing vpnConfig all
                // count as failure.
                if (authResult == null || authResult.status != "authorized" ||
                    authResult.vpnConfig == null
                ) {
                    Log.e(
                        "VPN",
                        "Authorization failed: status=${authResult?.status} error=${authResult?.error}"
                    )
                    // For example, "capacity_full" becomes CAPACITY_FULL, while a null result or
                    // "authorized" without a config becomes ERROR.
                    VpnStateHolder.state.value = when (authResult?.status) {
                        "capacity_full" -> VpnStatus.CAPACITY_FULL
                        "suspended" -> VpnStatus.SUSPENDED
                        else -> VpnStatus.ERROR
                    }
                    stopForeground(true)
                    return@launch
                }

                val config = authResult.vpnConfig
                // Stored only after authorization so heartbeat and disconnect refer to an
                // authorized device.
                activeDeviceId = deviceId
                Log.d(
                    "VPN",
                    "Authorized! IP=${config.clientAddress} endpoint=${config.serverEndpoint}"
                )

                // 3. Build WireGuard Interface
                val ifaceBuilder = Interface.Builder()
                    .parsePrivateKey(config.clientPrivateKey)
                    .addAddress(InetNetwork.parse(config.clientAddress))
                    .setMtu(config.mtu)

                // Add DNS servers
                config.dns.split(",")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .forEach { dns ->
                        try {
                            ifaceBuilder.addDnsServer(InetAddress.getByName(dns))
                        } catch (e: Exception) {
                            // Ignore invalid DNS
                        }
                    }

                // Split tunneling behavior: exclude selected apps from the VPN tunnel
                selectedApps?.filter { it.isNotEmpty() }?.forEach { packageName ->
                    try {
                        ifaceBuilder.excludeApplication(packageName)
                    } catch (e: Exception) {
                        // Ignore invalid or uninstalled packages
                    }
                }

                val peerBuilder = Peer.Builder()
                    .parsePublicKey(config.serverPublicKey)
                    .setEndpoint(InetEndpoint.parse(config.serverEndpoint))
                    .addAllowedIp(InetNetwork.parse("0.0.0.0/0"))
                    .addAllowedIp(InetNetwork.parse("::/0"))
                    .setPersistentKeepalive(config.persistentKeepalive)

                // Key, address or endpoint parse failures throw here or above and end in the
                // generic catch, which sets ERROR.
                val wgConfig = Config.Builder()
                    .setInterface(ifaceBuilder.build())
                    .addPeer(peerBuilder.build())
                    .build()

                // 4. Bring the tunnel UP via WireGuard GoBackend
                goBackend?.apply {
                    // CONNECTED is not set here; it is set by wgTunnel's onStateChange when the
                    // state becomes UP.
                    setState(wgTunnel, Tunnel.State.UP, wgConfig)
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancellation by disconnect is not reported as ERROR.
                throw e
            } catch (e: Exception) {
                Log.e("VPN", "Connect error", e)
                VpnStateHolder.state.value = VpnStatus.ERROR
                stopForeground(true)
            }
        }
    }

    /**
     * Counts bytes for this app's UID since the tunnel came up; for example, startRx 5000 and a
     * later currentRx 12000 give rxBytes 7000.
     */
    private fun startTimer() {
        timerJob?.cancel()
        // Reset each time the tunnel comes up, while rx and tx keep their old values until the
        // first tick.
        VpnStateHolder.durationSeconds.value = 0L

        val startRx = TrafficStats.getUidRxBytes(android.os.Process.myUid())
        val startTx = TrafficStats.getUidTxBytes(android.os.Process.myUid())

        timerJob = scope.launch {
            while (isActive) {
                // The first tick comes one second after start, so durationSeconds counts whole
                // elapsed seconds.
                delay(1000)
                VpnStateHolder.durationSeconds.value += 1

                val currentRx = TrafficStats.getUidRxBytes(android.os.Process.myUid())
                val currentTx = TrafficStats.getUidTxBytes(android.os.Process.myUid())

                // If either reading is UNSUPPORTED, rxBytes keeps its previous value;
                // coerceAtLeast keeps a counter lower than the baseline from showing as negative.
                if (currentRx != TrafficStats.UNSUPPORTED.toLong() && startRx != TrafficStats.UNSUPPORTED.toLong()) {
                    VpnStateHolder.rxBytes.value = (currentRx - startRx).coerceAtLeast(0)
                }
                if (currentTx != TrafficStats.UNSUPPORTED.toLong() && startTx != TrafficStats.UNSUPPORTED.toLong()) {
                    VpnStateHolder.txBytes.value = (currentTx - startTx).coerceAtLeast(0)
                }
            }
        }
    }

    private fun stopTimer() {
        timerJob?.cancel()
        timerJob = null
    }

    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            while (isActive) {
                // The first heartbeat is sent 30 seconds after the tunnel comes up, not at once.
                delay(30_000L) // every 30 seconds
                // Once disconnect clears activeDeviceId, the loop ends at its next tick.
                val deviceId = activeDeviceId ?: break
                try {
                    ServerRepository.heartbeat(deviceId)
                } catch (e: Exception) {
                    // A failed heartbeat is only logged and the loop keeps running.
                    Log.w("VPN", "Heartbeat failed: ${e.message}")
                }
            }
        }
    }

    private fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    private fun disconnect() {
        // A connect still authorizing must not bring the tunnel up after this
        connectJob?.cancel()
        // Captured before activeDeviceId is cleared below
        val releasedDeviceId = activeDeviceId
        // Flush session traffic to persistent preferences before clearing the state holder
        scope.launch {
            // Values are read when this coroutine runs; for example, 7000 and 0 add 7000 received
            // bytes, and two zeros write nothing.
            val sessionRx = VpnStateHolder.rxBytes.value
            val sessionTx = VpnStateHolder.txBytes.value
            if (sessionRx > 0 || sessionTx > 0) {
                val prefs = UserPreferences(this@MyVpnService)
                prefs.addTraffic(sessionRx, sessionTx)
            }
            // Zeroed so the next session does not show this session's totals before its first
            // timer tick.
            VpnStateHolder.rxBytes.value = 0L
            VpnStateHolder.txBytes.value = 0L

            // Notify Hub server to release the device slot
            releasedDeviceId?.let { deviceId ->
                try {
                    // Called only for a device that had been authorized, after the traffic is
                    // saved.
                    ServerRepository.notifyDisconnect(deviceId)
                } catch (e: Exception) {
                    // Best-effort disconnect notification
                }
            }

            // Bring WireGuard tunnel DOWN
            try {
                goBackend?.apply {
                    // If the state is already DISCONNECTED, the resulting DOWN callback changes
                    // nothing.
                    setState(wgTunnel, Tunnel.State.DOWN, null)
                }
            } catch (e: Exception) {
                // Ignore failures while bringing the tunnel down
            }
        }
        // Set at once, without waiting for the saving, hub call and tunnel teardown in the
        // coroutine above.
        VpnStateHolder.state.value = VpnStatus.DISCONNECTED
        stopForeground(true)
        stopTimer()
        stopHeartbeat()
        // Cleared after being captured in releasedDeviceId, so the coroutine still has the id.
        activeDeviceId = null
    }

    override fun onDestroy() {
        // Cancels every job on scope, including timer, heartbeat, connect and any disconnect work
        // still running.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Matched against the intent action in onStartCommand.
         */
        const val ACTION_CONNECT = "com.quaderia.androidtvvpn.CONNECT"
        const val ACTION_DISCONNECT = "com.quaderia.androidtvvpn.DISCONNECT"
        const val EXTRA_SERVER_ID = "server_id"
        private const val CHANNEL_ID = "vpn_channel"
        /**
         * Used by startForeground; stopForeground(true) removes this notification.
         */
        private const val NOTIFICATION_ID = 101
    }
}
