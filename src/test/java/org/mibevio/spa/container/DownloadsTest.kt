/*
 * Checks how MainActivity hands web downloads to the DownloadManager and opens them when done, and
 * how it answers the WebView's file chooser. Downloads start through the WebView's download
 * listener; the activity records the enqueued id in icsDownloadId, and only a completion broadcast
 * for that id opens the file. Two shadows fill gaps in Robolectric: one reports a download's MIME
 * type from its recorded request, the other turns a chooser result into a single data URI. Chooser
 * tests feed results back with receiveResult and capture what reaches the WebView callback.
 */
package org.mibevio.spa.container

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Pair
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DownloadsTest.Downloads::class, DownloadsTest.FileChooser::class])
class DownloadsTest {
    private val activity = startApp().get()
    private val webView = shadowOf(activity.webView)
    private val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
    private val url = "https://www.globemeet.example/events/42.ics"

    @Test
    fun aDownloadIsEnqueuedWithThePagesCookiesAndUserAgent() {
        // The cookie is stored for the download URL first so the request can be checked for it.
        CookieManager.getInstance().setCookie(url, "session=abc")
        webView.downloadListener.onDownloadStart(url, "Agent", "attachment; filename=\"event.ics\"", "text/calendar", 120)
        val request = shadowOf(downloads.getRequest(activity.icsDownloadId))
        assertEquals(Uri.parse(url), request.uri)
        assertTrue(request.requestHeaders.contains(Pair("cookie", "session=abc")))
        assertTrue(request.requestHeaders.contains(Pair("User-Agent", "Agent")))
        assertEquals("text/calendar", request.mimeType)
        // The file name comes from the content-disposition value and lands under the public
        // Download directory.
        assertTrue(request.destination.toString().endsWith("/Download/event.ics"))
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast())

        // A null URL fails inside the handler, and the exception's text is shown as a toast.
        webView.downloadListener.onDownloadStart(null, "Agent", null, null, 0)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.lang."))
    }

    @Test
    fun theCompletedDownloadIsOpened() {
        webView.downloadListener.onDownloadStart(url, "Agent", null, "text/calendar", 120)
        val id = activity.icsDownloadId
        // Marked successful so the file looks complete when its broadcast arrives.
        shadowOf(downloads.getRequest(id)).status = DownloadManager.STATUS_SUCCESSFUL
        // A completion broadcast for another id opens nothing.
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("text/calendar", opened.type)
        // The viewer gets the manager's URI for the file and the type from the shadowed
        // getMimeTypeForDownloadedFile.
        assertEquals(activity.getSystemService(DownloadManager::class.java).getUriForDownloadedFile(id), opened.data)
    }

    @Test
    fun chosenFilesGoToThePage() {
        var sent: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val one = Uri.parse("content://media/1")
        val two = Uri.parse("content://media/2")
        // The second result has only clip data, for which the shadowed parseResult gives null, so
        // its two URIs must come through the clip items.
        val results = listOf(
            Intent().setData(one) to arrayOf(one),
            Intent().apply { clipData = ClipData.newRawUri(null, one).apply { addItem(ClipData.Item(two)) } } to arrayOf(one, two),
        )
        for ((data, expected) in results) {
            // Reset so a missing callback cannot pass on the previous round's value.
            sent = null
            webView.webChromeClient.onShowFileChooser(activity.webView, { sent = it }, params)
            val chooser = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, data)
            assertArrayEquals(expected, sent)
        }
        var answered = false
        // A canceled chooser still calls back, with null.
        webView.webChromeClient.onShowFileChooser(activity.webView, { answered = true; sent = it }, params)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(answered)
        assertNull(sent)
    }

    /** The download's type, as Android's DownloadManager reports it; Robolectric's lacks it. */
    @Implements(DownloadManager::class)
    class Downloads : ShadowDownloadManager() {
        @Implementation
        protected fun getMimeTypeForDownloadedFile(id: Long) = shadowOf(getRequest(id)).mimeType.toString()
    }

    /** The WebView's reading of a chooser's result, which Robolectric lacks: the single data URI on OK. */
    @Implements(WebChromeClient.FileChooserParams::class)
    class FileChooser {
        companion object {
            /**
             * JvmStatic puts parseResult on the class itself, where Robolectric shadows a static
             * method; any result other than OK, or no data URI, gives null.
             */
            @JvmStatic
            @Implementation
            fun parseResult(resultCode: Int, data: Intent?) = data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
    }
}
