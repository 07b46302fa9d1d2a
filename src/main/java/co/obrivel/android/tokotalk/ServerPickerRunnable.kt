/*
 * Runnable that opens the server picker; pickServer posts it with runOnUiThread.
 */
package co.obrivel.android.tokotalk

internal class ServerPickerRunnable(private val activity: WebViewActivity) : Runnable {

    override fun run() {
        activity.showServerPicker()
    }
}
