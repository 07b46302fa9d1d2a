package co.obrivel.android.tokotalk

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import com.google.firebase.FirebaseApp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.ShopServer

/**
 * The parts of a phone's host that Robolectric leaves out (the manifest's content providers, its
 * normal permissions), and the app's settings pointed at the shop's stand-in server.
 */
object Host {
    /**
     * Lazy and held by an object, so the server starts at first use and once per JVM.
     */
    val server by lazy { ShopServer().start() }
    const val KEY = "test-api-key"

    fun start(): Application {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK)
        // Clears earlier FirebaseApp instances, so the new application can initialise Firebase
        // again.
        FirebaseApp.clearInstancesForTest()
        // Each provider class named in the manifest must load from the test classpath.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
        return app
    }

    /** Stores the stand-in server as the chosen endpoint, through the values Prefs keeps. */
    fun useServer(apiKey: String? = KEY) {
        val prefs = App.prefs!!
        prefs.endpointName = "local"
        prefs.webBase = "http://localhost:${server.port}/web"
        prefs.obrivelBase = "http://localhost:${server.port}"
        prefs.landingBase = "http://localhost:${server.port}/shop"
        // apiBase is the server's own url, while the other bases are built from its port.
        prefs.apiBase = server.url
        prefs.apiKey = apiKey
    }

    /** Runs the main looper until [done] holds, for work that other threads hand back to it. */
    fun await(done: () -> Boolean) {
        // Ten-second deadline. Past it, check throws IllegalStateException("timed out").
        val until = System.currentTimeMillis() + 10000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            // Runs what is queued on the main looper. The sleep gives other threads time to post
            // more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
