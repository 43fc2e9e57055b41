package org.mibevio.spa.container

import android.content.Intent
import android.os.Looper
import com.google.firebase.provider.FirebaseInitProvider
import de.andycandy.android.bridge.Bridge
import org.json.JSONArray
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

/** The page's side of the bridge: a page start runs init(), then calls go through the interface the WebView got. */
class Page(val activity: MainActivity) {
    private val webView = shadowOf(activity.webView)
    private val native = webView.getJavascriptInterface(Bridge.NAME) as Bridge
    private var lastPromiseId = 0
    private val scripts = mutableListOf<String>()

    init {
        webView.webViewClient.onPageStarted(activity.webView, "https://www.globemeet.example/start", null)
    }

    val script: String get() = webView.lastEvaluatedJavascript

    /** A FULL_SYNC call, as Bridge.interfaces.spaContainer.<method>(…) makes it; the answer read from its JSON. */
    fun call(method: String, args: String = "[]") = JSONArray(native.call("spaContainer", method, args, 0)).get(0)

    /** Starts a FULL_PROMISE call; settled(id) waits for the script that settles the page's promise. */
    fun start(method: String, args: String = "[]"): Int {
        native.call("spaContainer", method, args, ++lastPromiseId)
        return lastPromiseId
    }

    /** Runs the main looper a task at a time, keeping each script evaluated, until the promise id is settled. */
    fun settled(id: Int): String? {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(500) {
            while (true) {
                if (scripts.lastOrNull() !== script) scripts += script
                if (looper.isIdle) break
                looper.runOneTask()
            }
            scripts.firstOrNull { it.startsWith("Bridge.settle($id,") }?.let { return it }
            Thread.sleep(10)
        }
        return null
    }
}
