/*
 * Captures short text from several entry points and saves it as notes: speech recognition,
 * note-creation intents, text selection, shares, xflow deep links and plain string extras. Every
 * path ends in routeAndSaveNote, which picks a list and category with keyword rules in
 * resolveListAndCategory and then runs the save in a coroutine. The activity also hosts the
 * Compose UI. It passes its voice-input and notes-role functions to the screens through two
 * CompositionLocals, so a screen can start them without a reference to the activity. Dictation
 * results return through a registered result callback and re-enter the same save path as incoming
 * intents.
 */
package com.example.avtex

import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.speech.RecognizerIntent
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope
import com.example.avtex.theme.AvtexTheme
import kotlinx.coroutines.launch

// 🦾 Shared CompositionLocal for Voice Input activation
val LocalVoiceInputLauncher = compositionLocalOf<(() -> Unit)?> { null }

// 📊 Shared CompositionLocal for requesting the notes role
val LocalRoleNotesRequester = compositionLocalOf<(() -> Unit)?> { null }

class MainActivity : ComponentActivity() {

    /**
     * This launcher is registered as a property initializer, so registration happens during
     * construction and before the activity is started, as the Activity Result API requires.
     */
    private val speechRecognizerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            val results = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            // The recognizer orders EXTRA_RESULTS by likelihood, so only the top hypothesis is
            // kept. An empty or missing list gives null, and nothing is saved.
            val recognizedText = results?.firstOrNull()
            if (!recognizedText.isNullOrBlank()) {
                // A null preferred list means the target list is chosen only from keywords in the
                // spoken text.
                routeAndSaveNote(recognizedText, null)
            }
        }
    }

    /**
     * A cancelled or denied role request returns a code other than RESULT_OK and is silently
     * ignored.
     */
    private val roleRequestLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            Toast.makeText(this, "Avtex назначен приложением заметок по умолчанию!", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Handle the intent that launched the app (once: not again when the activity is re-created)
        if (savedInstanceState == null) handleIncomingIntent(intent)

        enableEdgeToEdge()
        setContent {
            AvtexTheme {
                // remember keeps the same lambda instance across recompositions, so readers of the
                // CompositionLocal do not get a new value on each pass.
                val onVoiceInputRequested = remember { {
                    launchVoiceInput()
                } }

                val onRequestRoleNotes = remember { {
                    requestDefaultNotesRole()
                } }
                
                // Outside this provider both locals keep their default of null, so any consumer
                // must handle a missing launcher.
                CompositionLocalProvider(
                    LocalVoiceInputLauncher provides onVoiceInputRequested,
                    LocalRoleNotesRequester provides onRequestRoleNotes
                ) {
                    MainNavigation()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Handles intents delivered to an already running instance, so a second share or note
        // request is processed as well.
        handleIncomingIntent(intent)
    }

    /**
     * The recognizer is fixed to Russian free-form speech. This function is public, so anything
     * holding the activity can start dictation, not only the Compose local.
     */
    fun launchVoiceInput() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Скажите заметку, задачу или фильм...")
        }

        // launch throws when no app handles ACTION_RECOGNIZE_SPEECH. The exception is caught, so
        // the user sees a toast instead of a crash.
        try {
            speechRecognizerLauncher.launch(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Speech recognizer not available", e)
            Toast.makeText(this, "Голосовой ввод недоступен на этом устройстве", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * ROLE_NOTES exists only from API 34, so older devices go straight to the settings fallback.
     * After the role dialog is launched the function returns early. An unavailable role or any
     * exception falls through to the default-apps settings screen, and if that screen cannot open
     * either, a toast describes the manual path.
     */
    fun requestDefaultNotesRole() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                val roleManager = getSystemService(RoleManager::class.java)
                // isRoleAvailable is false on devices that do not support the notes role, which
                // also sends control to the fallback.
                if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_NOTES)) {
                    val intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_NOTES)
                    roleRequestLauncher.launch(intent)
                    return
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to request ROLE_NOTES", e)
            }
        }
        
        // Fallback: open system default apps settings
        try {
            val intent = Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(
               this, 
               "Откройте: Настройки -> Приложения -> Приложения по умолчанию", 
               Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Intent kinds are checked in a fixed order, and the function stops at the first one that
     * yields text. Both note-creation actions always return here, starting dictation when they
     * carry no text. Process-text and share return only when they carry text; otherwise they fall
     * through to the deep-link and extras checks.
     */
    private fun handleIncomingIntent(intent: Intent?) {
        if (intent == null) return

        val action = intent.action
        Log.d(TAG, "Incoming intent action: $action, data: ${intent.data}")

        // 1. Standard Android CREATE_NOTE intent
        if (action == "android.intent.action.CREATE_NOTE") {
            // The title is used as the body when there is no body, so a title-only note is still
            // saved.
            val text = intent.getStringExtra(Intent.EXTRA_TEXT) 
                ?: intent.getStringExtra(Intent.EXTRA_TITLE)
            val title = intent.getStringExtra(Intent.EXTRA_TITLE)

            if (!text.isNullOrBlank()) {
                // Example: title "Список" and text "хлеб" give "Список: хлеб". With only a title,
                // text equals title, so the title is used alone and no duplicated prefix appears.
                val mainText = if (!title.isNullOrBlank() && title != text) {
                    "$title: $text"
                } else {
                    text
                }
                routeAndSaveNote(mainText, null)
            } else {
                // If it's a CREATE_NOTE intent with no text, launch voice input!
                launchVoiceInput()
            }
            return
        }

        // 2. Google Assistant Create Note action
        if (action == "com.google.android.gms.actions.CREATE_NOTE") {
            // The Assistant's own extra keys are tried first, then the standard EXTRA_TEXT.
            val text = intent.getStringExtra("com.google.android.gms.actions.extra.TEXT")
                ?: intent.getStringExtra(Intent.EXTRA_TEXT)
            val title = intent.getStringExtra("com.google.android.gms.actions.extra.NAME")

            if (!text.isNullOrBlank()) {
                val mainText = if (!title.isNullOrBlank() && title != text) {
                    "$title: $text"
                } else {
                    text
                }
                routeAndSaveNote(mainText, null)
            } else {
                launchVoiceInput()
            }
            return
        }

        // 3. Process Text Action (ACTION_PROCESS_TEXT)
        if (action == Intent.ACTION_PROCESS_TEXT) {
            // The selected text may arrive as a styled CharSequence; toString drops its spans.
            val text = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString()
            if (!text.isNullOrBlank()) {
                routeAndSaveNote(text, null)
                return
            }
        }

        // 4. Share Text Action (ACTION_SEND with text/*)
        if (action == Intent.ACTION_SEND && intent.type?.startsWith("text/") == true) {
            val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)
            val sharedTitle = intent.getStringExtra(Intent.EXTRA_SUBJECT)
            if (!sharedText.isNullOrBlank()) {
                // The subject is joined with an em dash here, unlike the colon used for
                // note-creation titles.
                val mainText = if (!sharedTitle.isNullOrBlank()) {
                    "$sharedTitle — $sharedText"
                } else {
                    sharedText
                }
                routeAndSaveNote(mainText, null)
                return
            }
        }

        // 5. Deep links (xflow://...)
        val data = intent.data
        // Only the xflow scheme is handled. Any other URI skips to the extras check.
        if (data != null && data.scheme == "xflow") {
            val host = data.host ?: ""
            val path = data.path ?: ""
            
            // Voice input trigger
            if (host == "voice" || path.contains("record")) {
                launchVoiceInput()
                return
            }

            // Several parameter names are accepted, and the first one present wins: list_name
            // beats name, and name beats list.
            val listName = data.getQueryParameter("list_name") 
                ?: data.getQueryParameter("name") 
                ?: data.getQueryParameter("list")
            val noteText = data.getQueryParameter("item_name") 
                ?: data.getQueryParameter("item") 
                ?: data.getQueryParameter("note_text")
                ?: data.getQueryParameter("text")
                ?: data.getQueryParameter("note_title")

            // A deep link that is not a voice trigger and has no item text falls through to the
            // extras check.
            if (!noteText.isNullOrBlank()) {
                routeAndSaveNote(noteText, listName)
                return
            }
        }

        // 6. Intent extras from other apps
        val extras = intent.extras
        // Other apps may send fields as plain string extras. The first matching key wins, and if
        // no text key is present, nothing is saved.
        if (extras != null) {
            val noteText = extras.getString("itemListElement.name")
                ?: extras.getString("item_name")
                ?: extras.getString("note.text")
                ?: extras.getString("note_text")
                ?: extras.getString("text")
            val listName = extras.getString("itemList.name")
                ?: extras.getString("list_name")
                ?: extras.getString("category")

            if (!noteText.isNullOrBlank()) {
                routeAndSaveNote(noteText, listName)
            }
        }
    }

    /**
     * Text is trimmed before the blank check, so whitespace-only input is dropped. The list and
     * category are resolved on the calling thread, and saving runs in lifecycleScope, which is
     * cancelled when the activity is destroyed.
     */
    private fun routeAndSaveNote(rawText: String, preferredList: String?) {
        val cleanText = rawText.trim()
        if (cleanText.isBlank()) return

        // 1. Determine target listName and category
        val (listName, category) = resolveListAndCategory(cleanText, preferredList)

        // 2. Save in the background
        lifecycleScope.launch(
            block = MainActivityRouteAndSaveNoteClosure(cleanText, listName, category, this@MainActivity)
        )
    }

    /**
     * Returns a pair of list name and category key. An explicit list keeps its own name, and only
     * its category comes from keywords in that name. Without one, the text picks one of four fixed
     * lists. Branches are tested top to bottom, so text that matches several groups goes to the
     * first: movies, then shopping, then tasks.
     */
    private fun resolveListAndCategory(text: String, preferredList: String?): Pair<String, String> {
        // Kotlin's lowercase() uses an invariant locale, which makes the keyword checks
        // case-insensitive for both Cyrillic and Latin text.
        val lower = text.lowercase()
        
        // Check explicit preferred list first
        if (!preferredList.isNullOrBlank()) {
            val normPreferred = preferredList.lowercase()
            return when {
                // Substring checks let word stems match inflected forms. For example, a preferred
                // list "Movie night" lowercases to contain "movie" and yields ("Movie night",
                // "movies").
                normPreferred.contains("фильм") || normPreferred.contains("кино") || normPreferred.contains("сериал") || normPreferred.contains("movie") -> preferredList to "movies"
                normPreferred.contains("покупк") || normPreferred.contains("маг") || normPreferred.contains("купить") || normPreferred.contains("shop") -> preferredList to "shopping"
                normPreferred.contains("задач") || normPreferred.contains("дело") || normPreferred.contains("task") || normPreferred.contains("todo") -> preferredList to "tasks"
                else -> preferredList to "general"
            }
        }

        // Inspect message content for keywords
        return when {
            lower.contains("фильм") || lower.contains("сериал") || lower.contains("кино") || lower.contains("посмотреть") || lower.contains("сезон") || lower.contains("актер") || lower.contains("режиссер") || lower.contains("movie") || lower.contains("cinema") -> {
                "Фильмы на просмотр" to "movies"
            }
            // Example: "Купить молоко" lowercases to "купить молоко", misses every movie keyword,
            // contains "купить", and so returns ("Покупки", "shopping").
            lower.contains("купить") || lower.contains("покупки") || lower.contains("магазин") || lower.contains("взять") || lower.contains("продукты") || lower.contains("цена") || lower.contains("аптек") || lower.contains("buy") || lower.contains("shop") -> {
                "Покупки" to "shopping"
            }
            lower.contains("задача") || lower.contains("сделать") || lower.contains("напомни") || lower.contains("позвонить") || lower.contains("отправить") || lower.contains("todo") -> {
                "Задачи" to "tasks"
            }
            else -> {
                "Быстрые заметки" to "general"
            }
        }
    }

    companion object {
        /**
         * This log tag is shared by the failure logs and the incoming-intent trace.
         */
        private const val TAG = "AvtexMainActivity"
    }
}
