package io.evvitra.support

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The app's start here (README): launches MainActivity in Robolectric, its host, against the stub
 * server, with an optional `-Dstart.uri=evvitra-support://…` intent, and saves the screen to
 * target/screens/start.png. Not a test: the default run skips it by name.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val host = HostRule()

    @Test fun start() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("start.uri")?.let { intent.data = Uri.parse(it) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        repeat(30) {
            Thread.sleep(100)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
        val view = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/screens/start.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved to $out")
        controller.pause().stop().destroy()
        ShadowLooper.idleMainLooper()
    }
}
