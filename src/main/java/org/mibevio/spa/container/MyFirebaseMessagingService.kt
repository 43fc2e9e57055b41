/*
 * Relays each incoming push message to the app as a package-scoped "NOTIFICATION" broadcast. The
 * notification's title, body, link and click action are copied into extras only when present, so a
 * message without a notification part gives a broadcast with no extras.
 */
package org.mibevio.spa.container

import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService: FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        Log.d("Container", "Remote notification received");
        // setPackage limits delivery of the broadcast to receivers inside this app.
        val intent = Intent("NOTIFICATION").setPackage(packageName)
        if (message.notification?.title != null) {
            intent.putExtra("title", message.notification?.title);
        }
        if (message.notification?.body != null) {
            intent.putExtra("body", message.notification?.body);
        }
        if (message.notification?.link != null) {
            intent.putExtra("link", message.notification?.link.toString());
        }
        if (message.notification?.clickAction != null) {
            intent.putExtra("clickAction", message.notification?.clickAction);
        }
        sendBroadcast(intent);
        super.onMessageReceived(message)
    }
}
