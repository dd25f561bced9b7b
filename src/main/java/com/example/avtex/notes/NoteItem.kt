/*
 * Immutable entry linked to its list through listId.
 */
package com.example.avtex.notes

/**
 * createdAt defaults to construction time in epoch milliseconds.
 */
data class NoteItem(
    val id: String,
    val listId: String,
    val title: String,
    val description: String = "",
    val isCompleted: Boolean = false,
    val status: String = "todo",
    val priority: String = "normal",
    val metadata: String = "{}",
    val createdAt: Long = System.currentTimeMillis()
)
