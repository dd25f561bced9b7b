/*
 * Captures one Boolean and, when invoked as a suspend function on mutable preferences, writes it
 * under the tracking-active key.
 */
package com.example.avtex.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * DataStore edit block that stores the tracking-active flag.
 */
internal class SettingsRepositoryUpdateTrackingActiveClosure(
    private val active: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Overwrites any earlier value for this key.
        preferences[SettingsRepository.PreferencesKeys.IS_TRACKING_ACTIVE] = active
    }
}
