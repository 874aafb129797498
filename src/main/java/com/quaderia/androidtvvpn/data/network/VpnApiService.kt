/*
 * Declares the Retrofit HTTP endpoints the app calls for VPN authorization, payment intents,
 * server lists, trial handling, plans and problem reports. Each method is a suspend function, so
 * it must run inside a coroutine. Retrofit generates the implementation. Methods returning
 * Response<Unit> expose only the status and headers, so callers must check for success themselves.
 * The other methods return parsed bodies directly and report an unsuccessful status by throwing.
 */
package com.quaderia.androidtvvpn.data.network

import com.quaderia.androidtvvpn.data.AuthorizeRequest
import com.quaderia.androidtvvpn.data.AuthorizeResponse
import com.quaderia.androidtvvpn.data.VpnServer
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface VpnApiService {

    @POST("/api/vpn/authorize")
    suspend fun authorize(
        @Body request: AuthorizeRequest
    ): AuthorizeResponse

    @POST("/api/payment-intents")
    suspend fun createPaymentIntent(
        @Body request: PaymentIntentRequest
    ): PaymentIntentResponse

    /**
     * The id fills the {id} path segment, and the call returns the same response type as creation.
     */
    @GET("/api/payment-intents/{id}")
    suspend fun checkIntentStatus(
        @Path("id") id: String
    ): PaymentIntentResponse

    @GET("/api/servers")
    suspend fun getServers(): List<VpnServer>

    @POST("/api/vpn/disconnect")
    suspend fun disconnect(
        @Body request: DeviceIdRequest
    ): Response<Unit>

    @POST("/api/vpn/heartbeat")
    suspend fun heartbeat(
        @Body request: DeviceIdRequest
    ): Response<Unit>

    @POST("/api/vpn/activate-trial")
    suspend fun activateTrial(
        @Body request: AuthorizeRequest
    ): Response<Unit>

    @GET("/api/trial/config")
    suspend fun getTrialConfig(): TrialConfigResponse

    /**
     * The device id goes in the query string because this GET request carries no body.
     */
    @GET("/api/trial/status")
    suspend fun getTrialStatus(
        @retrofit2.http.Query("device_id") deviceId: String
    ): TrialStatusResponse

    @GET("/api/plans")
    suspend fun getPlans(): List<PlanResponse>

    @GET("/api/reports/notification")
    suspend fun checkReportNotification(
        @retrofit2.http.Query("device_id") deviceId: String
    ): ReportNotificationResponse

    @POST("/api/reports")
    suspend fun sendReport(
        @Body request: ReportRequest
    ): Response<Unit>

    @POST("/api/trial/start")
    suspend fun startTrial(
        @Body request: TrialStartRequest
    ): TrialStartResponse
}
