/*
 * Suspending loader that fetches canvases for the current server URL, passing in the current list,
 * then publishes the result and clears the loading flag.
 */
package com.example.avtex.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MindmapsScreenLoadCanvasesClosure(
    private val serverUrl: MutableState<String>,
    private val canvases: MutableState<List<CanvasItem>>,
    private val isLoading: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val fetched = fetchCanvases(serverUrl.value, canvases.value)
        canvases.value = fetched
        isLoading.value = false
    }
}
