/*
 * Turns incoming FCM pushes into system notifications. onMessageReceived takes text from the data
 * key "message" and from the notification body, and picks a target link for each. sendNotification
 * then asks getIntent to map the link to an in-app MainActivity path or an external ACTION_VIEW
 * intent, and falls back to plainly opening MainActivity. The stored App.prefs.webBase is the
 * shared state that decides whether a link stays inside the app. onNewToken forwards token changes
 * to MyFirebaseInstanceIDService.
 */
package co.obrivel.android.tokotalk.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.util.Log

import co.obrivel.android.tokotalk.App
import co.obrivel.android.tokotalk.MainActivity
import co.obrivel.android.tokotalk.R

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private var TAG = "MyFirebaseMsgService"
        private const val CHANNEL_ID = "melbetra"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        Log.d(TAG, "From: " + remoteMessage!!.from)

        // Check if message contains a data payload.
        val data = remoteMessage.data

        Log.d(TAG, "Message data payload: " + data)

        // This branch and the notification-body branch below are independent, so one push carrying
        // both a "message" entry and a body posts two notifications.
        if (remoteMessage.data.isNotEmpty()) {
            val messageObject = data["message"]
            Log.d(TAG, "Message: " + messageObject)

            if (messageObject != null) {
                sendNotification(messageObject, null)
            }

            scheduleJob()
        }

        // Check if message contains a notification payload.
        val notification = remoteMessage.notification

        val clickAction = notification?.clickAction
        val messageBody = notification?.body
        if (messageBody != null) {
            Log.d(TAG, "Message Notification Body: $messageBody")

            // With a data "path" and a stored webBase, the link becomes base/path. For example,
            // base B and path "chat/5" give "B/chat/5", which getIntent maps back to the in-app
            // path "chat/5". The return skips the clickAction fallback.
            val path = data["path"]
            if (path != null) {
                App.prefs?.webBase?.let {
                    sendNotification(messageBody, "$it/$path")
                    return
                }
            }

            sendNotification(messageBody, clickAction)
        }

    }

    // The SDK hands a new token here; the token service reads, stores and posts it.
    override fun onNewToken(token: String) {
        startService(Intent(this, MyFirebaseInstanceIDService::class.java)
                .setAction("com.google.firebase.INSTANCE_ID_EVENT"))
    }

    private fun scheduleJob() {
    }

    private fun handleNow() {
        Log.d(TAG, "Short lived task is done.")
    }

    /**
     * Returns null when there is no click action or no stored webBase. A link starting with
     * webBase has every "webBase/" occurrence removed and opens MainActivity with the rest,
     * cleared to the top. Any other link opens externally.
     */
    private fun getIntent(clickAction: String?): Intent? {
        val webBase = App.prefs?.webBase

        if (clickAction == null || webBase == null) return null

        return if (clickAction.startsWith(webBase)) {
            val path = clickAction.replace("$webBase/", "", false)

            val intent = MainActivity.newIntent(this, path)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent
        }
        else {
            Intent(Intent.ACTION_VIEW, Uri.parse(clickAction))
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private fun sendNotification(messageBody: String, clickAction: String?) {
        var intent = getIntent(clickAction)
        if (intent == null) {
            intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        // All notifications share request code 0. With FLAG_UPDATE_CURRENT, a new PendingIntent
        // for an intent that filterEquals an earlier one updates that earlier one's extras.
        // FLAG_ONE_SHOT lets each fire only once.
        val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not reset settings the user changed,
            // so this runs on every notification.
            val channel = NotificationChannel(channelId,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        // The id is the millisecond clock truncated to Int, so successive notifications normally
        // get distinct ids and do not replace each other.
        notificationManager.notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
    }
}
