package com.example.avtex.ui

// Maps a list index to the key of the item at that index.
class MindmapsScreenItemKeyClosure<Item>(
    val key: (Item) -> Any,
    val items: List<Item>
) : (Int) -> Any {
    /**
     * Keys must be unique across items, or LazyColumn throws on the duplicate.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
