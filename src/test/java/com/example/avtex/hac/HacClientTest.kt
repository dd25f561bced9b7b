/*
 * Checks HacClient.sendSleepEvent against a MockWebServer. Each test builds an AppSettings, sends
 * one event through a blocking call, and inspects the returned Result, the recorded requests and
 * the broadcasts on the shadow application. Webhook mode posts an event payload. REST mode posts a
 * state with an optional Bearer header. A blank target fails before any request, and 500 or 401
 * replies turn into failures that name the HTTP code.
 */
package com.example.avtex.hac

import com.example.avtex.app
import com.example.avtex.data.AppSettings
import com.example.avtex.data.HacMode
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HacClientTest {
    private val server = MockWebServer()
    private val url get() = server.url("/api/x").toString()

    @After
    fun stop() = server.shutdown()

    /**
     * Every call uses source "test" and confidence 85, which the assertions read back from the
     * payload.
     */
    private fun send(settings: AppSettings, isAsleep: Boolean = true) =
        runBlocking { HacClient(app).sendSleepEvent(settings, isAsleep, "test", 85) }

    @Test
    fun webhookPostsEventPayloadAndBroadcastsState() {
        server.enqueue(MockResponse())
        // The URL is padded with spaces; the request still reaching the server shows the client
        // trims it.
        assertEquals("Webhook OK (200)", send(AppSettings(hacWebhookUrl = " $url ")).getOrThrow())
        val body = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals(listOf("sleep_started", "asleep", "test"), listOf("event", "state", "source").map(body::getString))
        assertEquals(85, body.getInt("confidence"))
        // single fails unless exactly one sleep-state broadcast went out, and that broadcast must
        // carry the state and be limited to the app's own package.
        val broadcast = shadowOf(app).broadcastIntents.single { it.action == HacClient.ACTION_SLEEP_STATE_CHANGED }
        assertEquals("asleep", broadcast.getStringExtra("state"))
        assertEquals(app.packageName, broadcast.`package`)
    }

    @Test
    fun restPostsStateWithBearerToken() {
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        // broadcastIntents is false here, which the last assertion checks by expecting no
        // broadcasts at all.
        val rest = AppSettings(hacMode = HacMode.REST, hacRestUrl = url, hacToken = "tok", broadcastIntents = false)
        // isAsleep false must be posted as state "off" in REST mode.
        assertEquals("REST OK (200)", send(rest, isAsleep = false).getOrThrow())
        val request = server.takeRequest()
        assertEquals("Bearer tok", request.getHeader("Authorization"))
        val body = JSONObject(request.body.readUtf8())
        assertEquals("off", body.getString("state"))
        assertEquals("test", body.getJSONObject("attributes").getString("source"))
        // A token that is only a space must leave out the Authorization header entirely.
        send(rest.copy(hacToken = " "))
        assertEquals(null, server.takeRequest().getHeader("Authorization"))
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
    }

    @Test
    fun blankUrlFailsWithoutRequest() {
        // A blank webhook URL, and REST mode with only the webhook URL set, both fail with
        // IllegalArgumentException. requestCount 0 proves neither call reached the server.
        assertTrue(send(AppSettings(hacWebhookUrl = "  ")).exceptionOrNull() is IllegalArgumentException)
        assertTrue(send(AppSettings(hacMode = HacMode.REST, hacWebhookUrl = url)).exceptionOrNull() is IllegalArgumentException)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun httpErrorIsAFailure() {
        // Replies are served in queue order, so the webhook call gets 500 and the REST call gets
        // 401.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setResponseCode(401))
        assertTrue(send(AppSettings(hacWebhookUrl = url)).exceptionOrNull()!!.message!!.contains("HTTP 500"))
        assertTrue(send(AppSettings(hacMode = HacMode.REST, hacRestUrl = url)).exceptionOrNull()!!.message!!.contains("HTTP 401"))
    }
}
