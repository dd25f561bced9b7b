/*
 * A suspend function object that probes the configured server with a GET request. It writes a
 * progress text, then the HTTP outcome or the exception message, into the shared status state.
 */
package com.example.avtex.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Checks that the xflow server answers on its canvas endpoint and reports the result. */
internal class SettingsScreenCheckServerClosure(
    private val xflowTestStatus: MutableState<String>,
    private val xflowServerUrl: MutableState<String>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        xflowTestStatus.value = "Проверка..."
        try {
            // A new client is built on every call, and only its connect timeout is set (five
            // seconds).
            val client = OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).build()
            val url = xflowServerUrl.value.trimEnd('/') + "/api/canvas"
            val request = Request.Builder().url(url).build()
            // execute() blocks, so it runs on the IO dispatcher while the status writes stay on
            // the caller's context.
            val response = withContext(Dispatchers.IO) {
                client.newCall(request).execute()
            }
            // use closes the response. Any HTTP code, 4xx or 5xx included, is reported as an
            // answer rather than an error.
            response.use { resp ->
                val status = if (resp.isSuccessful) {
                    "Подключено: HTTP ${resp.code} OK"
                } else {
                    "Ответ: HTTP ${resp.code}"
                }
                xflowTestStatus.value = status
            }
        } catch (e: Exception) {
            xflowTestStatus.value = "Ошибка: ${e.localizedMessage}"
        }
    }
}
