/*
 * Asks the WebView for the body's inner text, which BodyTextCheckCallback then receives; if
 * webView is null, nothing happens.
 */
package co.obrivel.android.tokotalk

internal class BodyTextCheckRunnable(internal val activity: WebViewActivity) : Runnable {

    override fun run() {
        activity.webView?.evaluateJavascript("(function() {return document.querySelector('body').innerText;})()", BodyTextCheckCallback(this))
    }
}
