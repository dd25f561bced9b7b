/*
 * Two connector modes; AppSettings defaults hacMode to WEBHOOK.
 */
package com.example.avtex.data

enum class HacMode {
    WEBHOOK, REST
}
