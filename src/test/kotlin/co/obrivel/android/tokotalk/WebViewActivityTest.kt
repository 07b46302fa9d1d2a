/*
 * Robolectric tests of WebViewActivity's behaviour, seen through the WebView of the launched
 * MainActivity. They cover the blank-page check with its reload buttons, the reload after a long
 * pause, which links stay in the app, how failed loads end, popup windows and how they close, back
 * navigation, the AppConnector bridge and the server picker. JUnit makes a new instance for each
 * test, and the activity is built lazily on first use. So values a test writes to Prefs first,
 * such as those of Host.useServer, are already there at launch.
 */
package co.obrivel.android.tokotalk

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.v7.app.AlertDialog
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.ConsoleMessage.MessageLevel
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import co.obrivel.android.tokotalk.rest.EndPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    private val app = Host.start()
    private val web = EndPoint.PROD.webBase
    private val ctl by lazy {
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    }
    private val a by lazy { ctl.get() }
    private val wv by lazy { a.webView!! }
    /**
     * A getter, so each use looks the interface up again.
     */
    private val bridge get() = shadowOf(wv).getJavascriptInterface("AppConnector") as WebBridge

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Takes the next activity started through the application off the queue and compares its data
     * URI; with nothing started the result is false.
     */
    private fun opensOutside(url: String) = shadowOf(app).nextStartedActivity?.data == Uri.parse(url)
    /**
     * The proxy answers isForMainFrame with page and every other method with the parsed URL, so
     * only isForMainFrame and getUrl give usable answers.
     */
    private fun req(url: String, page: Boolean = true) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
        if (m.name == "isForMainFrame") page else Uri.parse(url) } as WebResourceRequest

    /** Opens a window for a link to [url] as WebView does; the popup (null if refused) once handed back. */
    private fun popup(url: String): WebView? {
        // The hit test result carries the link's URL, as WebView reports it for a tapped anchor.
        shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url))
        val transport = wv.WebViewTransport()
        // isDialog is false and isUserGesture is true; the message carries the transport that
        // receives the new WebView.
        val opened = shadowOf(wv).webChromeClient.onCreateWindow(wv, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        // Idling 500 ms runs the posted work, so the transport gets its view if a window was
        // opened.
        idle(500)
        // The return value must match whether a WebView was handed back, and a returned popup must
        // hang under the activity's root.
        assertEquals(opened, transport.webView != null)
        return transport.webView?.also { assertTrue(it.parent == a.root) }
    }

    @Test
    fun emptyPageShowsReloadButtonsAndOldPageReloadsOnResume() {
        val chrome = shadowOf(wv).webChromeClient
        val shown = { a.reloadButton!!.visibility == View.VISIBLE && a.reloadButtonRemoveCache!!.visibility == View.VISIBLE }
        // Stands in for a finished load: after progress 100 and 5000 ms of idling, the activity
        // has evaluated a script, and its callback is given the page body as a JSON string.
        fun check(body: String) {
            chrome.onProgressChanged(wv, 100)
            idle(5000)
            shadowOf(wv).lastEvaluatedJavascriptCallback.onReceiveValue(body)
        }
        check("\"Shop\"")
        assertFalse(shown())
        // An empty body shows both reload buttons, while a non-empty one leaves them hidden.
        check("\"\"")
        assertTrue(shown())
        wv.loadUrl("$web/chat")
        // The reload button loads webBase, not the current chat page, and hides the buttons again.
        a.reloadButton!!.performClick()
        assertEquals(web, shadowOf(wv).lastLoadedUrl)
        assertFalse(shown())
        check("\"\"")
        CookieManager.getInstance().setCookie(web, "s=1")
        // The cache-clearing button also clears the WebView's cache and the cookies stored for
        // webBase.
        a.reloadButtonRemoveCache!!.performClick()
        assertEquals(web, shadowOf(wv).lastLoadedUrl)
        assertTrue(shadowOf(wv).wasClearCacheCalled())
        assertNull(CookieManager.getInstance().getCookie(web))

        ctl.pause().resume()
        // An immediate resume does not reload.
        assertEquals(0, shadowOf(wv).reloadInvocations)
        // loadedAt is moved 25 hours back (25 × 3600 × 1000 = 90,000,000 ms), after which a resume
        // reloads once.
        WebViewActivity::class.java.getDeclaredField("loadedAt").apply { isAccessible = true }
                .set(a, System.currentTimeMillis() - 25 * 3600 * 1000L)
        ctl.pause().resume()
        assertEquals(1, shadowOf(wv).reloadInvocations)
    }

    @Test
    fun linksOfTheShopStayInsideOthersOpenOutsideAndFailedPagesBlank() {
        Host.useServer()
        // obrivelBase is set so that a subdomain of its host counts as the shop's, as the first
        // loop checks.
        App.prefs!!.obrivelBase = "https://storefront.example"
        val client = shadowOf(wv).webViewClient
        val base = App.prefs!!.webBase
        // These stay in the WebView: webBase paths, a subdomain of obrivelBase, the Facebook
        // mobile site and the landing host with its www prefix.
        for (url in listOf("$base/chat", "https://shop.storefront.example/a", "https://m.facebook.com/p", "https://www.shop-chat.example/"))
            assertFalse(url, client.shouldOverrideUrlLoading(wv, req(url)))
        // These are handed to another app: a host that merely ends in facebook.com, the landing
        // domain without www, and a mailto link, so host matching is not a plain suffix test.
        for (url in listOf("https://notfacebook.com/", "https://shop-chat.example/", "mailto:a@b.example")) {
            assertTrue(url, client.shouldOverrideUrlLoading(wv, url))
            assertTrue(url, opensOutside(url))
        }
        // Errors on another host or on a sub-resource leave the page alone, so the last loaded URL
        // is still the base loaded at launch.
        client.onReceivedError(wv, req("https://other.example/x"), null)
        client.onReceivedError(wv, req("$base/logo.png", false), null)
        assertEquals(base, shadowOf(wv).lastLoadedUrl)
        // A main-frame error under the web base blanks the page and shows a toast naming the URL.
        client.onReceivedError(wv, req("$base/chat"), null)
        assertEquals("about:blank", shadowOf(wv).lastLoadedUrl)
        assertEquals("Could not connect to $base/chat", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun newWindowsBecomePopupsThatCloseOnRequest() {
        // Signup and login links open no popup and load in the main WebView instead.
        for (url in listOf("$web/signup", "$web/login")) {
            assertNull(popup(url))
            assertEquals(url, shadowOf(wv).lastLoadedUrl)
        }
        // A popup counts as gone once it is detached from its parent and a.popups is empty.
        val gone = { p: WebView -> p.parent == null && a.popups.isEmpty() }

        var p = popup("$web/invoice")!!
        // A 'print:page' console log closes the popup only after a delay: it is still open after
        // plain idling and gone after 1000 ms.
        shadowOf(p).webChromeClient.onConsoleMessage(ConsoleMessage("print:page", "", 1, MessageLevel.LOG))
        idle()
        assertFalse(gone(p))
        idle(1000)
        assertTrue(gone(p))

        p = popup("$web/pay")!!
        // onCloseWindow removes the popup at once.
        shadowOf(p).webChromeClient.onCloseWindow(p)
        assertTrue(gone(p))

        p = popup("$web/pay")!!
        // The unsafe-navigation console error also closes the popup at once.
        shadowOf(p).webChromeClient.onConsoleMessage(ConsoleMessage(
                "Unsafe JavaScript attempt to initiate navigation for frame with URL x", "", 1, MessageLevel.ERROR))
        assertTrue(gone(p))

        p = popup("$web/pay")!!
        // A popup's navigation to another host is overridden, so it opens outside the app and the
        // popup closes.
        assertTrue(shadowOf(p).webViewClient.shouldOverrideUrlLoading(p, "https://bank.example/"))
        idle()
        assertTrue(gone(p))
        assertTrue(opensOutside("https://bank.example/"))
    }

    @Test
    fun backWalksPopupsThenPagesAndLeavesAfterLogin() {
        // The main history is login, chat, orders; the popup's history is pay/1, pay/2.
        listOf("$web/login", "$web/chat", "$web/orders").forEach(shadowOf(wv)::pushEntryToHistory)
        val p = popup("$web/pay")!!
        listOf("$web/pay/1", "$web/pay/2").forEach(shadowOf(p)::pushEntryToHistory)
        // Back first walks the popup's history from pay/2 to pay/1, then closes the popup, then
        // walks the main history to chat. When the previous entry is login, back finishes the
        // activity instead.
        a.onBackPressed()
        assertEquals("$web/pay/1", p.url)
        a.onBackPressed()
        assertTrue(a.popups.isEmpty() && p.parent == null)
        a.onBackPressed()
        assertEquals("$web/chat", wv.url)
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun appConnectorAnswersThePage() {
        Host.useServer()
        // A stored device token is posted once a login gives the app a key.
        App.prefs!!.deviceToken = "device-i7a"
        // onLoggedIn stores the new key and posts the device token; the server records the key
        // each token was posted with.
        bridge.onLoggedIn("other-api-key")
        a.onRequestPermissionsResult(WebViewActivity.REQUEST_CODE_WRITE_EXTERNAL, arrayOf(), intArrayOf()) // cancelled
        Host.await { Host.server.postedWith["device-i7a"] == "other-api-key" && "device-i7a" in Host.server.deviceTokens }
        // onLoggedOut clears the key and deletes the device token from the server.
        bridge.onLoggedOut()
        assertNull(App.prefs!!.apiKey)
        Host.await { "device-i7a" !in Host.server.deviceTokens }

        bridge.open("https://viewer.example/doc.pdf")
        assertTrue(opensOutside("https://viewer.example/doc.pdf"))
        // getHeight reports the height of the WebView's wrapper.
        assertEquals(a.webViewWrapper!!.height, bridge.getHeight())
        assertEquals(98, bridge.getVersionCode())
        assertTrue(bridge.hasSchema())
        // The WebView never loads mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, wv.settings.mixedContentMode)
    }

    @Test
    fun pickedServerIsStoredAndLoaded() {
        Host.useServer()
        // pickServer clears the key and opens a list dialog with the endpoint names in ENDPOINTS
        // order.
        bridge.pickServer()
        assertNull(App.prefs!!.apiKey)
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals(EndPoint.ENDPOINTS.map { it.name }, (0 until list.count).map { list.adapter.getItem(it) })
        val staging = EndPoint.ENDPOINTS[1]
        // Clicking position 1 stores Staging's name and three of its bases, then loads its
        // webBase.
        list.performItemClick(null, 1, 1)
        val prefs = App.prefs!!
        assertEquals(listOf(staging.name, staging.webBase, staging.obrivelBase, staging.apiBase),
                listOf(prefs.endpointName, prefs.webBase, prefs.obrivelBase, prefs.apiBase))
        assertEquals(staging.webBase, shadowOf(wv).lastLoadedUrl)
    }
}
