/*
 * Covers the lists tab. The UI tests type into the new-item field, tap the toggle or delete
 * control, and wait until the notes repository reflects the change. Three tests check which
 * activity an icon starts by reading the shadow activity's next started intent; for the notes-role
 * icon the result depends on whether RoleManager offers ROLE_NOTES. The last two tests skip the UI
 * and call ListsScreenAddItemClosure and the repository directly. They check how each category
 * maps to a list and which statuses a toggle cycles through.
 */
package com.example.avtex.ui

import android.app.role.RoleManager
import android.provider.Settings
import android.speech.RecognizerIntent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.avtex.MainActivity
import com.example.avtex.allItems
import com.example.avtex.app
import com.example.avtex.awaitItem
import com.example.avtex.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListsScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Waits on the repository rather than the screen because the add is stored asynchronously. The
     * final check then confirms the list displays the new item.
     */
    private fun openListsAndAdd(text: String) {
        compose.onNodeWithText("Списки").performClick()
        compose.onNodeWithText("Новый элемент").performTextInput(text)
        compose.onNodeWithContentDescription("Добавить").performClick()
        compose.waitUntil(5000) { allItems().any { it.title == text } }
        compose.onNodeWithText(text).assertExists()
    }

    /**
     * Returns null when the tap starts no activity, so a failing assertion shows a null action
     * instead of crashing.
     */
    private fun clickAndGetStartedAction(description: String): String? {
        compose.onNodeWithText("Списки").performClick()
        compose.onNodeWithContentDescription(description).performClick()
        return shadowOf(compose.activity).nextStartedActivity?.action
    }

    @Test
    fun addedItemShowsInMoviesListFromAllView() {
        openListsAndAdd("Дюна")
        // The tab opens on the all view, and an item added there lands in the movies list, as the
        // closure test also shows for "all".
        assertEquals("Фильмы на просмотр", awaitItem("Дюна").first.title)
    }

    @Test
    fun checkingItemOffMarksItDone() {
        openListsAndAdd("Дюна")
        // With one item there is one toggleable node; ticking it stores the movie done status
        // "watched".
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(5000) { allItems().single().status == "watched" }
        compose.onNode(isToggleable()).assertIsOn()
    }

    @Test
    fun deletingItemRemovesIt() {
        openListsAndAdd("Дюна")
        compose.onNodeWithContentDescription("Удалить").performClick()
        compose.waitUntil(5000) { allItems().isEmpty() }
        compose.onNodeWithText("Дюна").assertDoesNotExist()
    }

    @Test
    fun voiceButtonStartsSpeechRecognition() {
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, clickAndGetStartedAction("Голосовая заметка"))
    }

    @Test
    fun notesRoleActionOpensDefaultAppsWhereRoleIsUnavailable() {
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, clickAndGetStartedAction("Приложение заметок по умолчанию"))
    }

    @Test
    fun notesRoleActionRequestsRoleWhereAvailable() {
        // Without this line the same tap opens default-app settings, as the previous test checks.
        // Adding ROLE_NOTES as available makes the tap request the role instead.
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_NOTES)
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, clickAndGetStartedAction("Приложение заметок по умолчанию"))
    }

    @Test
    fun addClosureMapsCategoryToList() = runBlocking {
        // Each category maps to the title of the list it should land in and the category stored on
        // the item; "all" goes to the movies list.
        val cases = listOf(
            "all" to ("Фильмы на просмотр" to "movies"),
            "movies" to ("Фильмы на просмотр" to "movies"),
            "shopping" to ("Покупки" to "shopping"),
            "tasks" to ("Задачи" to "tasks"),
            "general" to ("Быстрые заметки" to "general")
        )
        for ((category, expected) in cases) {
            // The text is padded, but awaitItem matches "item X" exactly, so the closure must trim
            // the input. It must also clear the text state, which the next assertion checks.
            val text = mutableStateOf("  item $category ")
            // invoke(this) runs the closure in the runBlocking coroutine scope.
            ListsScreenAddItemClosure(app.notesRepository, mutableStateOf(category), text).invoke(this)
            assertEquals("", text.value)
            assertEquals(expected, awaitItem("item $category").first.let { it.title to it.category })
        }
    }

    @Test
    fun toggleFollowsStatusRulesOfEachList() = runBlocking {
        val repository = app.notesRepository
        // Each item is paired with its expected statuses: the starting status, the done status,
        // then the starting one again, so two toggles end where they began.
        for ((item, statuses) in listOf(
            repository.addNoteItem("Дюна", "Фильмы на просмотр", "movies") to listOf("want_to_watch", "watched", "want_to_watch"),
            repository.addNoteItem("Хлеб", "Покупки", "shopping") to listOf("todo", "completed", "todo")
        )) {
            var current = item
            assertEquals(statuses[0], current.status)
            for (next in statuses.drop(1)) {
                repository.toggleItem(current)
                // The toggle is stored later, so the loop waits for the new status and then
                // rereads the item, because current is only a snapshot.
                waitFor("status $next") { allItems().any { it.id == item.id && it.status == next } }
                current = allItems().single { it.id == item.id }
                assertEquals(next != statuses[0], current.isCompleted)
            }
        }
    }
}
