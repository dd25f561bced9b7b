package com.example.avtex.ui

// Maps a list index to the key of the item at that index.
class MindmapsScreenMindmapsScreenLambdaInlinedItemsDefaultClosure22x0x2x0x2<Item>(
    val key: (Item) -> Any,
    val items: List<Item>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
