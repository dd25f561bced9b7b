/*
 * Shows the note lists from the notes repository, filtered by a category chip, with a field for
 * adding an item and header icons that hand off to handlers from composition locals. The chosen
 * category and the draft text are local remembered state. The filtered list feeds the item count,
 * the keys and the card closure alike, so indexes stay aligned. glassCard is the card look shared
 * with the dashboard and canvas screens, and ListCard renders one list with toggle and delete
 * callbacks.
 */
package com.example.avtex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.avtex.AvtexApplication
import com.example.avtex.LocalRoleNotesRequester
import com.example.avtex.LocalVoiceInputLauncher
import com.example.avtex.notes.NoteItem
import com.example.avtex.notes.NoteList
import com.example.avtex.theme.GlassBorder
import com.example.avtex.theme.NeonViolet
import com.example.avtex.theme.ObsidianBg
import com.example.avtex.theme.ObsidianSurfaceElevated
import com.example.avtex.theme.TextMuted
import com.example.avtex.theme.TextPrimary
import kotlinx.coroutines.launch

/**
 * Pairs of category id and chip label in display order; all is not a real category but means no
 * filter, and any other id is compared with NoteList.category.
 */
private val categories = listOf(
    "all" to "Все",
    "movies" to "Фильмы",
    "shopping" to "Покупки",
    "tasks" to "Задачи",
    "general" to "Заметки"
)

/** The card style of the settings screen. */
internal fun Modifier.glassCard(): Modifier = this
    .fillMaxWidth()
    .clip(RoundedCornerShape(22.dp))
    .background(ObsidianSurfaceElevated)
    .border(1.dp, GlassBorder, RoundedCornerShape(22.dp))
    .padding(18.dp)

@Composable
fun ListsScreen(modifier: Modifier = Modifier) {
    val repository = remember { AvtexApplication.instance.notesRepository }
    val lists by repository.listsFlow.collectAsState()
    // remember, not rememberSaveable, so the chosen chip and the draft text reset to all and empty
    // after a configuration change or when the screen leaves composition.
    val selectedCategory = remember { mutableStateOf("all") }
    val newItemText = remember { mutableStateOf("") }
    val coroutineScope = rememberCoroutineScope()
    // Both handlers may be null; the ?. calls on the header icons then make a tap do nothing.
    val onVoiceInput = LocalVoiceInputLauncher.current
    val onRequestRoleNotes = LocalRoleNotesRequester.current
    // Recomputed on each recomposition. Example: with lists of categories movies, shopping and
    // tasks and the movies chip selected, only the movies list remains; a list whose category
    // matches no chip id appears only under all.
    val shown = if (selectedCategory.value == "all") lists else lists.filter { it.category == selectedCategory.value }

    Column(modifier = modifier.fillMaxSize().background(ObsidianBg).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Списки", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = TextPrimary, modifier = Modifier.weight(1f))
            IconButton(onClick = { onRequestRoleNotes?.invoke() }) {
                Icon(Icons.Default.EditNote, contentDescription = "Приложение заметок по умолчанию", tint = TextMuted)
            }
            IconButton(onClick = { onVoiceInput?.invoke() }) {
                Icon(Icons.Default.Mic, contentDescription = "Голосовая заметка", tint = NeonViolet)
            }
        }
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A chip is selected when its id equals the current filter, and tapping it just
            // replaces the filter value.
            categories.forEach { (id, label) ->
                FilterChip(
                    selected = selectedCategory.value == id,
                    onClick = { selectedCategory.value = id },
                    label = { Text(label) },
                    colors = FilterChipDefaults.filterChipColors(selectedContainerColor = NeonViolet.copy(alpha = 0.35f))
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = newItemText.value,
                onValueChange = { newItemText.value = it },
                modifier = Modifier.weight(1f),
                label = { Text("Новый элемент") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp)
            )
            // The closure gets the MutableState holders rather than their values, so it reads
            // category and text when the coroutine runs. The button is disabled while the text is
            // blank, and the launch uses the composition's scope, which is cancelled when the
            // screen leaves composition.
            IconButton(
                onClick = {
                    coroutineScope.launch(
                        block = ListsScreenAddItemClosure(repository, selectedCategory, newItemText)
                    )
                },
                enabled = newItemText.value.isNotBlank()
            ) {
                Icon(Icons.Default.Add, contentDescription = "Добавить", tint = NeonViolet)
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        LazyColumn(
            contentPadding = PaddingValues(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Built from the same shown list as the count, key and content type, so index n always
            // refers to shown[n].
            val card = ListsScreenListCardClosure(shown, coroutineScope, repository)
            // Keys come from each list's id, and Compose rejects duplicate keys within one
            // LazyColumn, so ids must be unique among the shown lists.
            items(
                shown.size,
                key = ListsScreenItemKeyClosure({ it.id }, shown),
                contentType = ListsScreenItemContentTypeClosure(
                    ListsScreenDefaultContentTypeClosure, shown
                )
            ) { index -> card(this, index) }
        }
    }
}

/**
 * Toggle and delete only report the item to the caller, which decides what changes.
 */
@Composable
fun ListCard(list: NoteList, onToggleItem: (NoteItem) -> Unit, onDeleteItem: (NoteItem) -> Unit) {
    Box(modifier = Modifier.glassCard()) {
        Column {
            Text(list.title, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
            // An empty list shows a placeholder line, and the forEach below then emits nothing.
            if (list.items.isEmpty()) {
                Text("Пусто", fontSize = 12.sp, color = TextMuted)
            }
            list.items.forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The new checked value is ignored; the box reflects item.isCompleted only, so
                    // it changes once the caller updates the item and the list recomposes.
                    Checkbox(
                        checked = item.isCompleted,
                        onCheckedChange = { onToggleItem(item) },
                        colors = CheckboxDefaults.colors(checkedColor = NeonViolet)
                    )
                    // Completed items are muted and struck through; weight 1f gives the title the
                    // space between checkbox and delete icon.
                    Text(
                        item.title,
                        modifier = Modifier.weight(1f),
                        fontSize = 14.sp,
                        color = if (item.isCompleted) TextMuted else TextPrimary,
                        textDecoration = if (item.isCompleted) TextDecoration.LineThrough else null
                    )
                    IconButton(onClick = { onDeleteItem(item) }) {
                        Icon(Icons.Default.Delete, contentDescription = "Удалить", tint = TextMuted)
                    }
                }
            }
        }
    }
}
