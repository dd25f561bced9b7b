/*
 * Renders the lazy-list item at an index as a canvas card; clicking the card stores that canvas's
 * id in the shared selection state.
 */
package com.example.avtex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class MindmapsScreenCanvasCardClosure(
    private val items: List<CanvasItem>,
    private val selectedCanvasId: MutableState<String?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val canvas = items[index]
        // Keyed on canvas, so the click lambda is rebuilt only when the item in this slot changes.
        val onClick: () -> Unit = remember(canvas) { { selectedCanvasId.value = canvas.id } }
        CanvasCard(canvas = canvas, onClick = onClick)
    }
}
