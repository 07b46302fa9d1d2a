/*
 * Robolectric tests of the services the web page reaches through MainActivity. These are Google
 * and Facebook sign-in through the AppConnector bridge, analytics through AnalyticsWebInterface,
 * file choosing and downloads through the WebView's clients, and Play in-app updates on resume.
 * JUnit makes a new instance for each test, so each test builds its own activity through setup. It
 * drives the bridges and feeds activity results back through the shadow, then checks the
 * JavaScript evaluated on the page, log lines or the shadows of system services.
 */
package co.obrivel.android.tokotalk

import android.app.Activity.RESULT_OK
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.support.design.widget.Snackbar
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import com.amplitude.api.Amplitude
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.model.InstallStatus
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.lang.reflect.Proxy

/**
 * Lists a view and all its descendants depth first, each parent before its children.
 */
internal fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: listOf())

@RunWith(RobolectricTestRunner::class)
class WebAppServicesTest {
    private val app = Host.start()
    private val main = Robolectric.buildActivity(MainActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    private val activity = main.get()
    private val page = shadowOf(activity.webView)
    // These casts fail while the test is being built if the activity registered other types under
    // these names.
    private val bridge = page.getJavascriptInterface("AppConnector") as WebBridge
    private val analytics = page.getJavascriptInterface("AnalyticsWebInterface") as AnalyticsWebInterface

    // The messages logged under a tag, as ShadowLog recorded them.
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    // Takes the next activity started for a result off the shadow's queue and answers it with
    // RESULT_OK and data, which reaches the activity's onActivityResult; each start can be
    // answered only once.
    private fun result(data: Intent) = shadowOf(activity).run {
        receiveResult(nextStartedActivityForResult.intent, RESULT_OK, data)
    }

    @Test
    fun googleSignInGoesToThePageOrTheLog() {
        bridge.signInToGoogle()
        assertEquals(666, shadowOf(activity).peekNextStartedActivityForResult().requestCode)
        // An empty result carries no account, so the failure goes to the log under WebViewActivity
        // and not to the page.
        result(Intent())
        assertTrue("signInResult:failed code=8" in logs("WebViewActivity"))
        bridge.signInToGoogle()
        result(Intent().putExtra("googleSignInAccount", GoogleSignInAccount.createDefault()))
        assertTrue(page.lastEvaluatedJavascript.contains("""'{"email":"\u003c\u003cdefault"""))
    }

    @Test
    fun facebookSignInGivesThePageTokenAndUserId() {
        bridge.signInWithFB()
        val login = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals("com.facebook.FacebookActivity", login.component!!.className)
        // FacebookActivity's answer: a LoginClient.Result parcel
        val answer = Parcel.obtain().run {
            writeString("com.facebook.login.LoginClient\$Result")
            writeString("SUCCESS")
            writeParcelable(AccessToken("tok1", "app", "user1", listOf("email"), null, null, null, null, null), 0)
            writeString(null)
            writeString(null)
            // The login intent's own request is echoed back inside the result.
            writeParcelable(login.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable("request"), 0)
            writeInt(-1)
            writeInt(-1)
            setDataPosition(0)
            readParcelable<Parcelable>(null)
        }
        result(Intent().putExtra("com.facebook.LoginFragment:Result", answer))
        // The page gets the token and user id as a JSON string passed to onFacebookSignIn.
        assertTrue(page.lastEvaluatedJavascript.contains("""onFacebookSignIn('{"token":"tok1","userId":"user1"}')"""))
    }

    @Test
    fun analyticsReachAmplitudeAndFacebook() {
        // Debug logging lets both SDKs write the events that this test then reads back from the
        // log.
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        Amplitude.getInstance().setLogLevel(Log.DEBUG)
        val amplitude = { logs(Amplitude.getInstance().javaClass.name) }
        // The tk_topup event must never reach Amplitude, while VisitSignup arrives under the name
        // 'Visit Signup'.
        analytics.logEvent("tk_topup_1", """{"paymentAmount":"15000"}""")
        analytics.logEvent("VisitSignup", "{}")
        Host.await { "Logged event to Amplitude: Visit Signup" in amplitude() }
        assertFalse(amplitude().any { "tk_topup" in it })
        analytics.setUserId("u1")
        // setUserId sets Amplitude's user id and sends an $identify event, which is awaited
        // because the SDK logs it from another thread.
        Host.await { Amplitude.getInstance().userId == "u1" && "Logged event to Amplitude: \$identify" in amplitude() }

        analytics.logEventFB("PageView", """{"page":"p1"}""")
        analytics.logEventFB("Purchase", """{"value":"12"}""")
        // '{bad' is not valid JSON, but the event is still logged, with no parameters.
        analytics.logEventFB("CompleteRegistration", "{bad")
        // Each log line holds the event's JSON between the first quote and a final quote; the four
        // listed keys are dropped and the remaining values are joined in key order.
        val fb = logs("FacebookSDK.AppEvents").map { JSONObject(it.substringAfter("'").dropLast(1)) }.map { e ->
            e.keys().asSequence().filter { it !in setOf("_eventName_md5", "_logTime", "_ui", "_session_id") }.joinToString { "${e[it]}" }
        }
        // Each logEventFB call logs two events, a standard one and then one under the given name;
        // Purchase with value 12 gives 'fb_mobile_purchase, 12, IDR' and then 'Purchase, 12'.
        assertEquals(listOf("fb_mobile_content_view, p1", "PageView, p1", "fb_mobile_purchase, 12, IDR", "Purchase, 12",
                "fb_mobile_complete_registration", "CompleteRegistration"), fb)
    }

    @Test
    fun chosenFileAndDownloadLeaveThePage() {
        // the WebView's part: parsing the chooser's result
        val field = WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }
        // The proxy answers getStatics with itself, and answers any other call, here the parse of
        // the chooser's result, with a one-element array holding the data of its second argument,
        // the result intent.
        field.set(null, Proxy.newProxyInstance(WebViewFactory::class.java.classLoader,
                arrayOf(WebViewFactoryProvider::class.java, WebViewFactoryProvider.Statics::class.java)) { p, m, a ->
            if (m.name == "getStatics") p else arrayOf((a[1] as Intent).data)
        })
        var chosen: List<Uri>? = null
        val file = Uri.parse("content://media/1")
        // The finally block resets the static provider field, so the proxy does not carry over
        // into later tests in the same JVM.
        try {
            page.webChromeClient.onShowFileChooser(activity.webView, ValueCallback { chosen = it.toList() },
                    object : FileChooserParams() {
                        override fun getMode() = MODE_OPEN
                        override fun getAcceptTypes() = arrayOf("*/*")
                        override fun isCaptureEnabled() = false
                        override fun getTitle() = null
                        override fun getFilenameHint() = null
                        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
                    })
            assertEquals(1, shadowOf(activity).peekNextStartedActivityForResult().requestCode)
            result(Intent().setData(file))
        } finally {
            field.set(null, null)
        }
        assertEquals(listOf(file), chosen)

        // Starting a download enqueues a DownloadManager request for the URL; request 0 is the
        // first one enqueued.
        page.downloadListener.onDownloadStart("http://localhost/a.pdf", "", "", "application/pdf", 1)
        val request = shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0)
        assertEquals("http://localhost/a.pdf", shadowOf(request).uri.toString())
    }

    @Test
    fun updateCheckedOnResumeAndDownloadedOneOffersRestart() {
        // Counts update checks by the PlayCore log lines that end in onError(-9); the count keeps
        // growing through the test.
        val checks = { logs("PlayCore").count { it.endsWith("onError(-9)") } }
        // The resume in setup made one check, and this pause and resume makes a second.
        main.pause().resume()
        Host.await { checks() == 2 }
        val snackbar = { activity.window.decorView.all().firstOrNull { it is Snackbar.SnackbarLayout } }
        // A DOWNLOADING state shows no snackbar; only the DOWNLOADED state does.
        activity.onStateUpdate(InstallState.a(InstallStatus.DOWNLOADING, 0, 0, 0, ""))
        idle()
        assertNull(snackbar())
        activity.onStateUpdate(InstallState.a(InstallStatus.DOWNLOADED, 0, 0, 0, ""))
        idle()
        // The snackbar's action tries to complete the update, and that attempt logs one more
        // failed call.
        snackbar()!!.findViewById<View>(R.id.snackbar_action).performClick()
        Host.await { checks() == 3 } // completeUpdate fails like the check

        // resumes within an hour of a started update don't check; only a stand-in store offers one
        val store = FakeAppUpdateManager(activity).apply { setUpdateAvailable(99) }
        // Reflection swaps the activity's update manager for a FakeAppUpdateManager that reports
        // an available update.
        MainActivity::class.java.getDeclaredField("appUpdateManager").apply { isAccessible = true }.set(activity, store)
        main.pause().resume()
        idle()
        // This resume checks again, finds the update and shows the confirmation dialog.
        assertTrue(store.isConfirmationDialogVisible)
        store.userRejectsUpdate()
        // After the rejection, a further resume shows no dialog.
        main.pause().resume()
        idle()
        assertFalse(store.isConfirmationDialogVisible)
    }
}
