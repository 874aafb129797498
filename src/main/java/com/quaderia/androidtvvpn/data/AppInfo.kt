/*
 * Immutable value holding an app's package name, label, optional icon and selection flag, which
 * defaults to false.
 */
package com.quaderia.androidtvvpn.data

import android.graphics.drawable.Drawable

data class AppInfo(
    val packageName: String,
    val label: String,
    val icon: Drawable?,
    val isSelected: Boolean = false
)
