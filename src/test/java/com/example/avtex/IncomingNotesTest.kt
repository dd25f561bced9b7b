/*
 * Drives MainActivity under Robolectric with the intents sharing, text selection, note actions,
 * links, shortcuts and speech recognition produce, and checks which list title and category each
 * text lands in. Each launch makes the intent explicit and runs the full setup lifecycle; savedTo
 * then waits for the saved item and reduces it to a title-to-category pair. Two tests call
 * NotesRepository and the sync client directly, one against a mock server, and the last checks the
 * private list-resolution rules through reflection.
 */
package com.example.avtex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import com.example.avtex.notes.XFlowSyncClient
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Notes from other apps, links, the assistant and voice, through MainActivity; sync through NotesRepository. */
@RunWith(RobolectricTestRunner::class)
class IncomingNotesTest {
    /**
     * setClass makes any intent explicit for MainActivity, even one with no action; setup() drives
     * create, start, resume and visible before returning the activity.
     */
    private fun launch(intent: Intent): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup().get()

    /**
     * Reduces the first component of awaitItem's result to its title paired with its category, the
     * form every expected value below uses.
     */
    private fun savedTo(text: String) = awaitItem(text).first.let { it.title to it.category }

    /**
     * Only the action of the next started activity is compared, not its extras.
     */
    private fun assertStartsVoiceInput(intent: Intent): MainActivity {
        val activity = launch(intent)
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(activity).nextStartedActivity.action)
        return activity
    }

    @Test
    fun sharedTextIsSavedToItsListWithToastAndLog() {
        // Shared text with no list name is placed by its wording, here in the shopping list.
        launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Купить молоко"))
        assertEquals("Покупки" to "shopping", savedTo("Купить молоко"))
        waitFor("toast") { ShadowToast.getTextOfLatestToast()?.contains("Записано в «Покупки»") == true }
        // The save must also log an important entry tagged Assistant in the settings repository.
        assertTrue(app.settingsRepository.logsFlow.value.any { it.tag == "Assistant" && it.isImportant })
    }

    @Test
    fun recreatedActivityDoesNotSaveTheLaunchingNoteAgain() {
        // Recreating the activity keeps the same launching intent, and the test requires that it
        // still yields one item.
        val intent = Intent(Intent.ACTION_SEND).setClass(app, MainActivity::class.java).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Купить сыр")
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        awaitItem("Купить сыр")
        controller.recreate()
        // The pause gives a repeated save time to start before the always-true waitFor and the
        // count of exactly 1.
        Thread.sleep(500)
        waitFor("saves that were started") { true }
        assertEquals(1, allItems().count { it.title == "Купить сыр" })
    }

    @Test
    fun sharedTextWithSubjectIsJoined() {
        launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Дюна").putExtra(Intent.EXTRA_SUBJECT, "Кино"))
        // Subject and text are joined with a dash, subject first, before the list is chosen.
        assertEquals("Фильмы на просмотр" to "movies", savedTo("Кино — Дюна"))
    }

    @Test
    fun processTextIsSaved() {
        launch(Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "Позвонить маме"))
        assertEquals("Задачи" to "tasks", savedTo("Позвонить маме"))
    }

    @Test
    fun createNoteJoinsTitleAndText() {
        launch(Intent("android.intent.action.CREATE_NOTE").putExtra(Intent.EXTRA_TEXT, "хлеб").putExtra(Intent.EXTRA_TITLE, "Купить"))
        // Title and text are joined as title, colon, text.
        assertEquals("Покупки" to "shopping", savedTo("Купить: хлеб"))
    }

    @Test
    fun assistantCreateNoteIsSaved() {
        // This action carries text and name under its own extra keys, joined the same way, name
        // first.
        launch(
            Intent("com.google.android.gms.actions.CREATE_NOTE")
                .putExtra("com.google.android.gms.actions.extra.TEXT", "Идея приложения")
                .putExtra("com.google.android.gms.actions.extra.NAME", "Мысль")
        )
        assertEquals("Быстрые заметки" to "general", savedTo("Мысль: Идея приложения"))
    }

    @Test
    fun linkSavesItemToNamedList() {
        // list_name names the list and item gives the title; the category is still derived, here
        // movies.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("xflow://add?list_name=Кино&item=Дюна")))
        assertEquals("Кино" to "movies", savedTo("Дюна"))
    }

    @Test
    fun extrasFromOtherAppsAreSaved() {
        // With no action at all, the item_name and list_name extras alone are enough to save.
        launch(Intent().putExtra("item_name", "Батарейки").putExtra("list_name", "Магазин"))
        assertEquals("Магазин" to "shopping", savedTo("Батарейки"))
    }

    @Test
    fun blankTextSavesNothing() {
        launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "   "))
        // Waiting for the default lists first ensures an empty result is not just a repository
        // that has not loaded yet.
        waitFor("default lists") { app.notesRepository.listsFlow.value.isNotEmpty() }
        Thread.sleep(500)
        waitFor("saves that were started") { true }
        assertEquals(emptyList<Any>(), allItems())
    }

    @Test
    fun createNoteWithoutTextStartsVoiceInput() {
        assertStartsVoiceInput(Intent("android.intent.action.CREATE_NOTE"))
    }

    @Test
    fun voiceLinkStartsVoiceInput() {
        assertStartsVoiceInput(Intent(Intent.ACTION_VIEW, Uri.parse("xflow://voice")))
    }

    @Test
    fun shortcutOpensVoiceInput() {
        // Reads the shortcut from res/xml/shortcuts up to the first element named intent, builds
        // the intent a launcher would send from its action and data, and requires MainActivity as
        // target.
        val parser = app.resources.getXml(R.xml.shortcuts)
        while (parser.name != "intent") parser.next()
        val ns = "http://schemas.android.com/apk/res/android"
        val shortcut = Intent(parser.getAttributeValue(ns, "action"), Uri.parse(parser.getAttributeValue(ns, "data")))
        assertEquals(MainActivity::class.java.name, parser.getAttributeValue(ns, "targetClass"))
        assertStartsVoiceInput(shortcut)
    }

    @Test
    fun recognizedSpeechIsSaved() {
        val activity = launch(Intent("android.intent.action.CREATE_NOTE"))
        // CREATE_NOTE without text starts recognition for a result; the test answers that request
        // with RESULT_OK and one phrase.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(
            request.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Посмотреть новый сериал"))
        )
        assertEquals("Фильмы на просмотр" to "movies", savedTo("Посмотреть новый сериал"))
    }

    @Test
    fun newItemIsSyncedToXFlow() {
        // The mock server's address goes under the preference key the screens read, so the sync
        // request is sent there.
        MockWebServer().use { server ->
            app.getSharedPreferences("xflow_prefs", Context.MODE_PRIVATE).edit()
                .putString("xflow_server_url", server.url("/").toString()).commit()
            // The title is padded with spaces; the request body must carry it trimmed, along with
            // list title and category.
            runBlocking { app.notesRepository.addNoteItem(" Хлеб ", "Покупки", "shopping") }
            // Waits up to 5 seconds; a null result means no request arrived, and !! fails the
            // test.
            val request = server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS)!!
            assertEquals("/api/v1/lists/items", request.path)
            val body = JSONObject(request.body.readUtf8())
            assertEquals(listOf("Хлеб", "Покупки", "shopping"), listOf("title", "listTitle", "category").map(body::getString))
        }
    }

    @Test
    fun blankXFlowAddressFailsWithoutCrash() {
        app.getSharedPreferences("xflow_prefs", Context.MODE_PRIVATE).edit().putString("xflow_server_url", "").commit()
        val item = runBlocking { app.notesRepository.addNoteItem("Хлеб", "Покупки", "shopping") }
        assertEquals("Покупки", awaitItem("Хлеб").first.title)
        assertEquals("todo", item.status)
        assertTrue(runBlocking { XFlowSyncClient(app).syncItemToServer("", "Хлеб", "Покупки", "shopping") }.isFailure)
    }

    @Test
    fun listIsChosenByExplicitNameThenByKeywords() {
        val activity = launch(Intent(Intent.ACTION_MAIN))
        // The method is private, so it is reached through reflection, which also lets a null list
        // name through.
        val resolve = MainActivity::class.java.getDeclaredMethod("resolveListAndCategory", String::class.java, String::class.java)
        resolve.isAccessible = true
        // Each case is text, list name and expected title with category. Cases 1 and 4 share a
        // text but get different categories, so a given name decides the category; with no name or
        // a blank one each category maps to one fixed default title.
        val cases = listOf(
            Triple("Купить хлеб", "Мои сериалы", "Мои сериалы" to "movies"),
            Triple("Посмотреть фильм", "Магазин", "Магазин" to "shopping"),
            Triple("Хлеб", "Важное дело", "Важное дело" to "tasks"),
            Triple("Купить хлеб", "Разное", "Разное" to "general"),
            Triple("Новый сезон", null, "Фильмы на просмотр" to "movies"),
            Triple("Посмотреть, что купить", null, "Фильмы на просмотр" to "movies"),
            Triple("Аптека до 20:00", null, "Покупки" to "shopping"),
            Triple("Напомни отправить отчёт", null, "Задачи" to "tasks"),
            Triple("Просто мысль", null, "Быстрые заметки" to "general"),
            Triple("Просто мысль", "  ", "Быстрые заметки" to "general")
        )
        for ((text, list, expected) in cases) {
            // The message names the case as text / list so a failure shows which row broke.
            assertEquals("$text / $list", expected, resolve.invoke(activity, text, list))
        }
    }
}
