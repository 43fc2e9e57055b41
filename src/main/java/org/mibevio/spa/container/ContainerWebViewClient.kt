/*
 * Steers page loading in the activity's WebView. Every page start calls activity.bridge.init().
 * Every page finish checks for the INREMEMBERME cookie to decide whether the first screen hides
 * itself or shows its controls. shouldOverrideUrlLoading blocks navigation while
 * activity.connected is false and routes non-web schemes and one fixed host to external apps. Most
 * other callbacks only log and defer to the defaults.
 */
package org.mibevio.spa.container

import android.content.Intent
import android.graphics.Bitmap
import android.net.http.SslError
import android.util.Log
import android.view.View
import android.webkit.ClientCertRequest
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

class ContainerWebViewClient(val activity: MainActivity): WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // This runs before the superclass on every page start, including reloads.
        activity.bridge.init()
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        if (url != null) {
            // A missing cookie string for the URL counts as not remembered.
            val inRememberMe = CookieManager.getInstance().getCookie(url)
                ?.contains("INREMEMBERME") ?: false
            Log.d("Container", "INREMEMBERME Cookie: "+inRememberMe+ " "+url)
            // It only acts while the first screen is still visible, so later page loads leave it
            // untouched.
            if (activity.firstScreen.visibility == View.VISIBLE) {
                if (inRememberMe) {
                    // With the cookie present, the screen is hidden after 1200 ms; without it,
                    // activity.showFSControls() is called instead.
                    activity.firstScreen.postDelayed({
                        activity.firstScreen.visibility = View.GONE
                    }, 1200)
                } else {
                    activity.showFSControls()
                }
            }
        }

        super.onPageFinished(view, url)
    }

    override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler?, host: String?, realm: String?) {
        super.onReceivedHttpAuthRequest(view, handler, host, realm)
    }

    override fun onReceivedClientCertRequest(view: WebView?, request: ClientCertRequest?) {
        Log.d("Container", "Client cert request "+request)
        super.onReceivedClientCertRequest(view, request)
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        Log.d("Container", "SSL error: "+error)
        // The default handling cancels the load, so a page with a certificate error is not shown.
        super.onReceivedSslError(view, handler, error)
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        return super.shouldInterceptRequest(view, request)
    }

    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {

        // Returning true cancels the navigation, so while disconnected every link tap or redirect
        // does nothing.
        if (!activity.connected) {
            return true
        }

        Log.d("Container", "Override loading "+request?.url)
        if (request != null && request.url != null) {
            var reqUrl = request.url
            // Non-web schemes and the mobile host are handed to an external app
            if ((reqUrl.scheme != null && !reqUrl.scheme!!.startsWith("http")
                && !reqUrl.scheme!!.startsWith("about"))
                || reqUrl.host == "www.spa-mobile.example") {

                var openWindow = Intent(Intent.ACTION_VIEW, request.url)
                var context = view?.context
                if (context != null) {
                    Log.d("Container", "Start activity")
                    try {
                        context.startActivity(openWindow)
                    }
                    catch (e: Exception) {
                    }
                    // The navigation is consumed even when no app could take the intent, because
                    // the exception is swallowed.
                    return true
                }
            } else {
                Log.d("Container", "Continue loading url")
                return super.shouldOverrideUrlLoading(view, request)
            }
        }
        Log.d("Container", "Loading without url")
        // This is reached for a null request or URL, and for an external link when the view has no
        // context.
        return super.shouldOverrideUrlLoading(view, request)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Errors are only logged; the superclass error handling is not invoked.
        Log.d("Container", "WebResourceError: "+error?.errorCode);
    }

}
