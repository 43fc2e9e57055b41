package org.mibevio.spa.container

import android.content.Intent
import android.net.Uri
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command (not one of the tests): launches the app as the launcher does, or
 * with -Dlink=URL as a deep link, and prints the app's log and what the WebView loaded.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val link = System.getProperty("link")
        val intent = if (link.isNullOrEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val activity = startApp(intent).get()
        println("First screen over the WebView: ${activity.firstScreen.visibility == View.VISIBLE}")
        println("User agent: ${activity.webView.settings.userAgentString}")
        println("WebView loaded: ${shadowOf(activity.webView).lastLoadedUrl}")
    }
}
