package org.mibevio.spa.container

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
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

/** Runs the main looper a task at a time until check holds, waiting for work that other threads hand back to it. */
fun idleUntil(check: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    repeat(500) {
        while (true) {
            if (check()) return
            if (looper.isIdle) break
            looper.runOneTask()
        }
        Thread.sleep(10)
    }
}

/** Reports a connectivity change as Android does: the active network (null when offline), then the broadcast. */
fun reportNetwork(activity: MainActivity, network: NetworkInfo?) {
    shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(network)
    activity.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
    shadowOf(Looper.getMainLooper()).idle()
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

    /** Keeps each script evaluated while the main looper runs, until the one that settles promise id. */
    fun settled(id: Int): String? {
        val settle = { scripts.firstOrNull { it.startsWith("Bridge.settle($id,") } }
        idleUntil {
            if (scripts.lastOrNull() !== script) scripts += script
            settle() != null
        }
        return settle()
    }
}
