/*
 * Stores app settings in a Preferences DataStore and exposes them as a stream of AppSettings, with
 * a default for any key that was never written. Each update method writes a related group of keys
 * in a single edit, and settingsFlow emits again after every edit, so readers see changes without
 * polling. Alongside, an in-memory log list is kept newest first, capped at 100, and published
 * through a StateFlow; it is not written to DataStore.
 */
package com.example.avtex.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Declared at top level as a delegate, so every caller shares one DataStore backed by the file
 * named "settings".
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class SettingsRepository(private val context: Context) {

    // The key name strings are the stored identifiers, so renaming one leaves any earlier value
    // unread and the default returned instead.
    internal object PreferencesKeys {
        val IS_TRACKING_ACTIVE = booleanPreferencesKey("is_tracking_active")
        val CURRENT_STATE = stringPreferencesKey("current_state")
        val LAST_STATE_CHANGE = longPreferencesKey("last_state_change")
        val HAC_MODE = stringPreferencesKey("hac_mode")
        val HAC_WEBHOOK_URL = stringPreferencesKey("hac_webhook_url")
        val HAC_REST_URL = stringPreferencesKey("hac_rest_url")
        val HAC_TOKEN = stringPreferencesKey("hac_token")
        val INACTIVITY_MINUTES = intPreferencesKey("inactivity_minutes")
        val CONFIDENCE_THRESHOLD = intPreferencesKey("confidence_threshold")
        val BROADCAST_INTENTS = booleanPreferencesKey("broadcast_intents")
        val LAST_HAC_STATUS = stringPreferencesKey("last_hac_status")
    }

    val settingsFlow: Flow<AppSettings> = context.dataStore.data.map { prefs ->
        val hacModeStr = prefs[PreferencesKeys.HAC_MODE] ?: HacMode.WEBHOOK.name
        // A stored name that matches no HacMode constant falls back to WEBHOOK instead of failing
        // the whole flow.
        val hacModeEnum = try {
            HacMode.valueOf(hacModeStr)
        } catch (e: Exception) {
            HacMode.WEBHOOK
        }
        
        // Missing keys get defaults here; while no state change time is stored, each emission uses
        // the current time, so the value can differ between reads until updateCurrentState writes
        // one.
        AppSettings(
            isTrackingActive = prefs[PreferencesKeys.IS_TRACKING_ACTIVE] ?: false,
            currentState = prefs[PreferencesKeys.CURRENT_STATE] ?: "AWAKE",
            lastStateChangeMillis = prefs[PreferencesKeys.LAST_STATE_CHANGE] ?: System.currentTimeMillis(),
            hacMode = hacModeEnum,
            hacWebhookUrl = prefs[PreferencesKeys.HAC_WEBHOOK_URL] ?: "",
            hacRestUrl = prefs[PreferencesKeys.HAC_REST_URL] ?: "",
            hacToken = prefs[PreferencesKeys.HAC_TOKEN] ?: "",
            inactivityMinutes = prefs[PreferencesKeys.INACTIVITY_MINUTES] ?: 20,
            confidenceThreshold = prefs[PreferencesKeys.CONFIDENCE_THRESHOLD] ?: 70,
            broadcastIntents = prefs[PreferencesKeys.BROADCAST_INTENTS] ?: true,
            lastHacStatus = prefs[PreferencesKeys.LAST_HAC_STATUS] ?: "Готов к работе"
        )
    }

    // Takes the current snapshot and stops collecting, for one-off reads from suspend code.
    suspend fun getSettings() = settingsFlow.first()

    suspend fun updateTrackingActive(active: Boolean) {
        context.dataStore.edit(SettingsRepositoryUpdateTrackingActiveClosure(active))
    }

    // State and timestamp are written in one edit, so readers never see a new state paired with
    // the old change time.
    suspend fun updateCurrentState(state: String, timestamp: Long = System.currentTimeMillis()) {
        context.dataStore.edit { prefs ->
            prefs[PreferencesKeys.CURRENT_STATE] = state
            prefs[PreferencesKeys.LAST_STATE_CHANGE] = timestamp
        }
    }

    // Overwrites all four connection fields together, so callers must pass the current values of
    // any fields they do not mean to change.
    suspend fun updateHacSettings(mode: HacMode, webhookUrl: String, restUrl: String, token: String) {
        context.dataStore.edit { prefs ->
            prefs[PreferencesKeys.HAC_MODE] = mode.name
            prefs[PreferencesKeys.HAC_WEBHOOK_URL] = webhookUrl
            prefs[PreferencesKeys.HAC_REST_URL] = restUrl
            prefs[PreferencesKeys.HAC_TOKEN] = token
        }
    }

    suspend fun updateDetectionSensitivity(inactivityMinutes: Int, confidenceThreshold: Int, broadcastIntents: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[PreferencesKeys.INACTIVITY_MINUTES] = inactivityMinutes
            prefs[PreferencesKeys.CONFIDENCE_THRESHOLD] = confidenceThreshold
            prefs[PreferencesKeys.BROADCAST_INTENTS] = broadcastIntents
        }
    }

    suspend fun updateHacStatus(status: String) {
        context.dataStore.edit { prefs ->
            prefs[PreferencesKeys.LAST_HAC_STATUS] = status
        }
    }

    // MutableStateFlow for logs
    private val _logsFlow = MutableStateFlow<List<LogEntry>>(emptyList())
    val logsFlow: StateFlow<List<LogEntry>> = _logsFlow.asStateFlow()

    fun addLog(tag: String, message: String, isImportant: Boolean = false) {
        val newLog = LogEntry(
            tag = tag,
            message = message,
            isImportant = isImportant
        )
        // Builds a new list and assigns it, because a StateFlow only emits when the new value is
        // not equal to the old one.
        val currentLogs = _logsFlow.value.toMutableList()
        currentLogs.add(0, newLog) // Add to top
        // Keep last 100 logs only
        if (currentLogs.size > 100) {
            currentLogs.removeAt(currentLogs.size - 1)
        }
        _logsFlow.value = currentLogs
    }
}
