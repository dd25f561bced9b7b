/*
 * Creates and versions a local SQLite store of lists and their items, and seeds two default lists
 * when the database is first created. onCreate builds the lists table, then the items table, whose
 * list_id points at lists.id, and then inserts the seed rows. onUpgrade drops both tables and
 * calls onCreate again, so any version change throws away every stored row.
 */
package com.example.avtex.notes

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class XFlowDatabaseHelper(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE ${TABLE_LISTS} (
                id TEXT PRIMARY KEY,
                title TEXT NOT NULL,
                category TEXT NOT NULL,
                description TEXT,
                color TEXT,
                icon TEXT,
                created_at INTEGER NOT NULL
            )
        """.trimIndent()
        )

        // Each item belongs to one list through list_id, and it is declared to be removed when its
        // list row is deleted.
        db.execSQL(
            """
            CREATE TABLE ${TABLE_ITEMS} (
                id TEXT PRIMARY KEY,
                list_id TEXT NOT NULL,
                title TEXT NOT NULL,
                description TEXT,
                is_completed INTEGER NOT NULL DEFAULT 0,
                status TEXT NOT NULL,
                priority TEXT NOT NULL,
                metadata TEXT,
                created_at INTEGER NOT NULL,
                FOREIGN KEY(list_id) REFERENCES ${TABLE_LISTS}(id) ON DELETE CASCADE
            )
        """.trimIndent()
        )

        // Default lists
        val now = System.currentTimeMillis()
        // The default lists use fixed string ids, so the same ids exist on every fresh install.
        // Color and icon are left null.
        val moviesList = ContentValues().apply {
            put("id", "list-movies-default")
            put("title", "Фильмы на просмотр")
            put("category", "movies")
            put("description", "Список фильмов и сериалов")
            put("created_at", now)
        }
        db.insert(TABLE_LISTS, null, moviesList)

        val shoppingList = ContentValues().apply {
            put("id", "list-shopping-default")
            put("title", "Покупки")
            put("category", "shopping")
            put("description", "Список покупок")
            put("created_at", now)
        }
        db.insert(TABLE_LISTS, null, shoppingList)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The referencing items table is dropped before the lists table it points to.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_ITEMS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_LISTS")
        onCreate(db)
    }

    companion object {
        private const val DATABASE_NAME = "xflow_notes.db"
        /**
         * Raising this number makes onUpgrade run on existing installs, which recreates the schema
         * empty apart from the two seed lists.
         */
        private const val DATABASE_VERSION = 1
        const val TABLE_LISTS = "lists"
        const val TABLE_ITEMS = "items"
    }
}
