package com.example.avtex

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: Robolectric is the app's host here. Builds MainActivity through its normal lifecycle,
 * optionally with an incoming intent (-Dintent.action, -Dintent.type, -Dintent.text, -Dintent.data)
 * and the XFlow server address (-Dxflow.url), lets the background work finish, prints the lists
 * the app then holds and writes target/avtex-screenshot.png. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<AvtexApplication>()
        System.getProperty("xflow.url")?.let {
            // commit() writes before the activity is built, so its first read sees the given
            // address.
            app.getSharedPreferences("xflow_prefs", Context.MODE_PRIVATE).edit().putString("xflow_server_url", it).commit()
        }
        // Without -Dintent.action this is a plain launcher start with no note to save.
        val intent = Intent(app, MainActivity::class.java).setAction(System.getProperty("intent.action") ?: Intent.ACTION_MAIN)
        val data = System.getProperty("intent.data")?.let(Uri::parse)
        // Data and type are set together because setData and setType each clear the other.
        intent.setDataAndType(data, System.getProperty("intent.type"))
        System.getProperty("intent.text")?.let {
            // The same text goes into both extras, so it arrives whichever of ACTION_SEND or
            // ACTION_PROCESS_TEXT is used as the action.
            intent.putExtra(Intent.EXTRA_TEXT, it).putExtra(Intent.EXTRA_PROCESS_TEXT, it)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // There are 40 rounds, each with 100 ms of main-looper time and 50 ms of real sleep for
        // background threads. That is about 2 s of wall time in all.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
        for (list in app.notesRepository.listsFlow.value) {
            println("[${list.category}] ${list.title}")
            list.items.forEach { println("  - ${it.title} (${it.status})") }
        }
        val view = activity.window.decorView
        // After setup() the decor view has been laid out. createBitmap throws on a zero width or
        // height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory of the test run.
        val file = File("target/avtex-screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
