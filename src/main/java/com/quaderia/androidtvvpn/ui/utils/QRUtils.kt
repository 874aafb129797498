/*
 * Renders text as a QR code bitmap with ZXing. The encoder returns a size×size bit matrix, and
 * every set bit becomes a black pixel on white.
 */
package com.quaderia.androidtvvpn.ui.utils

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

object QRUtils {
    /** A square black-on-white QR code of [text], [size] pixels a side. */
    fun generateQRCode(text: String, size: Int): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        // Pixels are row-major, with x = i % size and y = i / size; for size 220, i = 221 reads
        // matrix[1, 1].
        val pixels = IntArray(size * size) { i -> if (matrix[i % size, i / size]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
}
