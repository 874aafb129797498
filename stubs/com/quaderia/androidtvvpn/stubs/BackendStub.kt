/*
 * Every request runs through handle, which collapses repeated slashes in the raw target, reads a
 * POST body as a JSON object (an empty one when blank), picks a status and reply by path, and
 * writes the reply as Gson JSON. Any device id mentioned is given a record on first use through
 * device(), so an unknown id never fails. Authorize returns 403 for a suspended device, for one
 * with neither a running plan nor a running trial, or when the chosen server is full and the
 * device is not already on it; otherwise it binds the device to that server. reset clears devices,
 * intents, reports and the test settings, but keeps the server keys and the address counter, so
 * addresses keep rising across tests.
 */
package com.quaderia.androidtvvpn.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.wireguard.crypto.KeyPair
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger

/**
 * Stand-in for the app's own backend API, which cannot be had here: a small HTTP server (JDK
 * HttpServer + Gson) on loopback serving every VpnApiService endpoint, /api/config/public and the
 * version check, with devices, trials, plans, payment intents and reports kept in memory.
 * Servers, plans, the trial config, the support address and the latest version come from
 * stubs/data/backend.json. Billing is a stand-in too: an intent stays unpaid until a test's own
 * call to [markPaid]; a report is reviewed only by [markReportReviewed], a device suspended only
 * by [suspend].
 */
object BackendStub {
    class Device(val id: String) {
        var trialStart: Instant? = null
        var trialEnd: Instant? = null
        var planName: String? = null
        var planEnd: Instant? = null
        var suspended = false
        var serverId: String? = null
        var lastSeen: Instant? = null
        var disconnects = 0
        var reviewedPending = false
        val address = "10.66.0.${nextAddress.incrementAndGet()}/32"
        val keys = KeyPair()
    }

    class Intent(val id: String, val planId: Int, val currency: String, val hwid: String, var status: String, val payload: Map<String, String>)

    private const val DNS = "1.1.1.1, 8.8.8.8"
    private val gson = Gson()
    private val data: JsonObject = JsonParser.parseString(File("stubs/data/backend.json").readText()).asJsonObject
    private val nextAddress = AtomicInteger(1)
    private val serverKeys = ConcurrentHashMap<String, KeyPair>()
    private var server: HttpServer? = null

    val devices = ConcurrentHashMap<String, Device>()
    val intents = ConcurrentHashMap<String, Intent>()
    val reports = CopyOnWriteArrayList<Map<String, Any?>>()
    /** A test may shorten the trial; the trial itself is never skipped. */
    var trialDuration: Duration? = null
    var latestVersion: String = data["latest_version"].asString
    var dns = DNS
    /** A test may hold each authorize reply until it releases this gate. */
    @Volatile var authorizeGate: Semaphore? = null

    val port: Int get() = URI(System.getProperty("vpn.api.url", "http://127.0.0.1:18431/")).port

    @Synchronized
    fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> try { handle(exchange) } catch (e: Throwable) { e.printStackTrace(); throw e } finally { exchange.close() } }
            start()
        }
    }

    fun reset() {
        devices.clear(); intents.clear(); reports.clear()
        trialDuration = null
        latestVersion = data["latest_version"].asString
        dns = DNS
        authorizeGate = null
    }

    /** The backend goes down until the next [start]. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    fun device(id: String): Device = devices.getOrPut(id) { Device(id) }

    fun markPaid(intentId: String) {
        val intent = intents.getValue(intentId)
        val plan = plan(intent.planId)!!
        intent.status = "paid"
        device(intent.hwid).apply {
            planName = plan["name"].asString
            planEnd = Instant.now().plus(planLength(plan))
        }
    }

    fun suspend(deviceId: String) { device(deviceId).suspended = true }

    fun markReportReviewed(deviceId: String) { device(deviceId).reviewedPending = true }

    private fun handle(exchange: HttpExchange) {
        // the raw target: "//api/x" would otherwise parse as a host "api"
        val target = exchange.requestURI.toString()
        val path = target.substringBefore("?").replace(Regex("/+"), "/")
        val query = target.substringAfter("?", "").split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        val body = if (exchange.requestMethod == "POST") JsonParser.parseString(exchange.requestBody.reader().readText().ifBlank { "{}" }).asJsonObject else JsonObject()
        val (code, reply) = when {
            path == "/api/servers" -> 200 to servers().map { serverJson(it) }
            path == "/api/plans" -> 200 to data["plans"]
            path == "/api/trial/config" -> 200 to trialConfig()
            path == "/api/config/public" -> 200 to mapOf("support_email" to data["support_email"].asString)
            path == "/api/version/check" -> 200 to mapOf("latestVersion" to latestVersion)
            path == "/api/trial/start" -> 200 to startTrial(device(body["device_id"].asString))
            path == "/api/vpn/activate-trial" -> startTrial(device(body["hwid"].asString)).let { (if (it["ok"] == true) 200 else 409) to it }
            path == "/api/trial/status" -> 200 to trialStatus(device(query.getValue("device_id")))
            path == "/api/vpn/authorize" -> authorize(device(body["hwid"].asString), body["preferred_server_id"]?.takeIf { !it.isJsonNull }?.asString)
            path == "/api/vpn/heartbeat" -> 200 to device(body["device_id"].asString).apply { lastSeen = Instant.now() }.let { emptyMap<String, Any>() }
            path == "/api/vpn/disconnect" -> 200 to device(body["device_id"].asString).apply { serverId = null; disconnects++ }.let { emptyMap<String, Any>() }
            path == "/api/payment-intents" && exchange.requestMethod == "POST" -> createIntent(body, exchange)
            path.startsWith("/api/payment-intents/") -> intents[path.substringAfterLast("/")]?.let { 200 to intentJson(it) } ?: (404 to mapOf("error" to "not_found"))
            path == "/api/reports" -> 201 to emptyMap<String, Any>().also { reports += gson.fromJson(body, Map::class.java) as Map<String, Any?> }
            path == "/api/reports/notification" -> 200 to mapOf("reviewed" to device(query.getValue("device_id")).run { reviewedPending.also { reviewedPending = false } })
            else -> 404 to mapOf("error" to "not_found")
        }
        val bytes = gson.toJson(reply).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun servers(): List<JsonObject> = data["servers"].asJsonArray.map { it.asJsonObject }

    private fun connections(serverId: String) = devices.values.count { it.serverId == serverId }

    private fun isFull(server: JsonObject) = connections(server["id"].asString) >= server["maxConnections"].asInt

    private fun serverJson(server: JsonObject) = server.deepCopy().apply {
        addProperty("currentConnections", connections(server["id"].asString))
        addProperty("isFull", isFull(server))
    }

    private fun plan(id: Int) = data["plans"].asJsonArray.map { it.asJsonObject }.find { it["id"].asInt == id }

    private fun planLength(plan: JsonObject) =
        Duration.ofDays(plan["duration_days"]?.asLong ?: 0).plusHours(plan["duration_hours"]?.asLong ?: 0)

    private fun configuredTrial(): Duration {
        val config = data["trial_config"].asJsonObject
        val value = config["duration_value"].asLong
        return when (config["duration_unit"].asString) {
            "days" -> Duration.ofDays(value)
            "minutes" -> Duration.ofMinutes(value)
            else -> Duration.ofHours(value)
        }
    }

    private fun trialConfig() = data["trial_config"].asJsonObject.deepCopy().apply {
        trialDuration?.let { addProperty("duration_value", it.seconds); addProperty("duration_unit", "seconds") }
    }

    private fun iso(instant: Instant) = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(instant)

    private fun startTrial(device: Device): Map<String, Any?> {
        if (device.trialStart != null) {
            return mapOf("ok" to false, "code" to "trial_already_used", "status" to trialStatus(device)["status"])
        }
        device.trialStart = Instant.now()
        device.trialEnd = device.trialStart!!.plus(trialDuration ?: configuredTrial())
        return mapOf("ok" to true, "status" to "active") + trialStatus(device)
    }

    private fun trialStatus(device: Device): Map<String, Any?> {
        val end = device.trialEnd ?: return mapOf("status" to "none")
        val remaining = Duration.between(Instant.now(), end).seconds
        return mapOf("status" to if (remaining > 0) "active" else "expired", "expires_at" to iso(end), "remaining_seconds" to maxOf(remaining, 0))
    }

    private fun authorize(device: Device, preferredServerId: String?): Pair<Int, Map<String, Any?>> {
        authorizeGate?.acquire()
        val now = Instant.now()
        val paid = device.planEnd?.isAfter(now) == true
        val trialRunning = device.trialEnd?.isAfter(now) == true
        val base = mapOf(
            "plan" to if (paid) "premium" else if (device.trialStart != null) "trial" else "none",
            "planName" to if (paid) device.planName else null,
            "trialAvailable" to (device.trialStart == null),
            "trialStartedAt" to device.trialStart?.let { iso(it) },
            "planExpiresAt" to (if (paid) device.planEnd else device.trialEnd)?.let { iso(it) }
        )
        when {
            device.suspended -> return 403 to base + mapOf("status" to "suspended", "error" to "Cuenta suspendida")
            !paid && !trialRunning -> return 403 to base + mapOf(
                "status" to if (device.trialStart == null) "trial_available" else "expired",
                "error" to "Sin plan activo"
            )
        }
        val server = servers().filter { it["active"].asBoolean }.let { active ->
            active.find { it["id"].asString == preferredServerId } ?: active.find { !isFull(it) } ?: active.first()
        }
        val serverId = server["id"].asString
        if (device.serverId != serverId && isFull(server)) {
            return 403 to base + mapOf("status" to "capacity_full", "error" to "Servidor lleno")
        }
        device.serverId = serverId
        val serverKey = serverKeys.getOrPut(serverId) { KeyPair() }
        return 200 to base + mapOf(
            "status" to "authorized",
            "vpnConfig" to mapOf(
                "clientAddress" to device.address,
                "clientPrivateKey" to device.keys.privateKey.toBase64(),
                "serverPublicKey" to serverKey.publicKey.toBase64(),
                "serverEndpoint" to "${server["ip"].asString}:${server["port"].asInt}",
                "dns" to dns,
                "mtu" to 1420,
                "persistentKeepalive" to 25
            )
        )
    }

    private fun createIntent(body: JsonObject, exchange: HttpExchange): Pair<Int, Any> {
        val plan = plan(body["planId"].asInt) ?: return 404 to mapOf("error" to "plan_not_found")
        val currency = body["currency"].asString
        val price = plan["price_${currency.lowercase()}"]?.asDouble ?: return 400 to mapOf("error" to "currency_not_offered")
        val id = "pi_${intents.size + 1}"
        val link = "http://${exchange.requestHeaders.getFirst("Host")}/pay/$id"
        val payload = mutableMapOf("amount_display" to "$price $currency", "order_id" to id)
        if (currency == "USD") payload["approval_url"] = link else payload["pay_url"] = link
        val intent = Intent(id, plan["id"].asInt, currency, body["uuid"].asString, "pending", payload)
        intents[id] = intent
        return 200 to intentJson(intent)
    }

    private fun intentJson(intent: Intent) = mapOf("intent_id" to intent.id, "status" to intent.status, "payload" to intent.payload)
}
