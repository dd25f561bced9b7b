/*
 * Lists the canvases read from a server whose address is stored in shared preferences, and opens a
 * chosen canvas in a WebView editor. One loader closure fills the canvases and loading states,
 * once on first composition and again on each refresh tap, while fetchCanvases does the blocking
 * network read on the IO dispatcher. Choosing a card stores its id, which replaces the whole list
 * UI with CanvasEditorView until onBack clears the id.
 */
package com.example.avtex.ui

import android.content.Context
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.avtex.theme.CoralRed
import com.example.avtex.theme.CyanAccent
import com.example.avtex.theme.NeonViolet
import com.example.avtex.theme.ObsidianBg
import com.example.avtex.theme.TextMuted
import com.example.avtex.theme.TextPrimary
import com.example.avtex.theme.TextSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

@Composable
fun MindmapsScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Read once when first remembered, so a later change to the stored address is not seen until
    // the screen re-enters composition; getString's nullable result falls back to the same
    // default.
    val serverUrl = remember {
        val prefs = context.getSharedPreferences("xflow_prefs", Context.MODE_PRIVATE)
        mutableStateOf(prefs.getString("xflow_server_url", "https://xflow.example") ?: "https://xflow.example")
    }
    val canvases = remember { mutableStateOf<List<CanvasItem>>(emptyList()) }
    // Starts true so the spinner shows before the first load ends.
    val isLoading = remember { mutableStateOf(true) }
    val selectedCanvasId = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, it runs once per entry into composition; it sits above the early return, so
    // opening and closing a canvas does not reload the list.
    LaunchedEffect(Unit) {
        MindmapsScreenLoadCanvasesClosure(serverUrl, canvases, isLoading).invoke(this)
    }

    // While an id is set the list UI is skipped; the remembered canvases and flags survive because
    // they are declared before this return.
    val selected = selectedCanvasId.value
    if (selected != null) {
        CanvasEditorView(serverUrl.value, selected, modifier, onBack = { selectedCanvasId.value = null })
        return
    }

    Column(modifier = modifier.fillMaxSize().background(ObsidianBg).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Карты", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = TextPrimary, modifier = Modifier.weight(1f))
            // isLoading is set before launching so the spinner appears at once; the closure
            // receives the state holders and writes its result into them.
            IconButton(onClick = {
                isLoading.value = true
                scope.launch(block = MindmapsScreenLoadCanvasesClosure(serverUrl, canvases, isLoading))
            }) {
                Icon(Icons.Default.Refresh, contentDescription = "Обновить", tint = NeonViolet)
            }
        }
        Text(serverUrl.value, fontSize = 11.sp, color = TextMuted)
        Spacer(modifier = Modifier.height(12.dp))
        // When loading and empty at once, only the spinner shows; the list below is composed
        // either way, so a refresh keeps the previous canvases visible under the spinner.
        when {
            isLoading.value -> CircularProgressIndicator(color = NeonViolet)
            canvases.value.isEmpty() -> Text("Карт пока нет или сервер недоступен", fontSize = 13.sp, color = TextMuted)
        }
        val items = canvases.value
        LazyColumn(
            contentPadding = PaddingValues(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Built from the same items snapshot as the count and keys, so index n refers to
            // items[n]; the closure gets selectedCanvasId to set on a tap.
            val card = MindmapsScreenCanvasCardClosure(items, selectedCanvasId)
            items(
                items.size,
                key = MindmapsScreenItemKeyClosure({ it.id }, items),
                contentType = MindmapsScreenItemContentTypeClosure(
                    MindmapsScreenDefaultContentTypeClosure, items
                )
            ) { index -> card(this, index) }
        }
    }
}

/** Loads the canvases from the XFlow server; keeps [current] when the server can't be read. */
suspend fun fetchCanvases(serverUrl: String, current: List<CanvasItem>): List<CanvasItem> = withContext(Dispatchers.IO) {
    try {
        // trimEnd('/') keeps one slash before the path: bases ending in /xf/ and /xf both yield
        // /xf/api/canvas.
        val request = Request.Builder().url(serverUrl.trimEnd('/') + "/api/canvas").build()
        // A new client per call; use closes the response on every exit, including the early return
        // for a non-success status.
        OkHttpClient().newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext current
            // The body must be a top-level JSON array; a missing body or malformed JSON throws
            // into the catch.
            val array = JSONArray(resp.body!!.string())
            // id and name use getString, which throws on a missing key, so one bad element
            // discards the whole response; the other fields fall back to an empty string, 0 or
            // false.
            List(array.length()) { i ->
                val o = array.getJSONObject(i)
                CanvasItem(
                    id = o.getString("id"),
                    name = o.getString("name"),
                    description = o.optString("description"),
                    nodeCount = o.optInt("nodeCount"),
                    isPublic = o.optBoolean("isPublic"),
                    updatedAt = o.optString("updatedAt")
                )
            }
        }
    } catch (e: Exception) {
        // Any network or parse failure returns the caller's current list unchanged rather than an
        // empty one.
        current
    }
}

@Composable
fun CanvasCard(canvas: CanvasItem, onClick: () -> Unit) {
    // clickable precedes glassCard, so the tap area covers the full card width including its
    // padding.
    Box(modifier = Modifier.clickable(onClick = onClick).glassCard()) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(canvas.name, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = TextPrimary, modifier = Modifier.weight(1f))
                if (canvas.isPublic) {
                    Icon(Icons.Default.Public, contentDescription = "Публичная", tint = CyanAccent)
                }
            }
            // optString returns an empty string for a missing description, which hides this line.
            if (canvas.description.isNotBlank()) {
                Text(canvas.description, fontSize = 13.sp, color = TextSecondary)
            }
            Text("Узлов: ${canvas.nodeCount} · ${canvas.updatedAt}", fontSize = 11.sp, color = TextMuted)
        }
    }
}

/**
 * Shows a back button above a full-size WebView for one canvas, with loading and error overlays
 * driven by states the web view client writes.
 */
@Composable
private fun CanvasEditorView(serverUrl: String, canvasId: String, modifier: Modifier, onBack: () -> Unit) {
    val webViewLoading = remember { mutableStateOf(true) }
    val hasError = remember { mutableStateOf(false) }
    Column(modifier = modifier.fillMaxSize().background(ObsidianBg)) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = TextPrimary)
        }
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // factory runs once per view, so the URL loads only when the editor enters
            // composition; with no update block, later argument changes do not reload it.
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        settings.javaScriptEnabled = true
                        webViewClient = CanvasEditorWebViewClient(webViewLoading, hasError)
                        // Same slash trimming as fetchCanvases, then /canvas/ and the id.
                        loadUrl("${serverUrl.trimEnd('/')}/canvas/$canvasId")
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
            // The two overlays are independent and centered, so spinner and error text can show
            // together.
            if (webViewLoading.value) CircularProgressIndicator(color = NeonViolet)
            if (hasError.value) Text("Не удалось открыть карту", color = CoralRed, fontSize = 14.sp)
        }
    }
}
