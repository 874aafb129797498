/*
 * Keeps the VPN app's user settings, traffic totals and trial expiry in the context's Preferences
 * DataStore, one typed key per value. Each read property maps the store's data flow to a single
 * key, substituting false, 0 or an empty set when the key is absent, except the string ids, which
 * stay null. Each setter runs one edit transaction on one key, or on two for the traffic pair.
 * Collectors of any property see new values after any setter completes.
 */
package com.quaderia.androidtvvpn.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class UserPreferences(private val context: Context) {

    /**
     * The string names are the identities on disk, so renaming one makes previously saved values
     * unreachable.
     */
    companion object {
        val KEY_AUTO_CONNECT = booleanPreferencesKey("auto_connect")
        val KEY_SELECTED_COUNTRY = stringPreferencesKey("selected_country")
        val KEY_SPLIT_TUNNEL_APPS = stringSetPreferencesKey("split_tunnel_apps")
        val KEY_VPN_UUID = stringPreferencesKey("vpn_uuid")
        val KEY_KILL_SWITCH = booleanPreferencesKey("kill_switch")
        val KEY_TOTAL_TRAFFIC_RX = longPreferencesKey("total_traffic_rx")
        val KEY_TOTAL_TRAFFIC_TX = longPreferencesKey("total_traffic_tx")
        val KEY_TRIAL_EXPIRY = longPreferencesKey("trial_expiry")
        val KEY_SELECTED_SERVER_ID = stringPreferencesKey("selected_server_id")
    }

    /**
     * The data flow emits the whole preference snapshot on any change, so this flow can repeat the
     * same value when other keys are edited.
     */
    val autoConnect: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[KEY_AUTO_CONNECT] ?: false
    }

    val splitTunnelApps: Flow<Set<String>> = context.dataStore.data.map {
        it[KEY_SPLIT_TUNNEL_APPS] ?: emptySet()
    }

    /**
     * Stays null until setSelectedCountry is called, because there is no default.
     */
    val selectedCountry: Flow<String?> = context.dataStore.data.map {
        it[KEY_SELECTED_COUNTRY]
    }

    val vpnUuid: Flow<String?> = context.dataStore.data.map {
        it[KEY_VPN_UUID]
    }

    val killSwitch: Flow<Boolean> = context.dataStore.data.map {
        it[KEY_KILL_SWITCH] ?: false
    }

    /**
     * Reads 0 until addTraffic first writes the key.
     */
    val totalTrafficRx: Flow<Long> = context.dataStore.data.map {
        it[KEY_TOTAL_TRAFFIC_RX] ?: 0L
    }

    val totalTrafficTx: Flow<Long> = context.dataStore.data.map {
        it[KEY_TOTAL_TRAFFIC_TX] ?: 0L
    }

    val trialExpiry: Flow<Long> = context.dataStore.data.map {
        it[KEY_TRIAL_EXPIRY] ?: 0L
    }

    val selectedServerId: Flow<String?> = context.dataStore.data.map {
        it[KEY_SELECTED_SERVER_ID]
    }

    suspend fun setVpnUuid(uuid: String) {
        context.dataStore.edit {
            it[KEY_VPN_UUID] = uuid
        }
    }

    suspend fun setAutoConnect(enabled: Boolean) {
        context.dataStore.edit {
            it[KEY_AUTO_CONNECT] = enabled
        }
    }

    suspend fun setSplitTunnelApps(apps: Set<String>) {
        context.dataStore.edit {
            it[KEY_SPLIT_TUNNEL_APPS] = apps
        }
    }

    suspend fun setSelectedCountry(id: String) {
        context.dataStore.edit {
            it[KEY_SELECTED_COUNTRY] = id
        }
    }

    suspend fun setKillSwitch(enabled: Boolean) {
        context.dataStore.edit {
            it[KEY_KILL_SWITCH] = enabled
        }
    }

    /**
     * Reading and writing inside the same edit block makes the increment one transaction, so
     * concurrent calls add up rather than overwrite. For example, a stored rx of 100 with rx=50
     * becomes 150.
     */
    suspend fun addTraffic(rx: Long, tx: Long) {
        context.dataStore.edit {
            val currentRx = it[KEY_TOTAL_TRAFFIC_RX] ?: 0L
            val currentTx = it[KEY_TOTAL_TRAFFIC_TX] ?: 0L
            it[KEY_TOTAL_TRAFFIC_RX] = currentRx + rx
            it[KEY_TOTAL_TRAFFIC_TX] = currentTx + tx
        }
    }

    suspend fun setTrialExpiry(expiry: Long) {
        context.dataStore.edit {
            it[KEY_TRIAL_EXPIRY] = expiry
        }
    }

    // A null id clears the stored server selection.
    suspend fun setSelectedServerId(id: String?) {
        // Removing the key makes selectedServerId emit null again, the same as never having set
        // it.
        context.dataStore.edit {
            if (id != null) {
                it[KEY_SELECTED_SERVER_ID] = id
            } else {
                it.remove(KEY_SELECTED_SERVER_ID)
            }
        }
    }
}
