/*
 * Holds one canvas's summary data; only id and name have no defaults.
 */
package com.example.avtex.ui

data class CanvasItem(
    val id: String,
    val name: String,
    val description: String = "",
    val nodeCount: Int = 0,
    val isPublic: Boolean = false,
    val updatedAt: String = ""
)
