package com.example.avtex.engine

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import android.util.Log

/**
 * Significant Motion Trigger for wake detection.
 * Uses the one-shot hardware trigger sensor.
 */
class SignificantMotionTrigger(
    private val context: Context,
    private val onMotionDetected: () -> Unit
) {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val motionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)
    
    private var isArmed = false
    
    /**
     * Kept as one instance so cancelTriggerSensor receives the same listener that was requested.
     */
    private val triggerListener = object : TriggerEventListener() {
        override fun onTrigger(event: TriggerEvent) {
            Log.d(TAG, "Hardware Significant Motion Triggered!")
            // The sensor disables itself after firing, so the flag is cleared before the callback,
            // which may call arm() again.
            isArmed = false
            onMotionDetected()
        }
    }
    
    /**
     * Check if significant motion sensor is available on this device.
     */
    fun isAvailable(): Boolean = motionSensor != null
    
    /**
     * Arm the sensor to wait for one significant motion event.
     * @return true if successfully armed
     */
    fun arm(): Boolean {
        if (motionSensor == null) {
            Log.w(TAG, "Significant motion sensor not available")
            return false
        }
        
        // Cancel first so a repeat arm() leaves a single pending request.
        if (isArmed) {
            sensorManager.cancelTriggerSensor(triggerListener, motionSensor)
        }
        
        // The flag follows the request's result, so a refused request leaves it false.
        isArmed = sensorManager.requestTriggerSensor(triggerListener, motionSensor)
        Log.d(TAG, "Significant motion sensor armed: $isArmed")
        return isArmed
    }
    
    /**
     * Disarm the sensor.
     */
    fun disarm() {
        if (motionSensor != null && isArmed) {
            sensorManager.cancelTriggerSensor(triggerListener, motionSensor)
            isArmed = false
            Log.d(TAG, "Significant motion sensor disarmed")
        }
    }
    
    companion object {
        private const val TAG = "SignificantMotion"
    }
}
