/*
 * Returns null for every canvas row, so all share one type.
 */
package com.example.avtex.ui

object MindmapsScreenDefaultContentTypeClosure : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
