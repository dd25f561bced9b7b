/*
 * Tests the mind-map canvases on two levels. fetchCanvases is called directly against a
 * MockWebServer to check both parsing and the fallback to the current list. A full MainActivity
 * run reads the server URL from shared preferences, lists the canvases, opens one in a WebView and
 * reacts to load errors. createEmptyComposeRule is used because ActivityScenario starts the
 * activity only after the preference is written.
 */
package com.example.avtex.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.example.avtex.MainActivity
import com.example.avtex.app
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MindmapsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = MockWebServer()
    /**
     * The second object has only id and name, so parsing has to fill defaults for the other
     * fields, as CanvasItem("c2", "Идеи") expects.
     */
    private val json = """[{"id":"c1","name":"План","description":"Этапы","nodeCount":12,"isPublic":true,"updatedAt":"2026-12-01"},
        {"id":"c2","name":"Идеи"}]"""

    @After
    fun stop() = server.shutdown()

    @Test
    fun fetchCanvasesParsesTheServersCanvases() {
        server.enqueue(MockResponse().setBody(json))
        // Starts with an empty current list and must request /api/canvas from the base URL.
        val canvases = runBlocking { fetchCanvases(server.url("/").toString(), emptyList()) }
        assertEquals("/api/canvas", server.takeRequest().path)
        assertEquals(
            listOf(CanvasItem("c1", "План", "Этапы", 12, true, "2026-12-01"), CanvasItem("c2", "Идеи")),
            canvases
        )
    }

    @Test
    fun fetchCanvasesKeepsCurrentWhenTheRequestFails() {
        // Three failures are tried: an HTTP 500, a body that is not JSON, and a shut-down server.
        // Each one must return the passed-in list unchanged.
        val current = listOf(CanvasItem("old", "Старая"))
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals(current, runBlocking { fetchCanvases(server.url("/").toString(), current) })
        server.enqueue(MockResponse().setBody("not json"))
        assertEquals(current, runBlocking { fetchCanvases(server.url("/").toString(), current) })
        server.shutdown()
        assertEquals(current, runBlocking { fetchCanvases(server.url("/").toString(), current) })
    }

    @Test
    fun tabListsCanvasesAndTapOpensEditor() {
        server.enqueue(MockResponse().setBody(json))
        // The stored URL has a /xflow path, and the editor is expected at that URL plus
        // /canvas/c1, so the app appends to the stored base.
        val url = server.url("/xflow").toString()
        app.getSharedPreferences("xflow_prefs", Context.MODE_PRIVATE).edit().putString("xflow_server_url", url).commit()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(5000) { compose.onAllNodesWithText("План").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Идеи").assertExists()
            compose.onNodeWithText("План").performClick()
            compose.waitForIdle()
            lateinit var webView: WebView
            scenario.onActivity { activity ->
                webView = findWebView(activity.window.decorView)!!
                assertEquals("$url/canvas/c1", shadowOf(webView).lastLoadedUrl)
                assertEquals(true, webView.settings.javaScriptEnabled)
                val client = shadowOf(webView).webViewClient
                // An error for a subframe, followed by onPageFinished, must not show the error
                // text. Only the main-frame error sent later does.
                client.onReceivedError(webView, request(mainFrame = false), null)
                client.onPageFinished(webView, "$url/canvas/c1")
            }
            compose.onNodeWithText("Не удалось открыть карту").assertDoesNotExist()
            scenario.onActivity { shadowOf(webView).webViewClient.onReceivedError(webView, request(mainFrame = true), null) }
            compose.onNodeWithText("Не удалось открыть карту").assertExists()
        }
    }

    /**
     * A dynamic proxy answers isForMainFrame with the given flag and returns null for every other
     * method, which is enough for onReceivedError here.
     */
    private fun request(mainFrame: Boolean) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
        if (method.name == "isForMainFrame") mainFrame else null
    } as WebResourceRequest

    /**
     * Depth-first search through child views that returns the first WebView found, or null if
     * none.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
