/*
 * Discards the result of scripts run through runJSV2 once evaluation finishes.
 */
package co.obrivel.android.tokotalk

import android.webkit.ValueCallback

internal object NoOpValueCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String) {
        // do nothing
    }
}
