/*
 * Sets up shared app state at process start: stores itself as a static instance, builds the
 * settings repository, notes repository and sync client with the application as context, then
 * registers one low-importance notification channel. Other code can reach these through instance
 * once onCreate has run.
 */
package com.example.avtex

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.example.avtex.data.SettingsRepository
import com.example.avtex.notes.NotesRepository
import com.example.avtex.notes.XFlowSyncClient

class AvtexApplication : Application() {

    lateinit var settingsRepository: SettingsRepository
        private set
    lateinit var notesRepository: NotesRepository
        private set
    lateinit var xflowSyncClient: XFlowSyncClient
        private set

    override fun onCreate() {
        super.onCreate()
        // Set before the repositories are built, so code running in their constructors can already
        // read instance.
        instance = this

        settingsRepository = SettingsRepository(this)
        notesRepository = NotesRepository(this)
        xflowSyncClient = XFlowSyncClient(this)

        createNotificationChannels()
    }

    private fun createNotificationChannels() {
        val trackingChannel = NotificationChannel(
            CHANNEL_ID_TRACKING,
            "Мониторинг XFlow",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Отображает текущий статус мониторинга и синхронизации"
            // Low importance means no sound for the status notification, and the badge is turned
            // off.
            setShowBadge(false)
        }

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose ID already exists doesn't add a second one, so repeating this
        // on every start causes no duplicates.
        notificationManager.createNotificationChannel(trackingChannel)
    }

    companion object {
        lateinit var instance: AvtexApplication
            private set
        const val CHANNEL_ID_TRACKING = "xflow_tracking_channel"
    }
}
