/*
 * Log record stamped with its creation time by default, with a flag for important entries.
 */
package com.example.avtex.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class LogEntry(
    val timestamp: Long = System.currentTimeMillis(),
    val tag: String,
    val message: String,
    val isImportant: Boolean = false
) {
    fun getFormattedTime(): String {
        // A new formatter is built on each call, using the device locale, the default time zone
        // and a 24-hour clock.
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }
}
