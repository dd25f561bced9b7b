/*
 * Adds one note item built from the entered text to the list for the selected category, then
 * clears the input. It is a suspend function object that takes a coroutine scope, which invoke
 * does not use.
 */
package com.example.avtex.ui

import androidx.compose.runtime.MutableState
import com.example.avtex.notes.NotesRepository

import kotlinx.coroutines.CoroutineScope

internal class ListsScreenAddItemClosure(
    private val repository: NotesRepository,
    private val selectedCategory: MutableState<String>,
    private val newItemText: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // New items added from the "all" view go to the movies list
        val actualCategory = if (selectedCategory.value == "all") "movies" else selectedCategory.value
        // Maps the category key to the list title passed to the repository; any key other than the
        // three named ones gets the last title.
        val categoryName = when (actualCategory) {
            "shopping" -> "Покупки"
            "movies" -> "Фильмы на просмотр"
            "tasks" -> "Задачи"
            else -> "Быстрые заметки"
        }

        repository.addNoteItem(
            title = newItemText.value.trim(),
            listTitle = categoryName,
            category = actualCategory
        )
        // The field is cleared only after addNoteItem returns, so if that call throws, the typed
        // text stays.
        newItemText.value = ""
    }
}
