/*
 * Holds the trial settings read from the trial config endpoint; duration_value is counted in
 * whatever unit duration_unit names.
 */
package com.quaderia.androidtvvpn.data.network

data class TrialConfigResponse(
    val enabled: Boolean,
    val duration_value: Int,
    val duration_unit: String,
    val button_text: String = "",
    val expired_title: String = "Se terminó tu prueba gratis",
    val expired_message: String = "Para seguir usando NeoVPN, recargá un plan",
    val expired_cta_text: String = "Recargar el plan"
)
