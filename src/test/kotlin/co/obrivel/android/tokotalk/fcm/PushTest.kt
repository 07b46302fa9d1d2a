/*
 * Drives Firebase Cloud Messaging under Robolectric. A push broadcast reaches a receiver that
 * queues MyFirebaseMessagingService, and the test then runs that service by hand. It inspects the
 * one notification the service posts and the Intent that notification opens. Paths and click
 * actions are checked by building MainActivity from that Intent and reading the last URL its
 * WebView loaded. The token tests seed firebase-iid's static token store by reflection, send the
 * new-token broadcast, and run the instance-id service that the messaging service asks for.
 */
package co.obrivel.android.tokotalk.fcm

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import co.obrivel.android.tokotalk.App
import co.obrivel.android.tokotalk.Host
import co.obrivel.android.tokotalk.MainActivity
import co.obrivel.android.tokotalk.R
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Modifier

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = Host.start()
    private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** FCM's broadcast (high priority, so its receiver starts the service); returns what the one new notification opens. */
    private fun push(vararg extras: Pair<String, String>): Intent {
        // Snapshot of the current notifications, so the single new one can be isolated by set
        // difference even when earlier pushes are still posted.
        val before = nm.allNotifications.toSet()
        app.sendBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .apply { extras.forEach { putExtra(it.first, it.second) } })
        // Idling the main looper delivers the broadcast. Robolectric records the service start the
        // receiver makes instead of running it.
        shadowOf(Looper.getMainLooper()).idle()
        // Skips any other recorded service starts until the messaging event. first() throws if
        // none was queued.
        val start = generateSequence { shadowOf(app).nextStartedService }.first { it.action == "com.google.firebase.MESSAGING_EVENT" }
        // startCommand(0, 1) delivers start id 1. The await below lets the service finish its
        // work, which it signals by stopping itself, before notifications are read.
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java, start).create().startCommand(0, 1).get()
        Host.await { shadowOf(service).isStoppedBySelf }
        // single() fails if the push posted no notification or more than one.
        return shadowOf((nm.allNotifications - before).single().contentIntent).savedIntent
    }

    /**
     * gcm.n.e=1 makes this a notification message with the body Hi, unlike the bare data message
     * in the first test. Later extras with the same key replace earlier ones through putExtra.
     */
    private fun note(vararg extras: Pair<String, String>) = push("gcm.n.e" to "1", "gcm.n.body" to "Hi", *extras)

    private fun open(intent: Intent) =
            shadowOf(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().webView).lastLoadedUrl

    @Test
    fun dataMessageNotifiesAndOpensMainActivity() {
        val opens = push("message" to "Hello")
        assertEquals("Hello", shadowOf(nm.allNotifications[0]).contentText)
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
    }

    @Test
    fun notificationPathBeatsClickActionAndOpensUnderWebBase() {
        Host.useServer()
        // An earlier notification with a different path is posted first. The second one must then
        // open orders/2, not the first push's path, even though it also carries an outside
        // click_action.
        note("path" to "orders/1")
        val opens = note("path" to "orders/2", "gcm.n.click_action" to "https://elsewhere.example/x")
        assertEquals("${App.prefs!!.webBase}/orders/2", open(opens))
    }

    @Test
    fun clickActionUnderWebBaseOpensMainActivityElseAViewer() {
        Host.useServer()
        val chat = "${App.prefs!!.webBase}/chat/5"
        assertEquals(chat, open(note("gcm.n.click_action" to chat)))
        val outside = note("gcm.n.click_action" to "https://elsewhere.example/x")
        // A click_action outside webBase gives a plain ACTION_VIEW Intent for that URL instead of
        // MainActivity.
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://elsewhere.example/x", outside.dataString)
    }

    /** The prefs behind firebase-iid's static token store, where Play services would have put the token. */
    private fun iidStore(): SharedPreferences {
        // Calling getInstance first makes sure the static store field is set before reflection
        // reads it.
        FirebaseInstanceId.getInstance()
        // The store is found by its shape, not its name: the first static field whose type
        // declares a SharedPreferences field.
        val store = FirebaseInstanceId::class.java.declaredFields.first { Modifier.isStatic(it.modifiers) &&
                it.type.declaredFields.any { f -> f.type == SharedPreferences::class.java } }.apply { isAccessible = true }.get(null)
        return store.javaClass.declaredFields.first { it.type == SharedPreferences::class.java }
                .apply { isAccessible = true }.get(store) as SharedPreferences
    }

    /** The SDK's broadcast for a new token; starts the messaging service, then the token service it asks for. */
    private fun newToken(token: String) {
        // The NEW_TOKEN intent is wrapped inside a MESSAGING_EVENT broadcast that is aimed
        // directly at FirebaseInstanceIdReceiver.
        val wrapped = Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token)
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
        app.sendBroadcast(Intent("com.google.firebase.MESSAGING_EVENT").putExtra("wrapped_intent", wrapped)
                .setComponent(ComponentName(app, FirebaseInstanceIdReceiver::class.java)))
        shadowOf(Looper.getMainLooper()).idle()
        val start = shadowOf(app).nextStartedService
        Robolectric.buildService(MyFirebaseMessagingService::class.java, start).create().startCommand(0, 1)
        // The messaging service's token handling leads to an INSTANCE_ID_EVENT service start. peek
        // waits for it without consuming it, so the next line can take it.
        Host.await { shadowOf(app).peekNextStartedService()?.action == "com.google.firebase.INSTANCE_ID_EVENT" }
        Robolectric.buildService(MyFirebaseInstanceIDService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1)
    }

    @Test
    fun newTokenIsStoredAndPostedWithTheApiKey() {
        Host.useServer()
        // Seeds a cached token entry keyed by the default sender id, so the instance-id service
        // can find push-token-1 in the store.
        iidStore().edit().putString("|T|${app.getString(R.string.gcm_defaultSenderId)}|*",
                """{"token":"push-token-1","appVersion":"98","timestamp":${System.currentTimeMillis()}}""").commit()
        newToken("push-token-1")
        assertEquals("push-token-1", App.prefs!!.deviceToken)
        // The token reaches the server asynchronously, so the test waits until the server records
        // push-token-1 as posted with Host.KEY.
        Host.await { Host.server.postedWith["push-token-1"] == Host.KEY }
    }

    @Test
    fun newTokenWithoutTokenStoresNothing() {
        Host.useServer()
        // With the store cleared, nothing reaches prefs even though the broadcast carried
        // push-token-2. The stored token therefore comes from the store, not from the broadcast.
        iidStore().edit().clear().commit()
        newToken("push-token-2")
        assertNull(App.prefs!!.deviceToken)
    }
}
