/*
 * Collects apps that have a phone or TV launcher activity, marks those already in the stored
 * split-tunnel set, and publishes them into _installedApps sorted by label.
 */
package com.quaderia.androidtvvpn.ui

import android.content.Context
import android.content.Intent
import com.quaderia.androidtvvpn.data.AppInfo
import kotlinx.coroutines.flow.first

internal suspend fun MainViewModel.loadInstalledApps(context: Context) {
    val pm = context.packageManager
    val launcher = Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER)
    val leanback = Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
    // An app with both kinds of launcher activity appears in both lists; distinctBy keeps the
    // first, so the phone-launcher activity's label and icon win.
    val resolved = pm.queryIntentActivities(launcher, 0) +
        pm.queryIntentActivities(leanback, 0)
    // Reads a single snapshot, so isSelected stays fixed until this runs again.
    val splitTunnelApps = userPrefs.splitTunnelApps.first()
    _installedApps.value = resolved
        .distinctBy { it.activityInfo.packageName }
        .map { r ->
            AppInfo(
                packageName = r.activityInfo.packageName,
                label = r.loadLabel(pm).toString(),
                icon = r.loadIcon(pm),
                isSelected = splitTunnelApps.contains(r.activityInfo.packageName),
            )
        }
        .sortedBy { it.label }
}
