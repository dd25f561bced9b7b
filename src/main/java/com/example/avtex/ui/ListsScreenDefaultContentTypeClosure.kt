/*
 * Gives every lazy list item the same null content type.
 */
package com.example.avtex.ui

object ListsScreenDefaultContentTypeClosure : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
