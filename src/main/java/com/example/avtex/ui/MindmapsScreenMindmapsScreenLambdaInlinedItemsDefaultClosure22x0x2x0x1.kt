package com.example.avtex.ui

object MindmapsScreenMindmapsScreenLambdaInlinedItemsDefaultClosure22x0x2x0x1 : (Any?) -> Any? {
    override fun invoke(p1: Any?): Nothing? = null
}
