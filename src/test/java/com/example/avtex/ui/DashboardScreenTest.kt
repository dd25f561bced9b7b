/*
 * Drives the dashboard inside a real MainActivity. The "Сон" tab is opened, then buttons are
 * scrolled into view in the single scrollable container and clicked. The effect of each click is
 * read as the next service intent Robolectric records on the shadow application. The second test
 * writes a log entry straight into the settings repository and checks that the event list shows
 * both its message and its source.
 */
package com.example.avtex.ui

import android.content.ComponentName
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.example.avtex.MainActivity
import com.example.avtex.app
import com.example.avtex.engine.SleepTrackingService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Waits up to 5 s for the label, since which buttons show depends on repository state.
     * nextStartedService removes the intent it returns, so each call sees only its own click. The
     * component check makes sure the intent went to SleepTrackingService.
     */
    private fun clickAndGetServiceAction(button: String): String {
        compose.waitUntil(5000) { compose.onAllNodesWithText(button).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(button))
        compose.onNodeWithText(button).performClick()
        val intent = shadowOf(app).nextStartedService
        assertEquals(ComponentName(app, SleepTrackingService::class.java), intent.component)
        return intent.action!!
    }

    @Test
    fun buttonsSendTheServiceItsActions() {
        // Tracking is set off first so the start label shows rather than the stop label.
        runBlocking { app.settingsRepository.updateTrackingActive(false) }
        compose.onNodeWithText("Сон").performClick()
        // Scrolling to the empty-log text, matched by substring, confirms the tab has rendered
        // before any button is looked for.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Событий пока нет", substring = true))
        assertEquals(SleepTrackingService.ACTION_START_TRACKING, clickAndGetServiceAction("Начать мониторинг"))
        assertEquals(SleepTrackingService.ACTION_MANUAL_TOGGLE, clickAndGetServiceAction("Сменить вручную"))
        assertEquals(SleepTrackingService.ACTION_TEST_HAC, clickAndGetServiceAction("Тест в HAC"))
        // Switching tracking on swaps in the stop label, which the helper waits for before
        // clicking.
        runBlocking { app.settingsRepository.updateTrackingActive(true) }
        assertEquals(SleepTrackingService.ACTION_STOP_TRACKING, clickAndGetServiceAction("Остановить мониторинг"))
    }

    @Test
    fun eventLogShowsEntries() {
        // The entry is written before the tab opens, so the scroll can only succeed if the list
        // shows it.
        app.settingsRepository.addLog("Engine", "Зафиксировано засыпание", isImportant = true)
        compose.onNodeWithText("Сон").performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Зафиксировано засыпание"))
        compose.onNodeWithText("Engine").assertExists()
    }
}
