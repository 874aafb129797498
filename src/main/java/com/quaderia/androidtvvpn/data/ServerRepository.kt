/*
 * Wraps the VPN backend's HTTP API in one singleton. It covers server lists, authorization,
 * trials, plans, payment intents, presence pings, reports and public config. Every suspend call
 * switches to Dispatchers.IO and catches exceptions, so callers get null, false or an empty list
 * instead of a throw. All Retrofit calls share one OkHttp client and one lazily built service.
 * getServers alone keeps state between calls, in cachedServers. getSystemConfig bypasses Retrofit
 * and reads the same base URL through HttpURLConnection.
 */
package com.quaderia.androidtvvpn.data

import com.quaderia.androidtvvpn.data.network.DeviceIdRequest
import com.quaderia.androidtvvpn.data.network.PaymentIntentRequest
import com.quaderia.androidtvvpn.data.network.PlanResponse
import com.quaderia.androidtvvpn.data.network.TrialConfigResponse
import com.quaderia.androidtvvpn.data.network.TrialStartRequest
import com.quaderia.androidtvvpn.data.network.TrialStartResponse
import com.quaderia.androidtvvpn.data.network.TrialStatusResponse
import com.quaderia.androidtvvpn.data.network.VpnApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ServerRepository {
    private val BASE_URL = System.getProperty("vpn.api.url") ?: "https://api.vpn-service.example/"

    /**
     * Each of connect, read and write is capped at 10 s separately, so a slow call can still take
     * longer overall. Internal visibility lets other code in the module reuse this client.
     */
    internal val okHttpClient = okhttp3.OkHttpClient.Builder()
        .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
        .writeTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * The Retrofit proxy is built on the first call that touches api. The default lazy is
     * synchronized, so concurrent first calls still build it once.
     */
    private val api by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(VpnApiService::class.java)
    }

    // Cached last successful server list — used as offline fallback
    internal var cachedServers: List<VpnServer> = emptyList()

    /**
     * Makes at most three attempts. If every attempt throws, it waits 1000 ms after the first and
     * 2000 ms after the second, with no wait after the third. An empty but successful reply
     * neither caches, sets lastException nor waits; the loop simply moves to the next attempt.
     */
    suspend fun getServers(): List<VpnServer> = withContext(Dispatchers.IO) {
        var lastException: Exception? = null
        // Retry up to 3 times with a small back-off (1s, 2s)
        repeat(3) { attempt ->
            try {
                android.util.Log.d("ServerRepository", "Fetching servers attempt ${attempt + 1}")
                val result = api.getServers()
                if (result.isNotEmpty()) {
                    cachedServers = result   // cache for fallback
                    // Returning with the withContext label leaves both the repeat lambda and the
                    // whole block, ending the retries.
                    return@withContext result
                }
            } catch (e: Exception) {
                lastException = e
                android.util.Log.e("ServerRepository", "Attempt ${attempt + 1} failed: ${e.message}")
                // The guard skips a useless wait after the final attempt.
                if (attempt < 2) kotlinx.coroutines.delay((attempt + 1) * 1000L)
            }
        }
        // All retries failed — return cached servers if we have any
        if (cachedServers.isNotEmpty()) {
            android.util.Log.w("ServerRepository", "Using cached servers after retry failure")
            return@withContext cachedServers
        }
        android.util.Log.e("ServerRepository", "No servers available: ${lastException?.message}")
        emptyList()
    }

    suspend fun authorize(email: String, hwid: String, preferredServerId: String? = null): AuthorizeResponse? = withContext(Dispatchers.IO) {
        // HttpException must be caught before the general Exception clause, or the 403 handling
        // below would never run. Other HTTP codes and network failures both yield null.
        try {
            api.authorize(AuthorizeRequest(email, hwid, preferredServerId))
        } catch (e: retrofit2.HttpException) {
            if (e.code() == 403) {
                // A 403 carries an AuthorizeResponse in its error body
                try {
                    // An error body can be read only once.
                    val errorBody = e.response()?.errorBody()?.string()
                    if (errorBody != null) {
                        com.google.gson.Gson().fromJson(errorBody, AuthorizeResponse::class.java)
                    } else null
                } catch (parseEx: Exception) {
                    // A 403 whose body is missing or not valid JSON yields null, the same result
                    // as a network failure.
                    null
                }
            } else null
        } catch (e: Exception) {
            android.util.Log.e("ServerRepository", "Auth Error: ${e.message}")
            null
        }
    }

    suspend fun activateTrial(email: String, hwid: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val response = api.activateTrial(AuthorizeRequest(email, hwid))
            // Only the HTTP status counts; the response body is ignored. A non-2xx status comes
            // back as false without throwing, because the call returns a Response wrapper.
            response.isSuccessful
        } catch (e: Exception) {
            android.util.Log.e("ServerRepository", "Trial Activation Error: ${e.message}")
            false
        }
    }

    suspend fun getPlans(): List<PlanResponse> = withContext(Dispatchers.IO) {
        try {
            api.getPlans()
        } catch (e: Exception) {
            android.util.Log.e("ServerRepository", "Error fetching plans: ${e.message}")
            // A failure is indistinguishable from the server offering no plans.
            emptyList()
        }
    }

    suspend fun getTrialConfig(): TrialConfigResponse? = withContext(Dispatchers.IO) {
        try {
            // This and the trial calls below return null on any failure without logging, so
            // callers cannot tell a network error from a bad reply.
            api.getTrialConfig()
        } catch (e: Exception) {
            null
        }
    }

    suspend fun getTrialStatus(deviceId: String): TrialStatusResponse? = withContext(Dispatchers.IO) {
        try {
            api.getTrialStatus(deviceId)
        } catch (e: Exception) {
            null
        }
    }

    suspend fun startTrial(deviceId: String, email: String? = null): TrialStartResponse? = withContext(Dispatchers.IO) {
        try {
            api.startTrial(TrialStartRequest(deviceId, email))
        } catch (e: Exception) {
            null
        }
    }

    suspend fun checkTrialAvailable(email: String, hwid: String): Boolean = withContext(Dispatchers.IO) {
        try {
            api.authorize(AuthorizeRequest(email, hwid))
            // The response is not evaluated; the trial is always reported as unavailable
            false
        } catch (e: Exception) {
            false
        }
    }

    suspend fun createPaymentIntent(planId: Int, currency: String, hwid: String): com.quaderia.androidtvvpn.data.network.PaymentIntentResponse? = withContext(Dispatchers.IO) {
        try {
            // Null here means no intent was created; details appear only in the log.
            api.createPaymentIntent(PaymentIntentRequest(planId, currency, hwid))
        } catch (e: Exception) {
            android.util.Log.e("ServerRepository", "Error creating intent: ${e.message}")
            null
        }
    }

    suspend fun checkPaymentStatus(intentId: String): com.quaderia.androidtvvpn.data.network.PaymentIntentResponse? = withContext(Dispatchers.IO) {
        try {
            // Meant for repeated polling with the intent id from createPaymentIntent. A failed
            // poll yields null rather than a status.
            api.checkIntentStatus(intentId)
        } catch (e: Exception) {
            null
        }
    }

    /** Saludo de vida a la API. Fallo silencioso — no interrumpe la VPN. */
    suspend fun heartbeat(deviceId: String) {
        // Errors are only logged, so a failing backend never cancels the caller's work.
        withContext(Dispatchers.IO) {
            try {
                api.heartbeat(DeviceIdRequest(deviceId, deviceId))
            } catch (e: Exception) {
                android.util.Log.w("ServerRepository", "Heartbeat error: ${e.message}")
            }
        }
    }

    /** Notifica al servidor que el cliente se desconectó. Fallo silencioso. */
    suspend fun notifyDisconnect(deviceId: String) {
        withContext(Dispatchers.IO) {
            try {
                api.disconnect(DeviceIdRequest(deviceId, deviceId))
            } catch (e: Exception) {
                android.util.Log.w("ServerRepository", "Disconnect notify error: ${e.message}")
            }
        }
    }

    /** Devuelve una dirección fija tras una espera simulada. */
    suspend fun getPublicIp(): String {
        kotlinx.coroutines.delay(1000) // Simulate network
        return "203.0.113.45"
    }

    /** Fetches public behavioral config from the Network API (no-auth). */
    suspend fun getSystemConfig(): Map<String, Any>? = withContext(Dispatchers.IO) {
        try {
            // Resolves to the path api/config/public on BASE_URL.
            val urlStr = "${BASE_URL}api/config/public"
            val url = java.net.URL(urlStr)
            // This request goes through HttpURLConnection, so the OkHttp connection retry
            // configured above does not apply; its timeouts are set here to the same 10 s.
            val connection = url.openConnection() as java.net.HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.requestMethod = "GET"
            connection.connect()
            // Only 200 counts as success; any other 2xx status returns null too.
            if (connection.responseCode == 200) {
                // The use block closes the stream. The connection itself is disconnected only on
                // the non-200 path.
                val text = connection.inputStream.bufferedReader().use { it.readText() }
                val json = org.json.JSONObject(text)
                // Values keep their org.json types: nested objects stay JSONObject, arrays stay
                // JSONArray, and a JSON null becomes JSONObject.NULL rather than Kotlin null.
                json.keys().asSequence().associateWith { json.opt(it) } as Map<String, Any>
            } else {
                connection.disconnect()
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    /** Chequea si el servidor ya tiene una respuesta para este reporte. */
    suspend fun checkReportNotification(deviceId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // The reviewed flag alone decides the result, and any failure reads as "not reviewed
            // yet".
            api.checkReportNotification(deviceId).reviewed
        } catch (e: Exception) {
            false
        }
    }

    /** Envía un reporte al backend con screen, device_id, plan y app_version. */
    suspend fun sendReport(
        hwid: String?,
        page: String,
        planName: String?,
        appVersion: String,
        message: String? = null
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // hwid and planName may be null and are passed through unchanged. The result reflects
            // only the HTTP status.
            val response = api.sendReport(com.quaderia.androidtvvpn.data.network.ReportRequest(hwid, page, planName, appVersion, message))
            response.isSuccessful
        } catch (e: Exception) {
            android.util.Log.w("ServerRepository", "Report error: ${e.message}")
            false
        }
    }
}
