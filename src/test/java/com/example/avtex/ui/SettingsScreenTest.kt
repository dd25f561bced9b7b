/*
 * Drives the settings tab in MainActivity. Fields are found by label, scrolled to in the one
 * scrollable container and replaced with new text. Saving is checked both in the settings
 * repository and in the xflow_prefs shared preferences. The "Проверить" button is checked twice:
 * once against a MockWebServer that answers, and once against a port where nothing listens.
 */
package com.example.avtex.ui

import android.content.Context
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.example.avtex.MainActivity
import com.example.avtex.app
import com.example.avtex.data.HacMode
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Scrolls first so the labelled field is on screen before its text is replaced.
     */
    private fun enter(label: String, text: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(label))
        compose.onNodeWithText(label).performTextReplacement(text)
    }

    /**
     * Matches by substring because the status line goes on past the expected part, and allows up
     * to 8 s for the check to finish.
     */
    private fun checkServer(url: String, expected: String) {
        compose.onNodeWithText("Настройки").performClick()
        enter("URL сервера XFlow", url)
        compose.onNodeWithText("Проверить").performClick()
        compose.waitUntil(8000) { compose.onAllNodesWithText(expected, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun saveWritesSettingsAndXFlowAddress() {
        compose.onNodeWithText("Настройки").performClick()
        compose.onNodeWithText("REST State API").performClick()
        enter("REST API Endpoint", "http://ha.local:8123/api/states/input_text.sleep")
        enter("Long-Lived Access Token", "tok")
        enter("URL сервера XFlow", "http://xflow.local")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Сохранить конфигурацию"))
        compose.onNodeWithText("Сохранить конфигурацию").performClick()
        compose.waitUntil(5000) { compose.onAllNodesWithText("Настройки применены!").fetchSemanticsNodes().isNotEmpty() }
        val settings = runBlocking { app.settingsRepository.getSettings() }
        // 20 and 70 are never typed, so they are the values kept when the sensitivity fields are
        // left alone.
        assertEquals(
            listOf(HacMode.REST, "http://ha.local:8123/api/states/input_text.sleep", "tok", 20, 70),
            listOf(settings.hacMode, settings.hacRestUrl, settings.hacToken, settings.inactivityMinutes, settings.confidenceThreshold)
        )
        val prefs = app.getSharedPreferences("xflow_prefs", Context.MODE_PRIVATE)
        // The XFlow address is stored in shared preferences under the same key MindmapsScreenTest
        // writes, not in the settings repository.
        assertEquals("http://xflow.local", prefs.getString("xflow_server_url", null))
    }

    @Test
    fun checkReportsConnectedServer() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("[]"))
            // An empty JSON array is enough for the connected status, and the check must call
            // /api/canvas.
            checkServer(server.url("/").toString(), "Подключено: HTTP 200 OK")
            assertEquals("/api/canvas", server.takeRequest().path)
        }
    }

    @Test
    fun checkReportsErrorWhenNothingListens() {
        // Nothing listens on loopback port 1, so the connection fails and an error status must
        // appear.
        checkServer("http://127.0.0.1:1", "Ошибка:")
    }
}
