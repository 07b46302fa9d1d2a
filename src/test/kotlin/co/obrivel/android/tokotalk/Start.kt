/*
 * An end-to-end run that starts the app as a device would and writes screenshots. MainActivity is
 * launched against the local ShopServer, and its loaded URL and registered JavaScript interfaces
 * are printed. Then the SoftKeyboard service builds its input view, which is attached to a window
 * so that it lays out, and the products tab is opened until its list fills from the server. Both
 * screens are written as PNG files under target/.
 */
package co.obrivel.android.tokotalk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import co.obrivel.android.tokotalk.keyboard.SoftKeyboard
import co.obrivel.android.tokotalk.keyboard.products.ProductsView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** The README's start: the app run as a phone runs it, against the shop API's stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private val app = Host.start()

    private fun png(view: View, name: String) {
        // Draws in software into a bitmap of the view's current size; a view that is not laid out
        // has width or height 0, and createBitmap throws.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The target directory must already exist, or opening the stream throws; use closes the
        // stream even if compress fails.
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote target/$name.png")
    }

    @Test
    fun start() {
        // Set before launch, because the activity reads the saved endpoint when it starts.
        Host.useServer()
        println("shop API stand-in at ${Host.server.url}")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val web = shadowOf(main.webView)
        println("MainActivity loaded ${web.lastLoadedUrl}")
        // Prints which of the two bridge names the page has registered.
        println("JavaScript interfaces: " + listOf("AppConnector", AnalyticsWebInterface.TAG).filter { web.getJavascriptInterface(it) != null })
        png(main.window.decorView, "main")

        val keyboard = Robolectric.buildService(SoftKeyboard::class.java).create().get()
        // Called by hand in the order the input method framework uses, before the input view is
        // created.
        keyboard.onInitializeInterface()
        val input = keyboard.onCreateInputView() as ViewGroup
        // Adding the view to a window gives it a layout pass; Host.await then runs the main looper
        // until it has a height.
        app.getSystemService(WindowManager::class.java).addView(input, WindowManager.LayoutParams())
        Host.await { input.height > 0 }
        val tabs = input.findViewById<ViewGroup>(R.id.tab)
        println("keyboard tabs: " + (0 until tabs.childCount).map { (tabs.getChildAt(it) as TextView).text })
        // Child 1 is the second tab; the products view is then taken as the input view's last
        // child.
        tabs.getChildAt(1).performClick()
        val products = (input.getChildAt(input.childCount - 1) as ProductsView)
        // Waits until the list's RecyclerView has more than three rows bound.
        Host.await { products.childCount > 0 && (products.getChildAt(0) as RecyclerView).childCount > 3 }
        repeat(10) { // the product images come from the server on Picasso's threads
            // Sleeping gives those threads time, and idleFor runs what they posted to the main
            // looper: ten rounds of 100 ms, about a second in all.
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // The !! fails the test if the adapter never received its products.
        val adapter = (products.getChildAt(0) as RecyclerView).adapter as ProductsView.ItemsAdapter
        println("products tab lists: " + adapter.products!!.map { it.name })
        png(input, "keyboard")
    }
}
