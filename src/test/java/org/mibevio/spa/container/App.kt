package org.mibevio.spa.container

import android.content.Intent
import android.os.Looper
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** Does the host's part, as Android does: starts the manifest's provider, then launches MainActivity. */
fun startApp(intent: Intent? = null): ActivityController<MainActivity> {
    ShadowLog.stream = System.out
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/** Lets the main looper run until check holds, for work that other threads hand back to it. */
fun idleUntil(check: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return
        Thread.sleep(10)
    }
}
