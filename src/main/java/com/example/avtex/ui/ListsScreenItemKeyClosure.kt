/*
 * Adapts a per-list key function to a position-based one; an out-of-range index throws.
 */
package com.example.avtex.ui

import com.example.avtex.notes.NoteList

class ListsScreenItemKeyClosure(
    private val key: (NoteList) -> Any,
    private val items: List<NoteList>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
