package com.example.avtex.ui

// Maps a list index to the content type of the item at that index.
class MindmapsScreenItemContentTypeClosure<Item>(
    val contentType: (Item) -> Any?,
    val items: List<Item>
) : (Int) -> Any? {
    /**
     * The index must be within items. An out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
