/*
 * Runs on each instance ID token refresh and handles only a non-null token. The token is always
 * stored in App.prefs and handed to the Adjust SDK. It is posted to the backend through
 * DataManager only when an apiKey is already stored, so a token refreshed before that is just kept
 * in prefs.
 */
package co.obrivel.android.tokotalk.fcm

import android.util.Log

import co.obrivel.android.tokotalk.App
import co.obrivel.android.tokotalk.rest.DataManager

import com.adjust.sdk.Adjust
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

class MyFirebaseInstanceIDService : FirebaseInstanceIdService() {

    companion object {
        private var TAG = "MyFirebaseIIDService"
    }

    override fun onTokenRefresh() {
        val refreshedToken = FirebaseInstanceId.getInstance().token

        if (refreshedToken != null) {
            Log.d(TAG, "Refreshed token: " + refreshedToken)
            sendRegistrationToServer(refreshedToken)
        }
    }

    private fun sendRegistrationToServer(token: String) {
        App.prefs?.deviceToken = token
        if (App.prefs?.apiKey != null) {
            DataManager.postDeviceToken(token)
        }

        Adjust.setPushToken(token, applicationContext) // For adjust SDK
    }
}
