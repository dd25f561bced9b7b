/*
 * Immutable snapshot of tracking state, connector mode, connector URLs and token, and detection
 * thresholds; every field has a default, so AppSettings() is usable as-is.
 */
package com.example.avtex.data

/**
 * Defaults are evaluated at each construction, so lastStateChangeMillis takes the creation time.
 */
data class AppSettings(
    val isTrackingActive: Boolean = false,
    val currentState: String = "AWAKE",
    val lastStateChangeMillis: Long = System.currentTimeMillis(),
    
    // Connector
    val hacMode: HacMode = HacMode.WEBHOOK,
    val hacWebhookUrl: String = "",
    val hacRestUrl: String = "",
    val hacToken: String = "",
    
    val inactivityMinutes: Int = 20,
    val confidenceThreshold: Int = 70,
    val broadcastIntents: Boolean = true,
    
    val lastHacStatus: String = "Готов к работе"
)
