package com.example.avtex.ui

object ListsScreenListsScreenLambdaInlinedItemsDefaultClosure12x0x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
