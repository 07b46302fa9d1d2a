package co.obrivel.android.tokotalk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The README's start: the app run as a phone runs it, against the shop API's stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private val app = Host.start()

    private fun png(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote target/$name.png")
    }

    @Test
    fun start() {
        Host.useServer()
        println("shop API stand-in at ${Host.server.url}")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val web = shadowOf(main.webView)
        println("MainActivity loaded ${web.lastLoadedUrl}")
        println("JavaScript interfaces: " + listOf("AppConnector", AnalyticsWebInterface.TAG).filter { web.getJavascriptInterface(it) != null })
        png(main.window.decorView, "main")
    }
}
