/*
 * Implements a suspend function over a coroutine scope that stores one text item in the app-wide
 * notes repository, then shows a long confirmation toast and writes a success log entry; any
 * exception instead goes to Logcat and a short error toast.
 */
package com.example.avtex

import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

// Saves a note dictated to the assistant and reports the outcome to the user
internal class MainActivityRouteAndSaveNoteClosure(
    private val cleanText: String,
    private val targetList: String,
    private val category: String,
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Repositories are looked up on the application singleton at call time, so it must be
            // initialised before invocation.
            val notesRepository = AvtexApplication.instance.notesRepository
            notesRepository.addNoteItem(cleanText, targetList, category)
            Toast.makeText(
                activity,
                "\u2705 Avtex: Записано в «$targetList»:\n$cleanText",
                Toast.LENGTH_LONG
            ).show()
            // Runs only after addNoteItem returned without throwing.
            AvtexApplication.instance.settingsRepository.addLog(
                "Assistant",
                "Голосовая заметка: \"$cleanText\" в список \"$targetList\"",
                true
            )
        } catch (e: Exception) {
            // One catch covers the save, the toast and addLog, so an addLog failure after a
            // successful save still shows the error toast.
            Log.e("AvtexMainActivity", "Failed to save note from assistant", e)
            Toast.makeText(
                activity,
                "Ошибка сохранения: ${e.localizedMessage}",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
