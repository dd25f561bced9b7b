/*
 * Renders the list at a given position as a ListCard in a lazy list, with toggle and delete
 * callbacks that launch repository calls in the given coroutine scope. The LazyItemScope argument
 * is not used.
 */
package com.example.avtex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.avtex.notes.NoteItem
import com.example.avtex.notes.NoteList
import com.example.avtex.notes.NotesRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ListsScreenListCardClosure(
    private val items: List<NoteList>,
    private val coroutineScope: CoroutineScope,
    private val repository: NotesRepository
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val list = items[index]
        // remember keeps the same lambda across recompositions while the scope and repository stay
        // equal, so ListCard gets a stable callback.
        val toggleItem: (NoteItem) -> Unit = remember(coroutineScope, repository) {
            { item -> coroutineScope.launch { repository.toggleItem(item) } }
        }
        // Deletes by the item's id; the launched job is not awaited, so invoke does not wait for
        // the delete to finish.
        val deleteItem: (NoteItem) -> Unit = remember(coroutineScope, repository) {
            { item -> coroutineScope.launch { repository.deleteItem(item.id) } }
        }
        ListCard(
            list = list,
            onToggleItem = toggleItem,
            onDeleteItem = deleteItem
        )
    }
}
