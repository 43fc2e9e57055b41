/*
 * Follows MainActivity's navigation: which URL the WebView loads at launch, from deep links,
 * notification extras and first-screen buttons, when the first screen hides, and which links leave
 * the app. Timing is checked by advancing the paused main looper by exact amounts, and
 * connectivity through reportNetwork broadcasts. Lifecycle tests drive the ActivityController
 * through pause, stop, restart, resume and recreate and check what the WebView loads or reloads.
 * Requests and permission prompts are small in-test objects passed straight to the activity's
 * WebView clients.
 */
package org.mibevio.spa.container

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private val url = "https://www.globemeet.example"

    @Test
    fun joinAndLoginLoadTheirPageAndCloseTheFirstScreen() {
        val activity = startApp().get()
        for ((button, path) in listOf(activity.fsJoinButton to "/registration?trigger=app_join", activity.fsLoginButton to "/login")) {
            activity.firstScreen.visibility = View.VISIBLE
            // Set true so the test sees the click clear it.
            activity.canGoBack = true
            button.performClick()
            assertEquals(url + path, shadowOf(activity.webView).lastLoadedUrl)
            assertFalse(activity.canGoBack)
            // The first screen hides exactly 1000 ms after the click: still visible at 999 ms,
            // gone one millisecond later.
            ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS)
            assertEquals(View.VISIBLE, activity.firstScreen.visibility)
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
            assertEquals(View.GONE, activity.firstScreen.visibility)
        }
        reportNetwork(activity, null)
        // Offline, the join button loads the login page rather than registration.
        activity.fsJoinButton.performClick()
        assertEquals("$url/login", shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun pageFinishedHidesTheFirstScreenForRememberedUsersElseShowsItsControls() {
        val activity = startApp().get()
        val client = shadowOf(activity.webView).webViewClient
        // Without a remember-me cookie, finishing the start page shows the join button and login
        // line.
        client.onPageFinished(activity.webView, "$url/start")
        assertEquals(View.VISIBLE, activity.fsJoinButton.visibility)
        assertEquals(View.VISIBLE, activity.fsLoginLine.visibility)
        CookieManager.getInstance().setCookie(url, "INREMEMBERME=1")
        client.onPageFinished(activity.webView, "$url/start")
        // With the INREMEMBERME cookie the first screen hides 1200 ms after the page finishes,
        // checked at 1199 and 1200.
        ShadowLooper.idleMainLooper(1199, TimeUnit.MILLISECONDS)
        assertEquals(View.VISIBLE, activity.firstScreen.visibility)
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertEquals(View.GONE, activity.firstScreen.visibility)
    }

    @Test
    fun deepLinksToTheAppsHostsLoadInsteadOfStart() {
        val link = "https://stage.globemeet.example/events/42"
        // A view intent on one of the app's hosts loads that link instead of the start page.
        val controller = startApp(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        val activity = controller.get()
        assertEquals(link, shadowOf(activity.webView).lastLoadedUrl)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(View.GONE, activity.firstScreen.visibility)
        activity.webView.loadUrl("$url/next")
        // Restarting the same activity keeps the page it was on; the deep link is not loaded
        // again.
        controller.pause().stop().restart().resume()
        assertEquals("$url/next", shadowOf(activity.webView).lastLoadedUrl)

        val again = "https://www.globemeet-dev.example/profile"
        // A new intent delivered while stopped loads its link once the activity resumes.
        controller.pause().stop().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(again))).restart().resume()
        assertEquals(again, shadowOf(activity.webView).lastLoadedUrl)

        // Another host, or the app's host over http, falls back to the start page.
        for (other in listOf("https://elsewhere.example/x", "http://www.globemeet.example/x")) {
            assertEquals("$url/start", shadowOf(startApp(Intent(Intent.ACTION_VIEW, Uri.parse(other))).get().webView).lastLoadedUrl)
        }
    }

    @Test
    fun notificationUrlIsReportedToThePageAndLoaded() {
        val target = "$url/messages/7"
        val webView = shadowOf(startApp(Intent().putExtra("url", target)).get().webView)
        assertEquals(target, webView.lastLoadedUrl)
        // The URL reaches the page as a JSON string with its slashes escaped.
        assertTrue(webView.lastEvaluatedJavascript.contains("spaContainerResponse.notificationClick(\"https:\\/\\/www.globemeet.example\\/messages\\/7\")"))
    }

    @Test
    fun connectivityChangesReachThePageWhileStarted() {
        val controller = startApp()
        val activity = controller.get()
        reportNetwork(activity, null)
        assertFalse(activity.connected)
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("spaContainerResponse.online(false)"))
        // Offline, even a link on the app's own host is intercepted instead of loaded.
        assertTrue(shadowOf(activity.webView).webViewClient.shouldOverrideUrlLoading(activity.webView, request("$url/next")))

        controller.pause().stop()
        // While stopped, the connected report does not reach the activity, so it stays offline.
        reportNetwork(activity, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        assertFalse(activity.connected)
    }

    @Test
    fun otherSchemesAndTheMobileHostOpenInAnotherApp() {
        val activity = startApp().get()
        val client = shadowOf(activity.webView).webViewClient
        // A mailto link and the mobile host both go out as view intents.
        for (external in listOf("mailto:team@globemeet.example", "https://www.spa-mobile.example/app")) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(external)))
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(external, opened.dataString)
        }
        // The app's own host stays in the WebView and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("$url/next")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // onCreateWindow learns the link by asking the passed WebView for its focused href;
        // getHandler supplies a main-looper handler for the Message, and the override fills in the
        // url at once.
        val linkWebView = object : WebView(activity) {
            override fun getHandler() = Handler(Looper.getMainLooper())
            override fun requestFocusNodeHref(hrefMsg: Message?) {
                hrefMsg!!.data.putString("url", "https://partner.example/offer")
            }
        }
        assertTrue(shadowOf(activity.webView).webChromeClient.onCreateWindow(linkWebView, false, true, null))
        assertEquals("https://partner.example/offer", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun onlyVideoCaptureIsGranted() {
        val activity = startApp().get()
        // Of video and audio capture asked together, only video is granted.
        val video = Permission(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        shadowOf(activity.webView).webChromeClient.onPermissionRequest(video)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), video.granted)
        val audio = Permission(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        // Audio alone gets an explicit deny, not an empty grant.
        shadowOf(activity.webView).webChromeClient.onPermissionRequest(audio)
        assertNull(audio.granted)
        assertTrue(audio.denied)
    }

    @Test
    fun webViewStateSurvivesRecreation() {
        val controller = startApp()
        shadowOf(controller.get().webView).pushEntryToHistory("$url/start")
        shadowOf(controller.get().webView).pushEntryToHistory("$url/next")
        // After recreate, the new WebView's current item is still the last page pushed.
        val activity = controller.recreate().get()
        assertEquals("$url/next", activity.webView.copyBackForwardList().currentItem!!.url)
    }

    @Test
    fun aRestartAfterMoreThanTenMinutesReloads() {
        val controller = startApp()
        val activity = controller.get()
        controller.pause().stop()
        // Moving the stop time back 9 minutes gives no reload on restart; 11 minutes gives one, so
        // the limit lies between them.
        activity.activityStoppedTimeMillis -= Duration.ofMinutes(9).toMillis()
        controller.restart().resume()
        assertEquals(0, shadowOf(activity.webView).reloadInvocations)
        controller.pause().stop()
        activity.activityStoppedTimeMillis -= Duration.ofMinutes(11).toMillis()
        controller.restart().resume()
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
    }

    /**
     * A main-frame GET with a user gesture, the plainest request the client can be handed.
     */
    private fun request(link: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(link)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Records what the WebView client grants or denies so the test can compare it.
     */
    private class Permission(private val asked: Array<String>) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://www.globemeet.example")
        override fun getResources() = asked
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }
}
