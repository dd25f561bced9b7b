package com.example.avtex.notes

import android.content.Context
import android.util.Log

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * HTTP client for syncing items to XFlow backend.
 */
class XFlowSyncClient(private val context: Context) {

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Sync an item to XFlow server.
     * @param serverUrl Base URL of XFlow server (e.g. "https://xflow.example")
     * @param title Movie or item title
     * @param listTitle Target list title (e.g. "Фильмы на просмотр")
     * @param category List category (e.g. "movies")
     * @param ownerId Owner/user ID
     */
    suspend fun syncItemToServer(
        serverUrl: String,
        title: String,
        listTitle: String,
        category: String,
        ownerId: String = "default-user"
    ): Result<String> = withContext(Dispatchers.IO) {
        // A blank URL fails at once, with no network call and no log entry.
        if (serverUrl.isBlank()) {
            return@withContext Result.failure(IllegalArgumentException("URL сервера XFlow не указан"))
        }
        try {
            val url = "${serverUrl.trimEnd('/')}/api/v1/lists/items"

            val json = JSONObject().apply {
                put("title", title)
                put("listTitle", listTitle)
                put("category", category)
                put("ownerId", ownerId)
            }

            val request = Request.Builder()
                .url(url)
                .post(json.toString().toRequestBody(jsonMediaType))
                .build()

            // execute() blocks, which is why the body runs on Dispatchers.IO; use closes the
            // response on every path.
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    Result.success("Синхронизировано с XFlow")
                } else {
                    // Any non-2xx status becomes a failure with the code and message; the response
                    // body is not read.
                    Result.failure(Exception("HTTP ${response.code}: ${response.message}"))
                }
            }
        } catch (e: Exception) {
            // Malformed URLs and network errors, including the 10-second connect or read timeouts,
            // come back as failures instead of being thrown.
            Log.e(TAG, "Sync to XFlow server failed", e)
            Result.failure(e)
        }
    }

    companion object {
        private const val TAG = "XFlowSyncClient"
    }
}
