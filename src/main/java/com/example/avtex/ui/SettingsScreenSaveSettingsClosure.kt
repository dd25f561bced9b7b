/*
 * A suspend function object that saves the screen's edited state. It passes the mode and
 * endpoints, then the rounded detection values, to the repository. It stores the trimmed server
 * URL in its own SharedPreferences and finally raises the saved flag.
 */
package com.example.avtex.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.example.avtex.data.HacMode
import com.example.avtex.data.SettingsRepository
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope

/** Persists the edited settings and marks them as saved. */
internal class SettingsScreenSaveSettingsClosure(
    private val repository: SettingsRepository,
    private val xflowPrefs: SharedPreferences,
    private val selectedMode: MutableState<HacMode>,
    private val webhookUrl: MutableState<String>,
    private val restUrl: MutableState<String>,
    private val token: MutableState<String>,
    private val inactivityMinutes: MutableFloatState,
    private val confidenceThreshold: MutableFloatState,
    private val broadcastIntents: MutableState<Boolean>,
    private val xflowServerUrl: MutableState<String>,
    private val isSaved: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        repository.updateHacSettings(
            selectedMode.value,
            webhookUrl.value,
            restUrl.value,
            token.value
        )
        // The float states are rounded to the nearest Int, so 4.5 becomes 5 and 4.4 becomes 4.
        repository.updateDetectionSensitivity(
            inactivityMinutes.floatValue.roundToInt(),
            confidenceThreshold.floatValue.roundToInt(),
            broadcastIntents.value
        )
        // The URL is kept apart from the repository under key "xflow_server_url" with surrounding
        // whitespace removed. apply() commits in the background without blocking.
        xflowPrefs.edit().putString("xflow_server_url", xflowServerUrl.value.trim()).apply()
        // The flag is set only after both repository calls return, so if either throws it keeps
        // its old value.
        isSaved.value = true
    }
}
