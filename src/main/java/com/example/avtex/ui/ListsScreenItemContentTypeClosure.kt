/*
 * Adapts a per-list content-type function to a position-based one by looking up items[index].
 */
package com.example.avtex.ui

import com.example.avtex.notes.NoteList

class ListsScreenItemContentTypeClosure(
    private val contentType: (NoteList) -> Any?,
    private val items: List<NoteList>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
