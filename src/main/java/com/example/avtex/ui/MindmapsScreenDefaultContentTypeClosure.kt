package com.example.avtex.ui

object MindmapsScreenDefaultContentTypeClosure : (Any?) -> Any? {
    override fun invoke(p1: Any?): Nothing? = null
}
