/*
 * Passes WebView chrome events, for the main page and for any popups it opens, on to a
 * WebClientListener that owns the views. When a page opens a new window, onCreateWindow builds a
 * new WebView with its own MelbeTraWebClient and a new instance of this class that shares the same
 * listener. It hands that WebView to the listener, then links it to the opening page. Pages talk
 * back through console messages: the text "print:page" prints through the PrintListener, and a
 * particular navigation error closes the popup. A popup's PrintListener prints the popup's own
 * page and then broadcasts a request to close it.
 */
package co.obrivel.android.tokotalk

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.print.PrintAttributes
import android.print.PrintManager
import android.support.v4.content.LocalBroadcastManager
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout

class MelbeTraWebChromeClient: WebChromeClient() {
    val tag = "MelbeTraWebChromeClient"

    /**
     * Shared with every popup's client, so progress, file choosers and popup events from all
     * windows reach the same listener.
     */
    var listener: WebClientListener? = null
    var printListener: PrintListener? = null

    fun setPrintListner(listener: PrintListener) {
        this.printListener = listener
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        listener?.onProgressChanged(newProgress)
    }

    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<out Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
        // Without a listener, returning false tells WebView that no chooser is shown.
        return listener?.onShowFileChooser(webView, filePathCallback, fileChooserParams) ?: false
    }

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        // The extra of the hit test result is the link the user touched, or "" when there is none.
        val url = view?.hitTestResult?.extra ?: ""

        // These two pages are refused as popups: returning false tells WebView no window was
        // created, and the listener decides what to do with the URL.
        if (url in arrayOf(
                "https://admin.storefront.example/signup",
                "https://admin.storefront.example/login")) {
            listener?.onPopupDenied(url)
            return false
        }

        val context = view?.context

        if (context != null) {
            val webViewClient = MelbeTraWebClient()
            webViewClient.isPopup = true
            val popup = WebView(context)
            popup.webViewClient = webViewClient
            val melbeTraWebChromeClient = MelbeTraWebChromeClient()
            melbeTraWebChromeClient.listener = listener

            // the popup prints its own page
            melbeTraWebChromeClient.setPrintListner( object: PrintListener {
                // Prints the popup's page as a document named after the app, then one second later
                // broadcasts a request to close the popup.
                override fun print() {
                    val printManager: PrintManager? =
                        popup.context.getSystemService(Context.PRINT_SERVICE) as? PrintManager
                    printManager?.let {
                        val jobName = popup.context.getString(R.string.app_name) + " Document"
                        val pda = popup.createPrintDocumentAdapter(jobName)
                        it.print(jobName, pda, PrintAttributes.Builder().build())

                        Handler().postDelayed(Runnable {
                            LocalBroadcastManager.getInstance(popup.context).sendBroadcast(
                                Intent(WebViewActivity.BROADCAST_CLOSE_POPUP)
                            )
                        }, 1000)

                    }
                }
            })
            popup.webChromeClient = melbeTraWebChromeClient
            // Popups can open further windows, run scripts and use DOM storage, and they load
            // mixed content in compatibility mode.
            popup.settings.javaScriptCanOpenWindowsAutomatically = true
            popup.settings.javaScriptEnabled = true
            popup.settings.allowFileAccess = false
            popup.settings.domStorageEnabled = true
            popup.settings.setAppCacheEnabled(true)
            popup.settings.mixedContentMode =
                WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            CookieManager.getInstance().setAcceptThirdPartyCookies(popup, true)

            popup.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // The listener gets the popup before the window is linked. The transport is filled and
            // the message sent 500 ms later, and that step is what makes WebView load the new
            // window's content into the popup.
            listener?.onPopup(popup)
            popup.postDelayed({
                resultMsg?.let {
                    val transport = it.obj as WebView.WebViewTransport
                    transport.webView = popup
                    it.sendToTarget()
                }
            },500 )
        }

        // Returning true tells WebView that a window will be supplied through resultMsg.
        return true
    }

    override fun onCloseWindow(window: WebView?) {
        super.onCloseWindow(window)
        // Any window closed by script is reported to the listener as closing the popup.
        listener?.onClosePopup()
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        // An error starting with the unsafe navigation text closes the popup and is consumed.
        // "print:page" is acted on only when logged below error level, and it still goes on to the
        // default console handling.
        if (consoleMessage?.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            consoleMessage.message()?.let {
                if (it.startsWith("Unsafe JavaScript attempt to initiate navigation for frame with URL")) {
                    listener?.onClosePopup()
                    return true
                }
            }
        } else if(consoleMessage?.message()?.equals("print:page") == true){
            printListener?.print()
        }
        return false
    }

    interface WebClientListener {
        fun onProgressChanged(newProgress: Int)
        fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<out Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean
        fun onPopup(webView: WebView)
        fun onPopupDenied(url: String)
        fun onClosePopup()
    }

    interface PrintListener {
        fun print()
    }

}
