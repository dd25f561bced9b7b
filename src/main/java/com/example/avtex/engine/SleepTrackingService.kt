/*
 * Runs a long-lived foreground service that decides whether the user is asleep or awake and
 * reports each change. Screen broadcasts, a significant-motion trigger and a manual toggle action
 * feed handleWakeupDetected, handleScreenOff and transitionToState, which own the in-memory
 * currentState and stateChangeTimestamp. The saved state in SettingsRepository is read back when
 * tracking starts, and the Google Sleep API is subscribed at the same time. Turning the screen off
 * while awake starts an inactivity countdown that ends in ASLEEP, while an unlock or motion while
 * asleep moves back to AWAKE. onCreate must run before onStartCommand, and onDestroy undoes its
 * setup and cancels the coroutine scope.
 */
package com.example.avtex.engine

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.example.avtex.AvtexApplication
import com.example.avtex.MainActivity
import com.example.avtex.data.SettingsRepository
import com.example.avtex.hac.HacClient
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.SleepSegmentRequest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SleepTrackingService : Service() {

    /**
     * SupervisorJob keeps one failed coroutine, such as a failing HAC call, from cancelling its
     * siblings; the whole scope is cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Read from the application singleton on each access rather than cached in the service.
     */
    internal val settingsRepository: SettingsRepository get() = AvtexApplication.instance.settingsRepository
    
    // Системные и внутренние компоненты
    internal lateinit var significantMotionTrigger: SignificantMotionTrigger
    /**
     * Both lateinit fields are assigned in onCreate and used from onStartCommand and onDestroy, so
     * nothing may touch them before onCreate.
     */
    internal lateinit var hacClient: HacClient
    /**
     * Handle of the single pending inactivity countdown; it is replaced on each screen-off while
     * awake and cancelled by any wakeup or stop.
     */
    private var inactivityJob: Job? = null
    /**
     * Volatile because the state is written under the monitor in transitionToState and from
     * initializeTracking on a Default-dispatcher thread, yet read without a lock from the main
     * thread and from coroutines.
     */
    @Volatile
    private var currentState: SleepState = SleepState.AWAKE
    /**
     * Set to construction time, then replaced by the saved value in initializeTracking and by the
     * clock on each transition; the notification shows it as HH:mm.
     */
    internal var stateChangeTimestamp: Long = System.currentTimeMillis()
    
    private var screenReceiver: BroadcastReceiver? = null
    /**
     * Kept so unsubscribeFromSleepApi removes updates with the same PendingIntent; it stays null
     * when the permission check fails.
     */
    private var sleepApiPendingIntent: PendingIntent? = null

    companion object {
        private const val TAG = "SleepTrackingService"
        private const val NOTIFICATION_ID = 1001
        private const val REQUEST_CODE_SLEEP_API = 2001
        
        /**
         * Actions accepted by onStartCommand; an unknown action matches no branch and only returns
         * START_STICKY.
         */
        const val ACTION_START_TRACKING = "com.example.avtex.ACTION_START_TRACKING"
        const val ACTION_STOP_TRACKING = "com.example.avtex.ACTION_STOP_TRACKING"
        const val ACTION_TEST_HAC = "com.example.avtex.ACTION_TEST_HAC"
        const val ACTION_MANUAL_TOGGLE = "com.example.avtex.ACTION_MANUAL_TOGGLE"

        @Volatile
        private var instance: SleepTrackingService? = null

        /**
         * Hands the classification to a coroutine on a fresh Default-dispatcher scope so the
         * caller returns at once; the closure receives repo, confidence, motion and context.
         */
        fun onSleepClassifyReceived(context: Context, confidence: Int, motion: Int, light: Int) {
            val repo = AvtexApplication.instance.settingsRepository
            CoroutineScope(Dispatchers.Default).launch(
                block = SleepTrackingServiceOnSleepClassifyReceivedClosure(repo, confidence, motion, context)
            )
        }

        /**
         * Completed segments are only logged and do not change currentState.
         */
        fun onSleepSegmentReceived(context: Context, start: Long, end: Long, status: Int) {
            Log.d(TAG, "SleepSegment completed: start=$start, end=$end, status=$status")
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "SleepTrackingService onCreate")
        hacClient = HacClient(this)
        // The trigger's callback counts as a wakeup, so it only changes state while ASLEEP.
        significantMotionTrigger = SignificantMotionTrigger(this) {
            // Callback от сенсора значительного движения
            handleWakeupDetected("significant_motion")
        }
        // Registered at creation rather than on start, so screen events are handled until
        // onDestroy whether or not tracking was started.
        registerScreenReceiver()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart by the system, is treated as a start, so tracking
        // resumes from the saved state.
        val action = intent?.action ?: ACTION_START_TRACKING
        Log.d(TAG, "onStartCommand action: $action")

        when (action) {
            ACTION_START_TRACKING -> {
                // Foreground is entered before the asynchronous initialization so the notification
                // is posted promptly.
                startForegroundServiceWithNotification()
                initializeTracking()
            }
            ACTION_STOP_TRACKING -> {
                stopTracking()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            ACTION_MANUAL_TOGGLE -> {
                // Flips the state: AWAKE becomes ASLEEP and anything else becomes AWAKE, always
                // with confidence 100; this path leaves inactivityJob running.
                val nextState = if (currentState == SleepState.AWAKE) SleepState.ASLEEP else SleepState.AWAKE
                transitionToState(nextState, "manual_toggle", 100)
            }
            ACTION_TEST_HAC -> {
                // Ручной тестовый вызов HAC
                serviceScope.launch {
                    val config = settingsRepository.getSettings()
                    val isAsleep = currentState == SleepState.ASLEEP
                    settingsRepository.addLog("HAC_TEST", "Отправка тестового запроса в Home Assistant...")
                    
                    // Sends the current state with source manual_test; the success message or
                    // error text of the returned Result is logged and stored as the HAC status.
                    val result = hacClient.sendSleepEvent(config, isAsleep, "manual_test")
                    result.onSuccess { msg ->
                        settingsRepository.addLog("HAC_TEST", "Тест успешен: $msg", isImportant = true)
                        settingsRepository.updateHacStatus("Тест успешен: $msg")
                    }.onFailure { err ->
                        settingsRepository.addLog("HAC_TEST", "Ошибка теста: ${err.localizedMessage}", isImportant = true)
                        settingsRepository.updateHacStatus("Ошибка: ${err.localizedMessage}")
                    }
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return START_STICKY
    }

    private fun startForegroundServiceWithNotification() {
        // The first text reflects currentState before initializeTracking restores the saved one;
        // updateNotification replaces it afterwards.
        val notification = buildNotification("Avtex: Мониторинг активности", "Статус: ${if (currentState == SleepState.ASLEEP) "Спит 🌙" else "Бодрствует ☀️"}")
        startForeground(NOTIFICATION_ID, notification)
    }

    private fun initializeTracking() {
        serviceScope.launch {
            val config = settingsRepository.getSettings()
            // Any saved value other than "ASLEEP" restores AWAKE.
            currentState = if (config.currentState == "ASLEEP") SleepState.ASLEEP else SleepState.AWAKE
            stateChangeTimestamp = config.lastStateChangeMillis
            
            settingsRepository.updateTrackingActive(true)
            settingsRepository.addLog("Engine", "Служба мониторинга сна запущена", isImportant = true)
            updateNotification()

            // Подключаемся к Google Sleep API
            subscribeToSleepApi()

            // Если пользователь спит, взводим сенсор значительного движения для быстрого детекта подъема
            if (currentState == SleepState.ASLEEP) {
                // Armed only while asleep, because its callback is used only to detect getting up.
                significantMotionTrigger.arm()
            }
        }
    }

    /**
     * The settings writes run first, then teardown, all inside one coroutine.
     */
    private fun stopTracking() {
        serviceScope.launch {
            settingsRepository.updateTrackingActive(false)
            settingsRepository.addLog("Engine", "Служба мониторинга остановлена", isImportant = true)
            
            // Отключаемся от систем
            significantMotionTrigger.disarm()
            unsubscribeFromSleepApi()
            inactivityJob?.cancel()
        }
    }

    // --- Монитор подъема (SCREEN_ON / USER_PRESENT) ---
    private fun registerScreenReceiver() {
        // SCREEN_ON alone only logs; only an unlock (USER_PRESENT) counts as a wakeup.
        screenReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    Intent.ACTION_SCREEN_ON -> {
                        Log.d(TAG, "Screen ON event received")
                    }
                    Intent.ACTION_SCREEN_OFF -> {
                        Log.d(TAG, "Screen OFF event received")
                        handleScreenOff()
                    }
                    Intent.ACTION_USER_PRESENT -> {
                        Log.d(TAG, "User unlocked device")
                        // Если пользователь разблокировал телефон, это явный признак бодрствования!
                        handleWakeupDetected("screen_unlocked")
                    }
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        // Screen on and off broadcasts are delivered only to receivers registered at runtime like
        // this one.
        registerReceiver(screenReceiver, filter)
    }

    private fun handleScreenOff() {
        // Когда экран выключается, если мы в состоянии бодрствования,
        // запускаем таймер бездействия (inactivityMinutes)
        if (currentState == SleepState.AWAKE) {
            // Cancelling the earlier countdown makes repeated screen-offs restart the wait instead
            // of stacking timers.
            inactivityJob?.cancel()
            inactivityJob = serviceScope.launch {
                val config = settingsRepository.getSettings()
                val delayMins = config.inactivityMinutes
                Log.d(TAG, "Starting inactivity countdown: $delayMins minutes")
                settingsRepository.addLog("Engine", "Экран выключен. Ожидание сна ($delayMins мин)...")
                
                // Minutes to milliseconds: 15 gives 15 * 60 * 1000 = 900,000 ms; cancelling the
                // job during this delay skips the rest.
                delay(delayMins * 60 * 1000L)
                
                // Если по истечении таймаута так и не проснулись, переводим в ASLEEP
                if (currentState == SleepState.AWAKE) {
                    // State is checked again after the delay because a manual toggle can reach
                    // ASLEEP without cancelling this job; transitionToState would then return
                    // early anyway.
                    settingsRepository.addLog("Engine", "Время покоя истекло ($delayMins мин). Переход в режим сна.", isImportant = true)
                    transitionToState(SleepState.ASLEEP, "inactivity_timer", 90)
                }
            }
        }
    }

    private fun handleWakeupDetected(source: String) {
        // Cancels the countdown even while AWAKE, so an unlock during the wait keeps the user
        // awake.
        inactivityJob?.cancel() // отменяем таймер бездействия, так как проснулись
        if (currentState == SleepState.ASLEEP) {
            Log.d(TAG, "Wakeup detected from source: $source")
            transitionToState(SleepState.AWAKE, source, 100)
        }
    }

    /**
     * Synchronized so the compare and set of currentState happen as one step when the receiver,
     * motion trigger and countdown race; a request for the current state returns before anything
     * is launched.
     */
    @Synchronized
    private fun transitionToState(newState: SleepState, source: String, confidence: Int) {
        if (currentState == newState) return
        
        currentState = newState
        stateChangeTimestamp = System.currentTimeMillis()
        
        // The rest of the transition runs in serviceScope off the caller's thread, built from the
        // new state, this service, the source and the confidence.
        serviceScope.launch(
            block = SleepTrackingServiceTransitionToStateClosure(newState, this, source, confidence)
        )
    }

    // --- Подписка на Google Sleep API ---
    private fun subscribeToSleepApi() {
        // Проверка разрешения на распознавание активности
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "ACTIVITY_RECOGNITION permission not granted for Sleep API")
            settingsRepository.addLog("SleepAPI", "Нет разрешения на активность. Используются аппаратные датчики движения.")
            return
        }

        try {
            val intent = Intent(this, SleepReceiver::class.java).apply {
                action = SleepReceiver.ACTION_SLEEP_API_EVENT
            }
            // From Android 12 the mutability flag must be explicit, and mutable lets the system
            // add sleep data to the broadcast; FLAG_UPDATE_CURRENT reuses the PendingIntent for
            // request code 2001 on a resubscribe.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            val pendingIntent = PendingIntent.getBroadcast(this, REQUEST_CODE_SLEEP_API, intent, flags)
            sleepApiPendingIntent = pendingIntent

            val request = SleepSegmentRequest.getDefaultSleepSegmentRequest()
            val client = ActivityRecognition.getClient(this)
            
            val task = client.requestSleepSegmentUpdates(pendingIntent, request)
            // Both listeners run later and only log, so the service keeps running whether or not
            // the subscription succeeds.
            task.addOnSuccessListener {
                Log.d(TAG, "Successfully subscribed to Google Sleep API")
                settingsRepository.addLog("SleepAPI", "Google Sleep API успешно подключен")
            }
            task.addOnFailureListener { e ->
                Log.e(TAG, "Failed to subscribe to Google Sleep API", e)
                settingsRepository.addLog("SleepAPI", "Не удалось подключить Google Sleep API: ${e.localizedMessage}")
            }
        } catch (ex: Exception) {
            // Synchronous errors while building the intent or client are only logged.
            Log.e(TAG, "Exception subscribing to Sleep API", ex)
        }
    }

    private fun unsubscribeFromSleepApi() {
        // Does nothing if subscribing never passed the permission check; the field is not cleared
        // afterwards, so a later call repeats the removal.
        sleepApiPendingIntent?.let { pi ->
            try {
                ActivityRecognition.getClient(this).removeSleepSegmentUpdates(pi)
                Log.d(TAG, "Unsubscribed from Sleep API")
            } catch (ex: Exception) {
                Log.e(TAG, "Error unsubscribing from Sleep API", ex)
            }
        }
    }

    // --- Уведомления Foreground Service ---
    private fun buildNotification(title: String, text: String): Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            // SINGLE_TOP reuses MainActivity when it is already on top instead of stacking a copy.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Ongoing and low priority, so the notification cannot be swiped away and stays quiet; it
        // uses the tracking channel from AvtexApplication.
        return NotificationCompat.Builder(this, AvtexApplication.CHANNEL_ID_TRACKING)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_idle_charging)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    /**
     * Re-posts under NOTIFICATION_ID, replacing the foreground notification in place; ASLEEP since
     * 23:40 shows title "Avtex: Спит 🌙" and text "Состояние с 23:40".
     */
    internal fun updateNotification() {
        val stateText = if (currentState == SleepState.ASLEEP) "Спит 🌙" else "Бодрствует ☀️"
        val timeStr = formatTime(stateChangeTimestamp)
        val notification = buildNotification("Avtex: $stateText", "Состояние с $timeStr")
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, notification)
    }

    internal fun formatTime(millis: Long): String {
        // A new formatter per call, since SimpleDateFormat is not thread-safe and this runs from
        // coroutines; HH gives 24-hour time in the device's default zone.
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        return sdf.format(Date(millis))
    }

    override fun onDestroy() {
        Log.d(TAG, "SleepTrackingService onDestroy")
        screenReceiver?.let {
            unregisterReceiver(it)
            screenReceiver = null
        }
        // Done directly here as well as in stopTracking, because the scope is cancelled right
        // after.
        significantMotionTrigger.disarm()
        unsubscribeFromSleepApi()
        // Cancelling the scope ends any inactivity countdown and any pending transition coroutine.
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * Only started, never bound, so binding returns null.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
