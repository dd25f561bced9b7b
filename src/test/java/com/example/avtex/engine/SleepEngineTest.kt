/*
 * Drives the sleep engine end to end under Robolectric. Each test first writes every setting the
 * engine reads with given, then either starts SleepTrackingService through onStartCommand or
 * broadcasts a screen event to the app. It then polls the settings repository until the stored
 * currentState or lastHacStatus reaches the expected text. A MockWebServer receives the HAC calls
 * so the path and JSON body can be checked, and it is shut down after each test. The last test
 * feeds serialized Sleep API classify events straight into SleepReceiver.onReceive and watches the
 * shadow application for the service intent the receiver starts.
 */
package com.example.avtex.engine

import android.content.Intent
import com.example.avtex.app
import com.example.avtex.data.HacMode
import com.example.avtex.waitFor
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.SleepClassifyEvent
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** SleepTrackingService through its own onStartCommand and receivers; SleepReceiver with Sleep API events. */
@RunWith(RobolectricTestRunner::class)
class SleepEngineTest {
    /**
     * A getter, so each use goes back to app.settingsRepository instead of holding a reference
     * taken when the test object was built.
     */
    private val repository get() = app.settingsRepository
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    /**
     * The one url is stored in both the webhook and REST fields. The default empty url leaves no
     * HAC target, inactivityMinutes 0 makes any screen-off already past the timeout, and state
     * starts at AWAKE so every toggle is expected to reach ASLEEP.
     */
    private fun given(mode: HacMode = HacMode.WEBHOOK, url: String = "", inactivityMinutes: Int = 20, tracking: Boolean = false) =
        runBlocking {
            repository.updateHacSettings(mode, url, url, "")
            repository.updateDetectionSensitivity(inactivityMinutes, 70, false)
            repository.updateCurrentState("AWAKE")
            repository.updateTrackingActive(tracking)
        }

    /**
     * Builds the service with the intent, runs onCreate, then onStartCommand with flags 0 and
     * start id 1.
     */
    private fun start(intent: Intent) =
        Robolectric.buildService(SleepTrackingService::class.java, intent).create().startCommand(0, 1)

    /**
     * Reads the repository rather than the UI, because the service writes the new state there from
     * background work that waitFor keeps running.
     */
    private fun awaitState(state: String) =
        waitFor(state) { runBlocking { repository.getSettings() }.currentState == state }

    @Test
    fun manualToggleStoresAsleepAndPostsWebhook() {
        // Queued before the service starts so its webhook post gets a 200 reply.
        server.enqueue(MockResponse())
        given(url = server.url("/api/webhook/xwing").toString())
        start(Intent(SleepTrackingService.ACTION_MANUAL_TOGGLE))
        awaitState("ASLEEP")
        // takeRequest returns null after five seconds without a request, and the !! then fails the
        // test.
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/webhook/xwing", request.path)
        val body = JSONObject(request.body.readUtf8())
        // Mapping the three keys through body::getString checks event, state and source in one
        // assertion.
        assertEquals(listOf("sleep_started", "asleep", "manual_toggle"), listOf("event", "state", "source").map(body::getString))
        // Only the end of the status is matched, so any prefix the service puts before "Webhook OK
        // (200)" still passes.
        waitFor("HAC status") { runBlocking { repository.getSettings() }.lastHacStatus.endsWith("Webhook OK (200)") }
    }

    @Test
    fun screenOffPastInactivityTimeoutMeansAsleep() {
        given(inactivityMinutes = 0)
        start(Intent(SleepTrackingService.ACTION_START_TRACKING))
        // Sent to the application so the receivers registered for screen-off get it; with a
        // zero-minute timeout this alone must give ASLEEP.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        awaitState("ASLEEP")
    }

    @Test
    fun unlockMeansAwake() {
        given()
        start(Intent(SleepTrackingService.ACTION_MANUAL_TOGGLE))
        awaitState("ASLEEP")
        // USER_PRESENT is the unlock broadcast, and it must move the state from ASLEEP back to
        // AWAKE.
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        awaitState("AWAKE")
    }

    @Test
    fun hacTestSetsLastHacStatus() {
        server.enqueue(MockResponse())
        given(mode = HacMode.REST, url = server.url("/api/states/input_text.sleep").toString())
        start(Intent(SleepTrackingService.ACTION_TEST_HAC))
        waitFor("HAC status") { runBlocking { repository.getSettings() }.lastHacStatus == "Тест успешен: REST OK (200)" }
        // Resets to webhook mode with an empty URL, so the second test must fail before any
        // request and store the error text instead.
        given()
        start(Intent(SleepTrackingService.ACTION_TEST_HAC))
        waitFor("HAC error") { runBlocking { repository.getSettings() }.lastHacStatus == "Ошибка: Webhook URL не задан в настройках" }
    }

    @Test
    fun sleepClassifyAtThresholdWithLowMotionTogglesToAsleep() {
        // Wraps one SleepClassifyEvent, built with the given confidence and motion, in a
        // serialized list under the classify-result extra, the shape SleepReceiver reads.
        fun receive(confidence: Int, motion: Int) = SleepReceiver().onReceive(
            app,
            Intent(SleepReceiver.ACTION_SLEEP_API_EVENT).putExtra(
                "com.google.android.location.internal.EXTRA_SLEEP_CLASSIFY_RESULT",
                arrayListOf(SafeParcelableSerializer.serializeToBytes(SleepClassifyEvent(1, confidence, motion, 1, 0, 0, 0, false, 0)))
            )
        )
        // With tracking off, even confidence 90 with motion 1 must start nothing. With tracking
        // on, confidence 69 or motion 3 must also start nothing.
        given(tracking = false)
        receive(90, 1)
        given(tracking = true)
        receive(69, 1)
        receive(90, 3)
        // The half-second pause gives any wrongly started service time to show up before asserting
        // none was.
        Thread.sleep(500)
        assertNull(shadowOf(app).peekNextStartedService())
        // Confidence 70 with motion 2 is the first event here that passes, right at the threshold
        // where 69 did not.
        receive(70, 2)
        waitFor("toggle") { shadowOf(app).peekNextStartedService() != null }
        // nextStartedService takes the intent off the queue. It is then run through the service
        // itself to check that the toggle ends at ASLEEP.
        val toggle = shadowOf(app).nextStartedService
        assertEquals(SleepTrackingService.ACTION_MANUAL_TOGGLE, toggle.action)
        start(toggle)
        awaitState("ASLEEP")
    }
}
