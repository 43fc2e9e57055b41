/*
 * Hands WebView downloads over to the system DownloadManager. The completion receiver passed in is
 * registered for download-complete broadcasts as soon as the listener is constructed. Each started
 * download records its enqueue id in the activity's icsDownloadId. Requests carry the page's
 * cookies and user agent, so downloads that sit behind a login session can go through.
 */
package org.mibevio.spa.container

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.Toast
import androidx.core.app.ActivityCompat

class ContainerDownloadListener(
    val mainActivity: MainActivity, val onComplete: BroadcastReceiver
) : DownloadListener {
    init {
        mainActivity.registerReceiver(
            onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        )
    }

    override fun onDownloadStart(
        url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long
    ) {
        try {
            // The storage permission only gates versions below API level Q; from Q onward the
            // download proceeds whether or not it was granted.
            if (ActivityCompat.checkSelfPermission(
                    mainActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ) {
                Toast.makeText(mainActivity, "Downloading...", Toast.LENGTH_SHORT).show()
                val downloadRequest = DownloadManager.Request(Uri.parse(url))
                downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The file name is guessed from the URL, the Content-Disposition header and the
                // MIME type. For example, a header naming report.pdf yields report.pdf, and the
                // same guess is reused as the notification title.
                downloadRequest.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype)
                )
                downloadRequest.setMimeType(mimetype)
                downloadRequest.addRequestHeader(
                    "cookie", CookieManager.getInstance().getCookie(url)
                )
                downloadRequest.addRequestHeader("User-Agent", userAgent)
                downloadRequest.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype))
                val downloadManager = mainActivity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // Only the latest id is kept, so starting a second download overwrites the first
                // one's id.
                mainActivity.icsDownloadId = downloadManager.enqueue(downloadRequest)
            } else {
                Toast.makeText(mainActivity, "Needs permission", Toast.LENGTH_SHORT).show()
                // The download is not queued here after the permission is asked for; request code
                // 2 identifies this request in the activity's permission results.
                ActivityCompat.requestPermissions(
                    mainActivity,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    2
                )
            }
        } catch (e: Exception) {
            // Any failure, such as a URL scheme that DownloadManager.Request rejects, is shown to
            // the user as the exception text instead of being thrown.
            Toast.makeText(mainActivity, e.toString(), Toast.LENGTH_LONG).show()
        }
    }
}
