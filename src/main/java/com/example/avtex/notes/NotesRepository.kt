/*
 * Keeps note lists and their items in a local SQLite store and publishes them as a StateFlow
 * holding fully loaded lists. Every write (add, toggle, delete) runs on the IO dispatcher against
 * the writable database and then calls reload. Reload launches a background coroutine that
 * rebuilds the whole snapshot under a mutex and publishes it. Because reload only launches work,
 * listsFlow changes after the write call has returned. Adding an item also starts a best-effort
 * upload to a sync server, and a failure there is only logged.
 */
package com.example.avtex.notes

import android.content.ContentValues
import android.content.Context
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NotesRepository(private val context: Context) {

    private val dbHelper = XFlowDatabaseHelper(context)
    private val syncClient = XFlowSyncClient(context)
    /**
     * Reloads and background sync are launched here, so they are not tied to the caller's
     * coroutine.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Starts empty, so collectors see an empty list until the first load launched from init
     * finishes.
     */
    private val _listsFlow = MutableStateFlow<List<NoteList>>(emptyList())
    val listsFlow: StateFlow<List<NoteList>> = _listsFlow.asStateFlow()

    // One load at a time, in order: an earlier load must not overwrite a later one
    private val reloadMutex = Mutex()

    init {
        reload()
    }

    /**
     * Returns at once. The launched job waits for the mutex, then replaces the whole snapshot
     * rather than merging into it.
     */
    fun reload() {
        scope.launch {
            reloadMutex.withLock { _listsFlow.value = loadListsFromDb() }
        }
    }

    /**
     * Lists come newest first by created_at, and each list costs one more query for its own items,
     * also newest first, so three lists mean four queries. A null description becomes empty, and
     * null item metadata becomes "{}".
     */
    private suspend fun loadListsFromDb(): List<NoteList> = withContext(Dispatchers.IO) {
        val db = dbHelper.readableDatabase
        val resultLists = mutableListOf<NoteList>()

        val lCursor = db.query("lists", null, null, null, null, null, "created_at DESC")
        lCursor.use { cursor ->
            while (cursor.moveToNext()) {
                val listId = cursor.getString(cursor.getColumnIndexOrThrow("id"))
                val title = cursor.getString(cursor.getColumnIndexOrThrow("title"))
                val category = cursor.getString(cursor.getColumnIndexOrThrow("category"))
                val desc = cursor.getString(cursor.getColumnIndexOrThrow("description")) ?: ""
                val color = cursor.getString(cursor.getColumnIndexOrThrow("color"))
                val icon = cursor.getString(cursor.getColumnIndexOrThrow("icon"))
                val createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"))

                val itemsList = mutableListOf<NoteItem>()
                val iCursor = db.query("items", null, "list_id = ?", arrayOf(listId), null, null, "created_at DESC")
                iCursor.use { itCursor ->
                    while (itCursor.moveToNext()) {
                        itemsList.add(
                            NoteItem(
                                id = itCursor.getString(itCursor.getColumnIndexOrThrow("id")),
                                listId = listId,
                                title = itCursor.getString(itCursor.getColumnIndexOrThrow("title")),
                                description = itCursor.getString(itCursor.getColumnIndexOrThrow("description")) ?: "",
                                isCompleted = itCursor.getInt(itCursor.getColumnIndexOrThrow("is_completed")) == 1,
                                status = itCursor.getString(itCursor.getColumnIndexOrThrow("status")),
                                priority = itCursor.getString(itCursor.getColumnIndexOrThrow("priority")),
                                metadata = itCursor.getString(itCursor.getColumnIndexOrThrow("metadata")) ?: "{}",
                                createdAt = itCursor.getLong(itCursor.getColumnIndexOrThrow("created_at"))
                            )
                        )
                    }
                }
                resultLists.add(
                    NoteList(
                        id = listId,
                        title = title,
                        category = category,
                        description = desc,
                        color = color,
                        icon = icon,
                        items = itemsList,
                        createdAt = createdAt
                    )
                )
            }
        }
        return@withContext resultLists
    }

    suspend fun addNoteItem(
        title: String,
        listTitle: String = "Фильмы на просмотр",
        category: String = "movies",
        description: String = ""
    ): NoteItem = withContext(Dispatchers.IO) {
        val db = dbHelper.writableDatabase
        
        // Find existing list
        var listId: String? = null
        // Matches the trimmed title case-insensitively, so " Books" and "books" reach the same
        // list. If several rows match, the first one returned wins.
        val cursor = db.query("lists", arrayOf("id"), "LOWER(title) = LOWER(?)", arrayOf(listTitle.trim()), null, null, null)
        cursor.use { cur ->
            if (cur.moveToFirst()) {
                listId = cur.getString(0)
            }
        }

        // A new list takes the given category. An existing list keeps its stored category, while
        // the item's status below still follows the category passed in.
        if (listId == null) {
            listId = "list-${UUID.randomUUID()}"
            val values = ContentValues().apply {
                put("id", listId)
                put("title", listTitle.trim())
                put("category", category)
                put("description", "Список $listTitle")
                put("created_at", System.currentTimeMillis())
            }
            db.insert("lists", null, values)
        }

        val itemId = "item-${UUID.randomUUID()}"
        val ts = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("id", itemId)
            put("list_id", listId)
            put("title", title.trim())
            put("description", description)
            put("is_completed", 0)
            put("status", if (category == "movies") "want_to_watch" else "todo")
            put("priority", "normal")
            put("metadata", "{}")
            put("created_at", ts)
        }
        db.insert("items", null, values)

        // Called after both inserts, so the launched load can see the new list and item.
        reload()

        // Try triggering sync in background without waiting
        scope.launch {
            try {
                val prefs = context.getSharedPreferences("xflow_prefs", Context.MODE_PRIVATE)
                val serverUrl = prefs.getString("xflow_server_url", "https://notes-sync.example") ?: "https://notes-sync.example"
                // A stored blank URL turns sync off, while a missing key falls back to the
                // default.
                if (serverUrl.isNotBlank()) {
                    syncClient.syncItemToServer(serverUrl, title.trim(), listTitle.trim(), category)
                }
            } catch (e: Exception) {
                // Sync errors are caught and logged so they never reach the caller, which has
                // already received its item.
                Log.w("NotesRepository", "Background cloud sync failed: ${e.message}")
            }
        }

        // listId is non-null here because it was either found by the query or assigned above.
        return@withContext NoteItem(
            id = itemId,
            listId = listId!!,
            title = title.trim(),
            description = description,
            isCompleted = false,
            status = if (category == "movies") "want_to_watch" else "todo",
            createdAt = ts
        )
    }

    suspend fun toggleItem(item: NoteItem) = withContext(Dispatchers.IO) {
        val db = dbHelper.writableDatabase
        val nextCompleted = !item.isCompleted
        val nextStatus = if (nextCompleted) {
            if (item.status == "want_to_watch") "watched" else "completed"
        } else {
            if (item.status == "watched") "want_to_watch" else "todo"
        }

        val values = ContentValues().apply {
            put("is_completed", if (nextCompleted) 1 else 0)
            put("status", nextStatus)
        }
        // Only the flag and the status change. The row is matched by id, so an unknown id updates
        // nothing but still triggers a reload.
        db.update("items", values, "id = ?", arrayOf(item.id))
        reload()
    }

    suspend fun deleteItem(itemId: String) = withContext(Dispatchers.IO) {
        val db = dbHelper.writableDatabase
        // An unknown id removes no row, and the parent list row stays even after its last item is
        // deleted.
        db.delete("items", "id = ?", arrayOf(itemId))
        reload()
    }
}
