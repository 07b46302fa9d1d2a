/*
 * Robolectric tests of which URL MainActivity's WebView loads at start and which endpoint it
 * stores. Each test builds the activity with an intent and reads the last loaded URL from the
 * WebView's shadow. With no saved endpoint, a first launch stores production. A saved one, set
 * through Host.useServer, is reused, and deep links and newIntent paths load under its webBase.
 */
package co.obrivel.android.tokotalk

import android.content.Intent
import android.net.Uri
import co.obrivel.android.tokotalk.rest.EndPoint
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    private val app = Host.start()

    /**
     * Defaults to the launcher intent; setup runs create, start and resume before the URL is read.
     */
    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
            shadowOf(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().webView).lastLoadedUrl

    @Test
    fun firstLaunchStoresProductionAndLoadsItsWebBase() {
        // Production's name and apiBase are stored along with loading its webBase.
        assertEquals(EndPoint.PROD.webBase, launch())
        assertEquals(EndPoint.PROD.name, App.prefs!!.endpointName)
        assertEquals(EndPoint.PROD.apiBase, App.prefs!!.apiBase)
    }

    @Test
    fun firstLaunchByDeepLinkStoresProductionAndLoadsThePath() {
        // The deep link's path query 'orders/1' is appended to webBase after a slash.
        assertEquals("${EndPoint.PROD.webBase}/orders/1", launch(Intent(Intent.ACTION_VIEW, Uri.parse("tokotalk://open?path=orders/1"))))
        assertEquals(EndPoint.PROD.name, App.prefs!!.endpointName)
    }

    @Test
    fun savedEndpointIsReusedAndPathsLoadUnderWebBase() {
        Host.useServer()
        val webBase = App.prefs!!.webBase
        assertEquals(webBase, launch())
        // newIntent's path 'chat' loads as webBase/chat.
        assertEquals("$webBase/chat", launch(MainActivity.newIntent(app, "chat")))
        assertEquals("$webBase/orders/1", launch(Intent(Intent.ACTION_VIEW, Uri.parse("tokotalk://open?path=orders/1"))))
        val started = Robolectric.buildActivity(MainActivity::class.java, MainActivity.newIntent(app, "chat")).setup()
        // An activity that is already running loads the path of a new intent too, and the leading
        // slash in '/orders' is not doubled, giving webBase/orders.
        started.pause().stop().newIntent(MainActivity.newIntent(app, "/orders")).restart().start()
        assertEquals("$webBase/orders", shadowOf(started.get().webView).lastLoadedUrl)
    }
}
