package com.example.avtex

import android.os.Looper
import com.example.avtex.notes.NoteItem
import com.example.avtex.notes.NoteList
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs the main looper and lets the app's background threads work until [done] holds. */
fun waitFor(what: String = "condition", done: () -> Boolean) {
    // At most 100 rounds of 50 ms looper time plus 50 ms sleep, so about 5 s of wall time before
    // the test fails.
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
        // The condition is checked after each idle. Even a condition that is already true lets the
        // main looper run once.
        if (done()) return
        Thread.sleep(50)
    }
    fail("Timed out waiting for $what")
}

val app: AvtexApplication get() = AvtexApplication.instance

/** The list that holds the item titled [title], once the repository has it. */
fun awaitItem(title: String): Pair<NoteList, NoteItem> {
    var found: Pair<NoteList, NoteItem>? = null
    waitFor("item $title") {
        // If several lists hold the same title, the first list in the flow wins.
        found = app.notesRepository.listsFlow.value.firstNotNullOfOrNull { list ->
            list.items.firstOrNull { it.title == title }?.let { list to it }
        }
        found != null
    }
    return found!!
}

fun allItems(): List<NoteItem> = app.notesRepository.listsFlow.value.flatMap { it.items }
