/*
 * Binary sleep state with no unknown or intermediate value.
 */
package com.example.avtex.engine

enum class SleepState {
    AWAKE,
    ASLEEP
}
