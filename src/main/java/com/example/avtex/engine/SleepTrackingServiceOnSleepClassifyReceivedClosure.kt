/*
 * Runs as a suspending block that checks one sleep-classification reading against the stored
 * settings. When tracking is active and the stored state is AWAKE, it starts SleepTrackingService
 * with the manual-toggle action.
 */
package com.example.avtex.engine

import android.content.Context
import android.content.Intent
import android.util.Log
import com.example.avtex.data.SettingsRepository
import kotlinx.coroutines.CoroutineScope

internal class SleepTrackingServiceOnSleepClassifyReceivedClosure(
    private val repo: SettingsRepository,
    private val confidence: Int,
    private val motion: Int,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val settings = repo.getSettings()
        if (settings.isTrackingActive) {
            if (settings.currentState == "AWAKE") {
                // Both bounds are inclusive: with a threshold of 80, confidence 80 and motion 2
                // start the toggle, but motion 3 does not.
                if (confidence >= settings.confidenceThreshold && motion <= 2) {
                    Log.d("SleepTrackingService", "SleepClassify indicates sleep: confidence=$confidence, motion=$motion")
                    val intent = Intent(context, SleepTrackingService::class.java).apply {
                        action = SleepTrackingService.ACTION_MANUAL_TOGGLE
                    }
                    context.startService(intent)
                }
            }
        }
    }
}
