/*
 * Reads the hwid state only when invoked, so each tap copies the latest value, then stores it as
 * the clipboard's primary clip and shows a short toast.
 */
package com.quaderia.androidtvvpn.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

/**
 * Copies the device's user code (hwid) to the clipboard and shows a toast confirmation.
 */
class PaywallCopyUserCode(
    private val context: Context,
    private val hwidState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Código de usuario", readHwid(hwidState))
        // Setting the primary clip replaces whatever the clipboard held before.
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context, "Código copiado", Toast.LENGTH_SHORT).show()
    }
}
