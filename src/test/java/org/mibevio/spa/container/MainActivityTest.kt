/*
 * Checks that a fresh launch shows the first screen over a WebView with JavaScript, DOM storage
 * and database enabled, a tagged user agent and the start page loaded.
 */
package org.mibevio.spa.container

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsFirstScreenOverWebViewAndLoadsStart() {
        val activity = startApp().get()
        assertEquals(View.VISIBLE, activity.firstScreen.visibility)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertTrue(activity.webView.settings.domStorageEnabled)
        assertTrue(activity.webView.settings.databaseEnabled)
        // The agent's suffix carries the environment and version tag.
        assertTrue(activity.webView.settings.userAgentString.endsWith("env:prod ver:3.0.42]"))
        assertEquals("https://www.globemeet.example/start", shadowOf(activity.webView).lastLoadedUrl)
    }
}
