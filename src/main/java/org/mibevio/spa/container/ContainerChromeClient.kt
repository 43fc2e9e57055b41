/*
 * Customises the WebView's browser-side hooks for file uploads, camera permission and new-window
 * requests. onShowFileChooser stores the page's callback in uploadCallback and starts the chooser
 * intent through resultLauncher. The launcher's result handler later answers that stored callback
 * once and clears it. Video-capture permission requests are granted directly, and window-opening
 * requests that carry a link are handed to an external activity.
 */
package org.mibevio.spa.container

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Message
import android.util.Log
import android.webkit.JsPromptResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

class ContainerChromeClient(val activity: MainActivity): WebChromeClient() {

    var uploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * This is registered while the client is being constructed, because AndroidX requires
     * registerForActivityResult before the activity reaches STARTED; the client must therefore be
     * created early in the activity's lifecycle.
     */
    var resultLauncher: ActivityResultLauncher<Intent> = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            Log.d("Container", "ActivityResult: " + result)
            Log.d("Container", "ActivityResult data: " + result.data?.data)
            Log.d("Container", "ActivityResult clip data: " + result.data?.clipData)
            var parsedData = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            // Fall back to the clip data when several files were picked
            if (parsedData == null && result.data?.clipData != null) {
                val clipData = result.data?.clipData
                if (clipData != null) {
                    // For example, three picked files give an itemCount of 3 and an array of their
                    // three URIs in the same order.
                    parsedData = Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                }
            }
            Log.d("Container", "ActivityResult parsed data: " + parsedData)
            uploadCallback?.onReceiveValue(parsedData)
            // The callback is cleared after each answer, so a stray later result cannot reach an
            // upload request that has already finished.
            uploadCallback = null
        }
        else {
            Log.d("Container", "ActivityResult not ok")
            // A null value tells the page that no file was chosen when the chooser was cancelled
            // or failed.
            uploadCallback?.onReceiveValue(null)
            uploadCallback = null
        }
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        Log.d("Container", "onShowFileChooser callback:" + filePathCallback + " params:" + fileChooserParams)
        uploadCallback = filePathCallback
        var openFileChooserIntent = fileChooserParams?.createIntent()

        resultLauncher.launch(openFileChooserIntent)
        // Returning true tells WebView that this client owns filePathCallback and will answer it.
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        Log.d("Container", "onPermissionRequest "+request)
        // Anything that is not a video-capture request goes to the default handling. When video is
        // among the resources, only video is granted, so a request for audio and video receives
        // video alone.
        if (request == null || request.resources == null || !request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            super.onPermissionRequest(request)
        }
        else {
            request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        }
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest?) {
        Log.d("Container", "onPermissionRequestCanceled "+request)
        super.onPermissionRequestCanceled(request)
    }

    override fun onJsPrompt(
        view: WebView?,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: JsPromptResult?
    ): Boolean {
        Log.d("Container", "JS Prompt: " + url)
        return super.onJsPrompt(view, url, message, defaultValue, result)
    }

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {

        // The focused link's href is requested into a message from the view's handler and read
        // back under the "url" key; a null view or handler, or no link, gives null.
        fun getHrefUrlFromWebView(v: WebView?): String? {
            val newWindowMessage = v?.handler?.obtainMessage()
            v?.requestFocusNodeHref(newWindowMessage)
            return newWindowMessage?.data?.getString("url") // may be null
        }

        val url = getHrefUrlFromWebView(view)
        if (url != null) {
            var openWindow = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            var context = view?.context
            if (context != null) {
                Log.d("Container", "Start activity with " + url)
                try {
                    // Returning true without using resultMsg means WebView creates no child
                    // window, and the link opens in whichever app handles ACTION_VIEW.
                    context.startActivity(openWindow)
                    // todo the handling if activity fails should be checked
                    return true;
                }
                catch (e: Exception) {
                    // If no app accepts the intent, returning false reports that no window was
                    // created.
                    return false;
                }
            }
        }
        Log.d("Container", "Create window without url")
        // Requests without a link, or a view without a context, fall through to the default
        // behaviour.
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
    }
}
