/*
 * Robolectric tests checking that a push message given to the messaging service reaches the
 * activity's WebView as a JavaScript notification call and a package-scoped broadcast, but only
 * while the activity is resumed. Each test instance builds its own started activity and created
 * service as fields, so tests share no state. After each onMessageReceived the main looper is
 * idled, so posted work runs before the assertions. A third test checks that a failed token
 * request is logged and leaves pushToken null.
 */
package org.mibevio.spa.container

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val controller = startApp()
    private val activity = controller.get()
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    @Test
    fun messagesReachThePageWhileResumed() {
        val webView = shadowOf(activity.webView)
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            // Setting this key to "1" marks the bundle as a notification message, so the title,
            // body, link and click action below are read as its notification fields.
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "New message")
            putString("gcm.n.body", "Anna wrote to you")
            putString("gcm.n.link", "https://www.globemeet.example/messages/7")
            putString("gcm.n.click_action", "OPEN_MESSAGES")
        }))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(webView.lastEvaluatedJavascript.contains("spaContainerResponse.notification(\"New message\", \"Anna wrote to you\")"))
        val sent: Intent = shadowOf(activity.application).broadcastIntents.last()
        assertEquals("https://www.globemeet.example/messages/7", sent.getStringExtra("link"))
        assertEquals(activity.packageName, sent.`package`)
        val registered = shadowOf(activity.application).registeredReceivers.single { it.intentFilter.hasAction("NOTIFICATION") }
        // Masking the flags checks that RECEIVER_NOT_EXPORTED is set, whatever other flags the
        // receiver was registered with.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, registered.flags and Context.RECEIVER_NOT_EXPORTED)
        assertTrue(ShadowLog.getLogsForTag("Container").any { it.msg == "API notification callback: New message - Anna wrote to you - OPEN_MESSAGES - https://www.globemeet.example/messages/7" })

        // A bundle with no notification still produces a page call, with empty strings for the
        // title and body.
        service.onMessageReceived(RemoteMessage(Bundle()))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(webView.lastEvaluatedJavascript.contains("spaContainerResponse.notification(\"\", \"\")"))
    }

    @Test
    fun noMessageReachesThePageWhilePaused() {
        controller.pause()
        // Taken before the message arrives, so an unchanged value shows that nothing new was
        // evaluated while paused.
        val before = shadowOf(activity.webView).lastEvaluatedJavascript
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("gcm.n.e", "1"); putString("gcm.n.title", "Late") }))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, shadowOf(activity.webView).lastEvaluatedJavascript)
    }

    @Test
    fun aFailedTokenRequestIsLogged() {
        val logged = { ShadowLog.getLogsForTag("Container").any { it.msg == "Fetching FCM registration token failed" } }
        // Waits until the failure line shows up in the log before asserting.
        idleUntil(logged)
        assertTrue(logged())
        assertEquals(null, activity.pushToken)
    }
}
