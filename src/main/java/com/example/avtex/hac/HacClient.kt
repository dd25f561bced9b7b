/*
 * Publishes a sleep-state change through up to two channels: an in-app broadcast when settings
 * allow it, then one HTTP POST whose body shape depends on the HAC mode. sendSleepEvent derives
 * the state and event strings and a single timestamp, fires the broadcast, and then passes the
 * same values to sendWebhook or sendRest. Those two methods build JSON bodies and run a blocking
 * OkHttp call. They turn HTTP errors and caught exceptions into Result.failure, so callers read
 * the outcome from the returned Result. One OkHttpClient is reused for every request made by an
 * instance.
 */
package com.example.avtex.hac

import android.content.Context
import android.content.Intent
import com.example.avtex.data.AppSettings
import com.example.avtex.data.HacMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * HAC-интеграция: отправка данных о состоянии сна.
 *
 *  - Broadcast: внутренний Intent в собственный пакет, если включён флаг в настройках.
 *  - WEBHOOK:   POST JSON на произвольный URL.
 *  - REST:      POST состояния и атрибутов на REST URL, с Bearer-токеном, если он задан.
 *
 * Все сетевые операции выполняются на Dispatchers.IO.
 */
class HacClient(private val context: Context) {

    companion object {
        /** Action, в который публикуется состояние сна. */
        const val ACTION_SLEEP_STATE_CHANGED = "com.example.avtex.SLEEP_STATE_CHANGED"
    }

    /**
     * Connect, read and write are each capped at 10 seconds, so a stalled endpoint ends in an
     * exception that the senders catch rather than blocking the IO thread past those limits.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Both senders use this, so webhook and REST bodies carry the same Content-Type.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Отправляет событие о смене состояния сна.
     *
     * @param settings текущие настройки
     * @param isAsleep true = «сон начался», false = «сон закончился»
     * @param source   классификация источника
     * @param confidence уверенность 0..100
     */
    suspend fun sendSleepEvent(
        settings: AppSettings,
        isAsleep: Boolean,
        source: String,
        confidence: Int = 100
    ): Result<String> = withContext(Dispatchers.IO) {
        val stateStr = if (isAsleep) "asleep" else "awake"
        val eventType = if (isAsleep) "sleep_started" else "sleep_ended"
        // Read once so that the broadcast extra, the numeric timestamp and the ISO strings in the
        // HTTP body all describe the same instant.
        val now = System.currentTimeMillis()

        // 1) Внутренний broadcast — всегда, если включён флаг
        if (settings.broadcastIntents) {
            // The extras reuse the webhook field names, plus is_asleep, so receivers of either
            // channel see the same keys.
            val intent = Intent(ACTION_SLEEP_STATE_CHANGED).apply {
                putExtra("state", stateStr)             // "asleep" / "awake" — основной
                putExtra("event", eventType)            // "sleep_started" / "sleep_ended"
                putExtra("is_asleep", isAsleep)
                putExtra("source", source)
                putExtra("confidence", confidence)
                putExtra("timestamp", now)
                // Явно указываем свой пакет
                setPackage(context.packageName)
            }
            // Sent before the network step and for either HAC mode, so a missing URL or a failed
            // POST does not suppress the broadcast.
            context.sendBroadcast(intent)
        }

        // 2) Внешний канал в зависимости от режима
        return@withContext when (settings.hacMode) {
            // The when has no else branch, so it compiles only because these two branches cover
            // every HacMode value; a new mode needs its own branch here.
            HacMode.WEBHOOK -> {
                // A blank or whitespace-only URL yields a failure without any request; otherwise
                // the URL is trimmed first, so it is never empty when passed on.
                if (settings.hacWebhookUrl.isBlank()) {
                    Result.failure(IllegalArgumentException("Webhook URL не задан в настройках"))
                } else {
                    sendWebhook(settings.hacWebhookUrl.trim(), eventType, stateStr, confidence, source, now)
                }
            }
            HacMode.REST -> {
                if (settings.hacRestUrl.isBlank()) {
                    Result.failure(IllegalArgumentException("REST API URL не задан в настройках"))
                } else {
                    // The token is trimmed as well, so a token made only of spaces becomes empty
                    // and no Authorization header is sent.
                    sendRest(
                        url = settings.hacRestUrl.trim(),
                        token = settings.hacToken.trim(),
                        isAsleep = isAsleep,
                        confidence = confidence,
                        source = source,
                        timestamp = now
                    )
                }
            }
        }
    }

    /**
     * Calls the blocking execute(), so it relies on being invoked inside the Dispatchers.IO block
     * of sendSleepEvent.
     */
    private fun sendWebhook(
        url: String, event: String, state: String,
        confidence: Int, source: String, timestamp: Long
    ): Result<String> {
        return try {
            val payload = JSONObject().apply {
                put("event", event)
                put("state", state)
                put("confidence", confidence)
                put("source", source)
                put("timestamp", timestamp)
                // A fresh SimpleDateFormat per call avoids sharing that non-thread-safe class; XXX
                // writes the device zone offset, e.g. timestamp 0 gives 1970-01-01T00:00:00Z in
                // UTC and 1970-01-01T03:00:00+03:00 in UTC+3.
                put("time_iso", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date(timestamp)))
            }
            val request = Request.Builder()
                .url(url)
                .post(payload.toString().toRequestBody(jsonMediaType))
                .build()
            // use closes the response on both branches; any status outside 200..299 becomes a
            // failure carrying the code and message.
            httpClient.newCall(request).execute().use { resp ->
                if (resp.isSuccessful) {
                    Result.success("Webhook OK (${resp.code})")
                } else {
                    Result.failure(Exception("Ошибка сервера: HTTP ${resp.code} ${resp.message}"))
                }
            }
        } catch (e: Exception) {
            // Invalid URLs rejected by url() and network or timeout errors end up here, so the
            // method reports through Result instead of throwing.
            Result.failure(e)
        }
    }

    private fun sendRest(
        url: String, token: String, isAsleep: Boolean,
        confidence: Int, source: String, timestamp: Long
    ): Result<String> {
        return try {
            // Состояние сенсора: "on"/"off"
            val stateVal = if (isAsleep) "on" else "off"
            // last_updated uses the same ISO pattern as the webhook time_iso field.
            val attrs = JSONObject().apply {
                put("device_class", "occupancy")
                put("friendly_name", "Сон пользователя (Avtex)")
                put("confidence", confidence)
                put("source", source)
                put("last_updated", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date(timestamp)))
            }
            val body = JSONObject().apply {
                put("state", stateVal)
                put("attributes", attrs)
            }
            val reqBuilder = Request.Builder()
                .url(url)
                .post(body.toString().toRequestBody(jsonMediaType))
            // A blank token leaves the request without authentication.
            if (token.isNotBlank()) {
                reqBuilder.header("Authorization", "Bearer $token")
            }
            httpClient.newCall(reqBuilder.build()).execute().use { resp ->
                if (resp.isSuccessful) {
                    Result.success("REST OK (${resp.code})")
                } else {
                    Result.failure(Exception("Ошибка REST API: HTTP ${resp.code} ${resp.message}"))
                }
            }
        } catch (e: Exception) {
            // As in sendWebhook, request-building and network exceptions come back as
            // Result.failure, so REST errors do not propagate out of sendSleepEvent.
            Result.failure(e)
        }
    }
}
