/*
 * Hosts the app's web front end in one WebView and connects it to native features: a splash screen
 * until the first full load, reload buttons when the body stays nearly empty, popup WebViews
 * stacked on the root layout, file choosing, downloads, and Facebook and Google sign-in. Page
 * script calls the @JavascriptInterface methods through the "AppConnector" object that setup
 * registers, and native results go back to the page as script evaluated by runJSV2.
 * onActivityResult routes results by request code to the file chooser, Google sign-in and the
 * Facebook callback manager. App.prefs holds the chosen endpoint, API key and device token. load
 * stamps loadedAt so that onResume can reload a page more than a day old.
 */
package co.obrivel.android.tokotalk

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import co.obrivel.android.tokotalk.model.FBLoginResult
import co.obrivel.android.tokotalk.model.GoogleAuthInfo
import co.obrivel.android.tokotalk.rest.DataManager
import co.obrivel.android.tokotalk.rest.EndPoint

import com.amplitude.api.Amplitude
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.gson.Gson

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Calendar

/**
 * One instance acts as the chrome client's listener, the page's bridge object and the WebView's
 * download listener, so all three kinds of callback end up here.
 */
open class WebViewActivity : AppCompatActivity(), WebBridge, MelbeTraWebChromeClient.WebClientListener, DownloadListener {

    val TAG = "WebViewActivity"
    /**
     * The two request codes keep the file chooser and Google sign-in flows apart in
     * onActivityResult.
     */
    val REQUEST_FILECHOOSER = 1
    val RC_SIGN_IN = 666
    /**
     * Stack of popup WebViews opened by the page. The last entry is the topmost, and back presses
     * and close requests act on that entry.
     */
    var popups = mutableListOf<WebView>()
    val client = MelbeTraWebChromeClient()
    /**
     * Closes the topmost popup when a local broadcast with BROADCAST_CLOSE_POPUP arrives. It is
     * registered in onCreate and unregistered in onDestroy.
     */
    val broadCastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == BROADCAST_CLOSE_POPUP) {
                closePopup()
            }
        }
    }

    var root: ViewGroup? = null
    var webViewWrapper: View? = null
    var webView: WebView? = null
    var reloadButton: Button? = null
    var reloadButtonRemoveCache: Button? = null
    var logo: ImageView? = null
    var splashView: View? = null
    var logoAnimator: ObjectAnimator? = null
    /**
     * Makes the splash fade run once per load; forceReload clears it so the next full progress
     * fades the splash again.
     */
    var splashRemoved = false
    /**
     * Pending answer for the page's file input. It is held from onShowFileChooser until
     * onActivityResult and cleared after one use.
     */
    var filePathCallback: ValueCallback<Array<out Uri>>? = null

    private var fbCallbackManager: CallbackManager? = null
    private var fbSignInManager: LoginManager? = null
    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * Epoch milliseconds of the last load or reload. It stays null until load first gets a
     * non-null URL, and onResume compares it with the current time.
     */
    private var loadedAt: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        WebView.setWebContentsDebuggingEnabled(true)

        root = findViewById(R.id.root)
        webView = findViewById(R.id.webView)
        reloadButton = findViewById(R.id.reloadButton)
        reloadButtonRemoveCache = findViewById(R.id.reloadButtonRemoveCache)
        webViewWrapper = findViewById(R.id.webViewWrapper)
        logo = findViewById(R.id.logo)
        splashView = findViewById(R.id.splashView)

        reloadButtonRemoveCache?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                forceReload(true)
            }
        })
        reloadButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                forceReload(false)
            }
        })
        // The buttons start hidden; the delayed body check after a full load can show them later.
        showReloadButtons(false)

        // Objects added with addJavascriptInterface are visible only to pages loaded afterwards,
        // so setup has to run before any load.
        setup()

        // Asks for the email and an ID token; handleGoogleSignInResult forwards both to the page.
        val opt = GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("GOOGLE_WEB_CLIENT_ID_PLACEHOLDER")
                .build()
        googleSignInClient = GoogleSignIn.getClient(this, opt)

        val filter = IntentFilter()
        filter.addAction(BROADCAST_CLOSE_POPUP)
        LocalBroadcastManager.getInstance(this).registerReceiver(broadCastReceiver, filter)

        fbSignInManager = LoginManager.getInstance()
        fbCallbackManager = CallbackManager.Factory.create()

        // Facebook results arrive through fbCallbackManager, which onActivityResult feeds. On
        // success, only the token and user ID are serialized with Gson and passed to
        // window.onFacebookSignIn; if that function is missing, an error goes to the page console
        // instead.
        fbSignInManager?.registerCallback(fbCallbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult?) {
                Log.d(TAG, "onSuccess result " + result)
                val data = FBLoginResult()
                data.token = result?.accessToken?.token
                data.userId = result?.accessToken?.userId
                val dataStr = Gson().toJson(data)
                try {
                    runJSV2("window.onFacebookSignIn? window.onFacebookSignIn('" + dataStr + "') : console.error('onFacebookSignIn is not set')")
                } catch (e: Exception) {
                    Log.w(TAG, "signInWithFB: failed " + e)
                }
            }

            override fun onCancel() {
                Log.w(TAG, "signInWithFB: cancelled")
            }

            override fun onError(error: FacebookException?) {
                Log.w(TAG, "signInWithFB: failed " + error)
            }
        })

        // This returns early while no API key is stored; in that case the ID is sent later from
        // onLoggedIn.
        updateAdvertisingId()
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadCastReceiver)
    }

    override fun onResume() {
        super.onResume()
        if (loadedAt != null) {
            val now = Calendar.getInstance()
            // 1000 * 3600 * 24 is 86,400,000 ms, one day, and the Int product fits without
            // overflow before it widens to Long. A page loaded at time t and resumed at t + 25 h
            // is reloaded; at t + 23 h it is kept.
            if (now.getTimeInMillis() - 1000 * 3600 * 24 > loadedAt as Long) {
                reload()
            }
        }
    }

    /**
     * Back first navigates inside the topmost popup, then closes it. With no popup open, it steps
     * back in the main WebView, unless the previous history entry's URL contains /login; in that
     * case the activity handles back itself instead of going back to that entry.
     */
    override fun onBackPressed() {
        var popup: WebView? = null
        if (!popups.isEmpty()) {
            popup = popups.last()
        }
        if (popup?.canGoBack() == true) {
            popup.goBack()
        } else if (popup != null) {
            root?.removeView(popup)
            popups.removeAt(popups.size - 1)
        } else if (webView?.canGoBack() == true) {
            // URL of the entry just before the current one; null when the current index is 0 or no
            // history list is returned.
            val query = webView?.copyBackForwardList()?.let {
                val index = it.currentIndex - 1
                if (index >= 0) {
                    it.getItemAtIndex(index)?.url
                } else {
                    null
                }
            }
            if (query?.contains("/login") == true) {
                super.onBackPressed()
            } else {
                webView?.goBack()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Only a progress of 100 acts. The first 100 after a load or forceReload fades the splash to
     * transparent over 350 ms and hides it when the fade ends, and every 100 schedules a body
     * check.
     */
    override fun onProgressChanged(newProgress: Int) {
        if (newProgress == 100) {
            if (!splashRemoved) {
                splashRemoved = true
                splashView?.animate()
                        ?.alpha(0f)
                        ?.setDuration(350)
                        ?.setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                showSplashView(false)
                            }
                        })
                        ?.start()
            }

            // show the reload buttons if the page body is still (nearly) empty
            val task = BodyTextCheckRunnable(this)
            // Five seconds after each full load, the body text is read and arrives JSON-encoded
            // with quotes. So the text "ab" arrives as four characters and shows the reload
            // buttons, while "abc" arrives as five and hides them.
            Handler().postDelayed(task, 5000)
        }
    }

    /**
     * With bClearCache, it first wipes the WebView cache and history, all cookies and the app's
     * cache directory. Either way the splash returns and the buttons hide. If no webBase is
     * stored, load does nothing, so the splash stays up.
     */
    private fun forceReload(bClearCache: Boolean) {
        if (bClearCache) {
            webView?.clearCache(true)
            webView?.clearHistory()
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
            val cacheDir = applicationContext.cacheDir
            Log.d("ClearCache", "res " + cacheDir.deleteRecursively())
        }
        splashRemoved = false // reset splashRemoved since we want the splash back when reloading
        showSplashView(true)
        showReloadButtons(false)
        load(App.prefs?.webBase)
    }

    /**
     * Alpha is reset to 1 because the fade in onProgressChanged leaves it at 0. The logo calls do
     * nothing until animateLogo has created logoAnimator.
     */
    private fun showSplashView(bShow: Boolean) {
        if (bShow) {
            splashView?.alpha = 1.0f
            splashView?.visibility = View.VISIBLE
            logoAnimator?.start()
        } else {
            splashView?.visibility = View.INVISIBLE
            logoAnimator?.cancel()
        }
    }

    /**
     * GONE rather than INVISIBLE, so hidden buttons take no layout space.
     */
    internal fun showReloadButtons(bShow: Boolean) {
        if (bShow) {
            reloadButtonRemoveCache?.visibility = View.VISIBLE
            reloadButton?.visibility = View.VISIBLE
        } else {
            reloadButtonRemoveCache?.visibility = View.GONE
            reloadButton?.visibility = View.GONE
        }
    }

    /**
     * Returning true takes on the duty to answer the callback. The answer comes later from
     * onActivityResult, or at once as cancelled if starting the chooser throws.
     */
    override fun onShowFileChooser(webView: WebView?,
                                   filePathCallback: ValueCallback<Array<out Uri>>?,
                                   fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
        try {
            fileChooserParams?.createIntent()?.let {
                this.filePathCallback = filePathCallback
                startActivityForResult(it, REQUEST_FILECHOOSER)
            }
        } catch (e: Exception) {
            // No chooser could start, so the page's file input is answered as cancelled.
            this.filePathCallback = null
            filePathCallback?.onReceiveValue(null)
        }
        return true
    }

    /**
     * Pushes a popup WebView supplied by the chrome client and adds it as the last child of root.
     */
    override fun onPopup(webView: WebView) {
        popups.add(webView)
        root?.addView(webView)
    }

    /**
     * A popup that was not opened is loaded in the main WebView instead, which also restamps
     * loadedAt.
     */
    override fun onPopupDenied(url: String) {
        Log.d("asd", "loading " + url)
        load(url)
    }

    /**
     * Called when the chrome client reports a window closing. It drops the topmost popup and does
     * nothing when none is open.
     */
    override fun onClosePopup() {
        if (!popups.isEmpty()) {
            val popup = popups.last()
            root?.removeView(popup)
            popups.remove(popup)
        }
    }

    /**
     * parseResult yields null for a cancelled or empty pick, which the page treats as no file
     * chosen. The callback is then cleared so it is not answered twice. Every result, whatever its
     * code, is also passed to the Facebook callback manager, which picks out its own requests.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_FILECHOOSER) {
            filePathCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            filePathCallback = null
        }
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleSignInResult(task)
        }
        fbCallbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Removes the topmost popup from both the layout and the stack, and has no effect when the
     * stack is empty. The close broadcast triggers it.
     */
    private fun closePopup() {
        var popup: WebView? = null
        if (!popups.isEmpty()) {
            popup = popups.last()
        }
        if (popup != null) {
            root?.removeView(popup)
            popups.removeAt(popups.size - 1)
        }
    }

    /**
     * getResult throws ApiException when sign-in fails or is cancelled, and that is only logged.
     * On success, the profile and ID token are serialized once and sent to two page hooks,
     * window.onGoogleSignIn and the $vueBus event 'onGoogleCredentials'. Each hook is guarded
     * separately, so an exception from the first does not skip the second.
     */
    private fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            // evaluateJavascript is a WebView call and belongs on the UI thread. runOnUiThread
            // runs the block at once when the caller is already there.
            runOnUiThread(object: Runnable {
                override fun run() {
                    if (account != null) {
                        Log.d(TAG, "handleSignInResult")
                        val data = GoogleAuthInfo()
                        data.email = account.email
                        data.name = account.displayName
                        data.firstName = account.givenName
                        data.lastName = account.familyName
                        data.userId = account.id
                        data.token = account.idToken
                        val dataStr = Gson().toJson(data)
                        try {
                            runJSV2("window.onGoogleSignIn? window.onGoogleSignIn('" + dataStr + "') : console.error('onGoogleSignIn is not set')")
                        } catch (e: Exception) {
                            Log.w(TAG, "handleSignInResult: error from javascript " + e.message)
                        }
                        try {
                            runJSV2("window.\$vueBus.\$emit('onGoogleCredentials', '" + dataStr + "');")
                        } catch (e: Exception) {
                            Log.w(TAG, "handleSignInResult: error from javascript " + e.message)
                        }
                    }
                }
            })
            
        } catch (e: ApiException) {
            Log.w(TAG, "signInResult:failed code=" + e.statusCode)
        }

    }

    /**
     * Builds the looping logo bounce. The logo moves up 8 dp (8 × density px, for example 24 px at
     * density 3) over 750 ms, decelerating, then reverses, without end. showSplashView(false)
     * cancels it and showSplashView(true) restarts it.
     */
    fun animateLogo() {
        logoAnimator = ObjectAnimator.ofFloat(logo, "translationY", -8 * resources.displayMetrics.density)
        logoAnimator?.repeatCount = ObjectAnimator.INFINITE
        logoAnimator?.repeatMode = ObjectAnimator.REVERSE
        logoAnimator?.duration = 750
        logoAnimator?.interpolator = DecelerateInterpolator()
        logoAnimator?.start()
    }

    /**
     * Lists the endpoints by name in their stored order, so tap index i maps back to endpoints[i].
     * Picking one stores its URLs and analytics key, clears landingSent, loads its web base and
     * initializes analytics with the new key, so a Landing event is logged again.
     */
    fun showServerPicker() {
        val endpoints = EndPoint.ENDPOINTS
        val items = endpoints.map { it.name }.toTypedArray<CharSequence>()
        AlertDialog.Builder(this)
                .setTitle("Pick Server")
                .setItems(items) { di, i ->
                    di.dismiss()
                    val p = endpoints[i]
                    App.prefs?.endpointName = p.name
                    App.prefs?.webBase = p.webBase
                    App.prefs?.obrivelBase = p.obrivelBase
                    App.prefs?.apiBase = p.apiBase
                    App.prefs?.amplitudeKey = p.amplitudeKey
                    App.prefs?.landingSent = false
                    load(App.prefs?.webBase)

                    initAmplitude()
                }
                .create()
                .show()
    }

    /**
     * Null or empty keys are skipped. A missing prefs object counts as Landing already sent. The
     * flag is set before logging, so repeated calls log Landing once until showServerPicker clears
     * it.
     */
    fun initAmplitude() {
        App.prefs?.amplitudeKey?.run {
            if (length > 0) {
                Amplitude.getInstance().initialize(this@WebViewActivity, this).enableForegroundTracking(application)
                if (App.prefs?.let { !it.landingSent } ?: false) {
                    App.prefs?.landingSent = true
                    Amplitude.getInstance().logEvent("Landing")
                }
            }
        }
    }

    /**
     * Sets this activity as the chrome client's listener, so popups, progress and file chooser
     * requests come back here. It exposes the activity to script as "AppConnector" and the
     * analytics interface under its own tag. Multiple windows plus automatic window opening let
     * window.open requests reach the chrome client.
     */
    private fun setup() {
        client.listener = this
        webView?.webChromeClient = client
        webView?.webViewClient = MelbeTraWebClient()
        webView?.addJavascriptInterface(this, "AppConnector")
        webView?.addJavascriptInterface(AnalyticsWebInterface(this), AnalyticsWebInterface.TAG)
        webView?.settings?.setJavaScriptCanOpenWindowsAutomatically(true)
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.setAllowFileAccess(true)
        webView?.settings?.domStorageEnabled = true
        webView?.settings?.setAppCacheEnabled(true)
        webView?.settings?.setSupportMultipleWindows(true)
        webView?.settings?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webView?.setDownloadListener(this)
        webView?.settings?.userAgentString = "Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19"
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)

    }

    /**
     * Null URLs are ignored and leave loadedAt unchanged. Otherwise the time is stamped before
     * loading, so onResume measures a page's age from when it was requested.
     */
    fun load(url: String?) {
        if (url != null) {
            val now = Calendar.getInstance()
            loadedAt = now.getTimeInMillis()
            webView?.loadUrl(url)

        }
    }

    /**
     * Wrapping the code in an immediately invoked function keeps its local variables out of global
     * scope. The result goes to NoOpValueCallback and is discarded.
     */
    fun runJSV2(code: String) {
        webView?.evaluateJavascript("(function() { " + code + " })()", NoOpValueCallback)
    }

    /**
     * Fetches the advertising ID off the main thread and passes it to DataManager. The activity is
     * held through a WeakReference, so a collected or finishing activity just drops the result.
     */
    private class AdvertisingIdTask(context: WebViewActivity) : AsyncTask<Context, Void, String>() {
        private val activityReference: WeakReference<WebViewActivity> = WeakReference(context)

        /**
         * A Play services or I/O failure leaves the info null, and null is returned in that case.
         */
        override fun doInBackground(vararg params: Context?): String? {
            var advertisingId: String? = null
            val context = params[0]

            var advertisingIdInfo: AdvertisingIdClient.Info? = null
            try {
                advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            } catch (e: GooglePlayServicesNotAvailableException) {
                e.printStackTrace()
            } catch (e: GooglePlayServicesRepairableException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                advertisingId = advertisingIdInfo!!.id
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

            return advertisingId
        }

        /**
         * Runs on the main thread. Nothing is posted when the activity is gone or finishing, or
         * when no ID was found.
         */
        override fun onPostExecute(advertisingId: String?) {
            activityReference.get()?.let {
                if (!it.isFinishing && advertisingId != null) {
                    DataManager.postAdvertisingId(advertisingId)
                }
            }
        }
    }

    /**
     * The ID is fetched only while an API key is stored; onCreate and onLoggedIn both call this.
     */
    fun updateAdvertisingId() {
        if (App.prefs?.apiKey == null) {
            return
        }
        val task = AdvertisingIdTask(this)
        task.execute(applicationContext)
    }

    /**
     * Reloads the current page rather than the base URL and restamps loadedAt, so a full day must
     * pass again before onResume reloads.
     */
    private fun reload() {
        val now = Calendar.getInstance()
        loadedAt = now.timeInMillis
        webView?.reload()
    }

    /**
     * Does nothing without an API key. Otherwise it clears the key and passes the stored device
     * token, if there is one, to DataManager.deleteDeviceToken.
     */
    private fun logout() {
        if (App.prefs?.apiKey == null) {
            return
        }
        App.prefs?.apiKey = null
        App.prefs?.deviceToken?.let { DataManager.deleteDeviceToken(it) }
    }

    /**
     * Hands each download to the system DownloadManager with a notification that stays after
     * completion. Any exception while building or enqueuing the request shows a toast naming the
     * URL.
     */
    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        try {
            val request = DownloadManager.Request(Uri.parse(url))
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            dm?.enqueue(request)
        } catch (e: Exception) {
            Toast.makeText(this, "Could not download $url", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)


    }

    /**
     * Opens the URL in whichever app handles ACTION_VIEW for it.
     */
    @JavascriptInterface
    override fun open(url: String) {
        val uri = Uri.parse(url)
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // TODO: if user doesnt have any apps that can handle the intent
        }

    }

    /**
     * The result comes back through onActivityResult to the callback registered in onCreate, with
     * only the email read permission requested.
     */
    @JavascriptInterface
    override fun signInWithFB() {
        // login with FB
        Log.d(TAG, "sign in with FB")
        fbSignInManager?.logOut() // force clearing current login
        fbSignInManager?.logInWithReadPermissions(this, listOf("email"))
    }

    /**
     * Signing out first makes the client offer the account choice again. The result arrives in
     * onActivityResult under RC_SIGN_IN.
     */
    @JavascriptInterface
    override fun signInToGoogle() {
        googleSignInClient?.signOut()
        val intent = googleSignInClient?.signInIntent
        intent?.let {
            startActivityForResult(it, RC_SIGN_IN)
        }
    }

    /**
     * Stores the page's API key and posts any stored device token. It requests storage write
     * permission when that is not granted, then sends the advertising ID now that a key exists.
     */
    @JavascriptInterface
    override fun onLoggedIn(apiKey: String) {
        App.prefs?.apiKey = apiKey
        App.prefs?.deviceToken?.let { DataManager.postDeviceToken(it) }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted; request it
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_CODE_WRITE_EXTERNAL)
        }
        updateAdvertisingId()
    }

    /**
     * Delegates to logout, which ignores the call when no key is stored.
     */
    @JavascriptInterface
    override fun onLoggedOut() {
        logout()
    }

    /**
     * Pixel height of the wrapper around the WebView. It is 0 before layout or when the wrapper is
     * missing.
     */
    @JavascriptInterface
    override fun getHeight(): Int {
        return webViewWrapper?.height ?: 0
    }

    /**
     * Bridge methods run on a WebView background thread, so the dialog is shown through
     * runOnUiThread. The API key is cleared first.
     */
    @JavascriptInterface
    override fun pickServer() {
        App.prefs?.apiKey = null
        runOnUiThread(ServerPickerRunnable(this))
    }

    @JavascriptInterface
    override fun getVersionCode(): Int {
        return BuildConfig.VERSION_CODE
    }

    @JavascriptInterface
    override fun hasSchema(): Boolean {
        return true
    }

    /**
     * BROADCAST_CLOSE_POPUP is the local broadcast action that closes the top popup.
     * REQUEST_CODE_WRITE_EXTERNAL tags the storage permission request made in onLoggedIn.
     */
    companion object {
        val BROADCAST_CLOSE_POPUP = "WebViewActivity.closePopup"
        val REQUEST_CODE_WRITE_EXTERNAL = 291
    }
}
