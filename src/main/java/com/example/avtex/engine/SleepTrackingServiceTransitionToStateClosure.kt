/*
 * Runs as a suspending block that applies one sleep-state transition for SleepTrackingService. It
 * first stores the new state with the service's change timestamp, arms or disarms the
 * significant-motion trigger, logs the change and refreshes the notification. Only then does it
 * send the event to Home Assistant under a partial wake lock and record the outcome as the HAC
 * status.
 */
package com.example.avtex.engine

import android.content.Context
import android.os.PowerManager
import android.util.Log
import kotlinx.coroutines.CoroutineScope

internal class SleepTrackingServiceTransitionToStateClosure(
    private val newState: SleepState,
    private val service: SleepTrackingService,
    private val source: String,
    private val confidence: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val isAsleep = newState == SleepState.ASLEEP
        // Only ASLEEP counts as asleep; every other SleepState is stored and reported as awake.
        val stateName = if (isAsleep) "ASLEEP" else "AWAKE"

        service.settingsRepository.updateCurrentState(stateName, service.stateChangeTimestamp)

        if (isAsleep) {
            // The arm() result is only written to the log; the sleep transition goes on even when
            // it returns false.
            val isMotionSensorArmed = service.significantMotionTrigger.arm()
            service.settingsRepository.addLog(
                "Engine",
                "Зафиксировано засыпание ($source). Датчик движения взведен: $isMotionSensorArmed",
                true
            )
        } else {
            service.significantMotionTrigger.disarm()
            service.settingsRepository.addLog("Engine", "Зафиксировано пробуждение ($source).", true)
        }

        service.updateNotification()

        // Keep the CPU awake while the event is sent to Home Assistant
        val powerManager = service.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Avtex:HacTransmissionWakeLock")
        // The 15000 ms timeout limits how long the CPU stays awake if sending stalls; the finally
        // block releases the lock sooner when sending finishes or throws.
        wakeLock.acquire(15000L)

        try {
            val settings = service.settingsRepository.getSettings()
            val result = service.hacClient.sendSleepEvent(settings, isAsleep, source, confidence)
            if (result.isSuccess) {
                val msg = result.getOrThrow()
                Log.d("SleepTrackingService", "HAC send success: $msg")
                service.settingsRepository.addLog("HAC", "Отправлено в Home Assistant: $msg")
                service.settingsRepository.updateHacStatus("Отправлено в ${service.formatTime(service.stateChangeTimestamp)}: $msg")
            } else {
                result.onFailure { error ->
                    Log.e("SleepTrackingService", "HAC send error", error)
                    service.settingsRepository.addLog("HAC", "Ошибка отправки в Home Assistant: ${error.localizedMessage}", true)
                    service.settingsRepository.updateHacStatus("Ошибка: ${error.localizedMessage}")
                }
            }
        } finally {
            // Checked because the timeout may already have released the lock, and releasing a wake
            // lock that is not held throws.
            if (wakeLock.isHeld) {
                wakeLock.release()
            }
        }
    }
}
