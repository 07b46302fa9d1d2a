/*
 * Shows the reload buttons when the page's body text, received JSON-encoded, is under five
 * characters long.
 */
package co.obrivel.android.tokotalk

import android.webkit.ValueCallback

internal class BodyTextCheckCallback(internal val owner: BodyTextCheckRunnable) : ValueCallback<String> {
    override fun onReceiveValue(s: String) {
        owner.activity.showReloadButtons(s.length < 5)
    }
}
