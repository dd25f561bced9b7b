/*
 * Receives broadcasts that carry Sleep API classify or segment events, passes each event to
 * SleepTrackingService and writes logs to the settings repository. Classify events are logged to
 * the repository at most once per hour, using a timestamp kept in the companion object so all
 * receiver instances share it. One intent can hold both kinds of event, and classify events are
 * handled first.
 */
package com.example.avtex.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.example.avtex.AvtexApplication
import com.google.android.gms.location.SleepClassifyEvent
import com.google.android.gms.location.SleepSegmentEvent

class SleepReceiver : BroadcastReceiver() {
    
    companion object {
        private const val TAG = "SleepReceiver"
        const val ACTION_SLEEP_API_EVENT = "com.example.avtex.ACTION_SLEEP_API_EVENT"

        /**
         * One hour: 60 × 60 × 1000 = 3,600,000 ms.
         */
        private const val MIN_CLASSIFY_LOG_INTERVAL_MS = 60 * 60 * 1000L

        /**
         * Volatile so each receiver instance sees the latest write; starting at zero lets the
         * first classify event be logged.
         */
        @Volatile
        private var lastClassifyLogTimestamp = 0L
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        if (SleepClassifyEvent.hasEvents(intent)) {
            val events = SleepClassifyEvent.extractEvents(intent)
            for (event in events) {
                val confidence = event.confidence
                val motion = event.motion
                val light = event.light
                
                Log.d(TAG, "SleepClassifyEvent: confidence=$confidence, motion=$motion, light=$light")
                val nowMs = System.currentTimeMillis()
                // Example: a log at 10:00 and an event at 10:59 give 3,540,000 ms, which is below
                // the limit, so the event is skipped; at 11:00 it is logged and the timestamp
                // resets.
                if (nowMs - lastClassifyLogTimestamp >= MIN_CLASSIFY_LOG_INTERVAL_MS) {
                    lastClassifyLogTimestamp = nowMs
                    AvtexApplication.instance.settingsRepository.addLog(
                        "SleepAPI",
                        "Классификация (раз в час): уверенность $confidence%, движение $motion/6, свет $light/6"
                    )
                }
                // This call sits outside the throttle, so the service receives every
                // classification.
                SleepTrackingService.onSleepClassifyReceived(context, confidence, motion, light)
            }
        }
        
        if (SleepSegmentEvent.hasEvents(intent)) {
            val segments = SleepSegmentEvent.extractEvents(intent)
            for (segment in segments) {
                Log.d(TAG, "SleepSegmentEvent: ${segment.startTimeMillis} to ${segment.endTimeMillis} (status=${segment.status})")
                AvtexApplication.instance.settingsRepository.addLog("SleepSegment", "Сегмент сна завершен: ${segment.startTimeMillis} - ${segment.endTimeMillis}", isImportant = true)
                // Each segment is forwarded on its own, in the order it was extracted.
                SleepTrackingService.onSleepSegmentReceived(
                    context,
                    segment.startTimeMillis,
                    segment.endTimeMillis,
                    segment.status
                )
            }
        }
    }
}
