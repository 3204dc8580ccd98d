package com.valmetia.imemodule

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.valmetia.imemodule.ui.activity.LoginActivity
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The run command (README): starts the app as the launcher does, against the backend stand-in,
 * and saves a picture of each screen it reaches in target/screens. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppRun : AppTest() {

    private val screens = File("target/screens").apply { mkdirs() }

    private fun save(activity: Activity, name: String) {
        idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(screens, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.absolutePath}")
    }

    @Test
    fun run() {
        println("Backend stand-in: ${backend.url()}")
        val splash = launch()
        save(splash, "1-splash")
        afterSplash(splash)
        save(follow(splash, LoginActivity::class.java), "2-login")
    }
}
