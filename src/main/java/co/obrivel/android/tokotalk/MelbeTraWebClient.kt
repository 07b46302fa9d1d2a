/*
 * Decides, for each navigation in a WebView, whether the page stays inside it or goes to another
 * app. Both shouldOverrideUrlLoading overloads pass a Uri to decide. decide returns false, so the
 * WebView loads the page, for http(s) links to facebook.com, one fixed host, the configured web
 * host, or the obrivel host and its subdomains. Any other link is sent out as an ACTION_VIEW
 * intent and decide returns true. Main-frame load failures under webBase blank the view and show a
 * toast.
 */
package co.obrivel.android.tokotalk

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.content.LocalBroadcastManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

class MelbeTraWebClient : WebViewClient() {
    /**
     * When true, the hosting popup is told to close before an outside link opens.
     */
    var isPopup = false
    var TAG = "MelbeTraWebClient"
    private fun decide(view: WebView?, uri: Uri?): Boolean {
        val ctx: Context? = view?.context
        val webBase = App.prefs?.webBase
        val obrivelBase = App.prefs?.obrivelBase
        val landingBase = App.prefs?.landingBase

        // Without a URI, a context or both bases, the WebView handles the link itself.
        if (uri == null || ctx == null || webBase == null || obrivelBase == null )
            return false

        val scheme = uri.scheme ?: ""
        // Any other scheme, such as mailto or tel, is always handed outside.
        if (scheme == "http" || scheme == "https") {
            val host = uri.host ?: ""
            val webHost = Uri.parse(webBase).host ?: ""
            // A base without a parsable host is matched as given.
            val obrivelHost = Uri.parse(obrivelBase).host ?: obrivelBase
            // The web host must match exactly; the facebook.com and obrivel domains also admit
            // subdomains.
            if (
                    matchesDomain(host, "facebook.com")
                    || uri.host == "www.shop-chat.example"
                    || (webHost.isNotEmpty() && host.equals(webHost, true))
                    || matchesDomain(host, obrivelHost)
            ) {
                return false
            }
        }

        if (this.isPopup)
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(Intent(WebViewActivity.BROADCAST_CLOSE_POPUP))

        try {
            // If no app handles the URI, the exception is ignored and true is still returned, so
            // the WebView does not load the link either.
            ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) { }


        return true
    }

    /**
     * A dot is required before the suffix: for "example.com", "m.example.com" matches but
     * "badexample.com" does not; an empty domain never matches.
     */
    private fun matchesDomain(host: String, domain: String): Boolean =
            domain.isNotEmpty() && (host.equals(domain, true) || host.endsWith(".$domain", true))

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        val uri = Uri.parse(url)
        return decide(view, uri)
    }

    /**
     * Newer overload; the String one above serves older API levels, and both share decide.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url
        return decide(view, uri)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        val prefs = App.prefs
        if (view == null || prefs == null) return

        // Only failures of pages under webBase blank the view; errors from other hosts and of a
        // page's subresources are left to the WebView.
        val useTokotalkServer = request?.isForMainFrame == true
                && request?.url?.toString()?.startsWith(prefs.webBase) == true
        if (useTokotalkServer) {
            // Replaces the WebView's own error page; the toast names the URL that failed.
            view.loadUrl("about:blank")
            Toast.makeText(view.context, "Could not connect to ${request?.url?.toString()}", Toast.LENGTH_SHORT).show()
        }

    }
}
