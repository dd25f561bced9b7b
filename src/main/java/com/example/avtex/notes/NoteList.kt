/*
 * Immutable list carrying its NoteItem entries; color and icon may be null.
 */
package com.example.avtex.notes

/**
 * Generated equality also compares items and createdAt.
 */
data class NoteList(
    val id: String,
    val title: String,
    val category: String = "general",
    val description: String = "",
    val color: String? = null,
    val icon: String? = null,
    val items: List<NoteItem> = emptyList(),
    val createdAt: Long = System.currentTimeMillis()
)
