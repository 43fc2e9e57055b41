/*
 * Hosts a web app in a WebView and links it to native Android services: Play Billing, push
 * messaging, location, runtime permissions, downloads and connectivity. Native results reach the
 * page in two ways: pending Promise fields are resolved once by the permission launchers or the
 * purchase listener and then cleared, and events are pushed by evaluating JavaScript that calls a
 * spaContainerResponse function only if the page defines it. Lifecycle callbacks come in pairs:
 * the connectivity receiver in onStart/onStop, the notification receiver in onResume/onPause, and
 * the billing connection started on resume and ended on destroy. Deeplinks and notification "url"
 * extras are loaded only when their host matches one of the three environment base URLs.
 */
package org.mibevio.spa.container

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryPurchasesAsync
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging

import de.andycandy.android.bridge.Bridge
import de.andycandy.android.bridge.Promise

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    lateinit var products: List<ProductDetails>
    lateinit var bridge: Bridge
    lateinit var billingClient: BillingClient
    lateinit var purchasesUpdatedListener: PurchasesUpdatedListener
    lateinit var fusedLocationClient: FusedLocationProviderClient

    lateinit var firstScreen: ConstraintLayout
    lateinit var fsJoinButton: Button
    lateinit var fsLoginButton: Button
    lateinit var fsLoginLine: View
    lateinit var fsText: TextView

    lateinit var webView: WebView

    /**
     * Created anew in each onStart and set back to null in onStop, after it is unregistered.
     */
    var broadcastReceiver: ContainerBroadcastReceiver? = null
    /**
     * Settled by purchasesUpdatedListener and then cleared, so a purchase update that arrives
     * while this is null is only logged.
     */
    var purchaseFlowJSPromise: Promise<String>? = null
    var locationPromise: Promise<Boolean>? = null

    /**
     * File chooser callback, completed in onActivityResult for request code 100 and cleared after
     * one delivery.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null

    val NOTIFICATION_CHANNEL_ID = "org.mibevio.org.push.notification.channel.default"

    /**
     * Base for every page the activity loads, and one of the three hosts isAppUrl accepts.
     */
    var urlString = "https://www.globemeet.example"
    val stageUrlString = "https://stage.globemeet.example"
    val devUrlString = "https://www.globemeet-dev.example"

    val PROD = 1
    val STAGE = 2
    val DEV = 3

    /**
     * Picks the env tag in the user agent: PROD gives "prod", STAGE gives "stage", and any other
     * value gives "dev".
     */
    var env = PROD
    /**
     * Once false, onBackPressed ignores the WebView history and back does nothing.
     */
    var canGoBack = true
    var activityStoppedTimeMillis = System.currentTimeMillis()
    /**
     * 10 * 60 * 1000 = 600000 ms. onRestart reloads only when the gap is strictly greater, so a
     * restart 600001 ms after onStop reloads and one at exactly 600000 ms does not.
     */
    val inactiveMillisToReload = 10 * 60 * 1000

    /**
     * Takes a View so it can be bound as a layout click handler. It does nothing while connected
     * is false. The first screen is hidden one second after the load starts, not at once.
     */
    fun join(v: View) {
        if (connected) {
            canGoBack = false
            webView.loadUrl("$urlString/registration?trigger=app_join")
            firstScreen.postDelayed({ firstScreen.visibility = View.GONE }, 1000)
        }
    }

    fun login(v: View) {
        if (connected) {
            canGoBack = false
            webView.loadUrl("$urlString/login")
            firstScreen.postDelayed({ firstScreen.visibility = View.GONE }, 1000)
        }
    }

    var pushNotificationPromise: Promise<Boolean>? = null
    /**
     * Launchers are created in property initializers so they are registered before the activity
     * starts, as the Activity Result API requires. If no promise is pending, the result is only
     * logged.
     */
    val pushNotificationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { success: Boolean ->
        Log.d("Container", "Permission: $success")
        pushNotificationPromise?.resolve(success)
        pushNotificationPromise = null
    }

    val locationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { success: Boolean ->
        Log.d("Container", "Permission: $success")
        locationPromise?.resolve(success)
        locationPromise = null
    }

    var cameraPromise: Promise<Boolean>? = null
    val cameraPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { success: Boolean ->
        Log.d("Container", "Permission: $success")
        cameraPromise?.resolve(success)
        cameraPromise = null
    }

    /**
     * Compared with the id in each download-complete broadcast; stays 0 until something assigns
     * it.
     */
    var icsDownloadId = 0L
    val downloadCompleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // A broadcast without the extra gives -1, which does not match, so it is ignored like
            // any other download.
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            Log.d("Container", "Download $id complete")
            if (id == icsDownloadId) {
                val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                // Opens the finished file in a viewer for its MIME type and grants read access to
                // its content Uri.
                startActivity(Intent(Intent.ACTION_VIEW)
                    .setDataAndType(downloadManager.getUriForDownloadedFile(id), downloadManager.getMimeTypeForDownloadedFile(id))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        Log.d("Container", "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Resolves with the first purchase's JSON only when the code is OK and the list is
        // non-null and non-empty. Any other code, or an empty or null list, rejects with the code
        // and the list in the message.
        purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
            Log.d("Container", "Billing response code: ${billingResult.responseCode}")
            billingResult.debugMessage?.let {
                Log.d("Container", "Billing debug message: $it")
            }
            Log.d("Container", "Billing purchases: $purchases")
            if (purchaseFlowJSPromise != null) {
                if (
                    billingResult.responseCode == BillingClient.BillingResponseCode.OK
                    && purchases!= null
                    && purchases.isNotEmpty()
                ) {
                    purchaseFlowJSPromise!!.resolve(purchases[0].originalJson)
                    purchaseFlowJSPromise = null
                } else {
                    purchaseFlowJSPromise!!.reject(Exception("Billing response code ${billingResult.responseCode} with purchases: $purchases"))
                    purchaseFlowJSPromise = null
                }
            }
        }

        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()

        // The token arrives asynchronously, so pushToken stays null until this succeeds; on
        // failure it stays null and the failure is logged.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("Container", "Fetching FCM registration token failed", task.exception)
                return@OnCompleteListener
            }
            pushToken = task.result
            Log.d("Container", "Got FCM push token: $pushToken")
        })

        // Channels exist only on API 26 and up. The apply block runs before
        // createNotificationChannel, so the channel is created with LOW importance, not the
        // DEFAULT passed to the constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "Default",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = "Messages from Globemeet"
                    setShowBadge(true)
                    importance = NotificationManager.IMPORTANCE_LOW
                })
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        firstScreen = findViewById(R.id.firstScreen)
        fsJoinButton = findViewById(R.id.joinButton)
        fsText = findViewById(R.id.textView2)
        fsLoginButton = findViewById(R.id.loginButton)
        fsLoginLine = findViewById(R.id.view)

        webView = findViewById(R.id.webview)

        webView.settings.apply {
            javaScriptEnabled = true
            setAllowFileAccess(true)
            databaseEnabled = true
            domStorageEnabled = true
            setSupportMultipleWindows(true)
        }
        webView.webViewClient = ContainerWebViewClient(this)
        webView.webChromeClient = ContainerChromeClient(this)
        webView.setDownloadListener(ContainerDownloadListener(this, downloadCompleteReceiver))
        // Built after the clients are set and before any page loads, so the interface is available
        // to the first page.
        bridge = Bridge(applicationContext, webView)
        bridge.addJSInterface(AndroidNativeInterface(this))
        webView.settings.apply {
            // Appends a tag to the stock user agent; for example, on API 33 with env PROD it
            // contains "os:android/33 env:prod".
            userAgentString = "$userAgentString [Globemeet app:ContainerApp os:android/${Build.VERSION.SDK_INT} env:${if (env == PROD) "prod" else if (env == STAGE) "stage" else "dev"} ver:3.0.42]"
        }
        Log.d("Container", "UserAgent: ${webView.settings.userAgentString}")

        // On recreation the WebView history comes back through onRestoreInstanceState, so nothing
        // is loaded here. On a fresh start a deeplink or notification URL takes priority over the
        // start page.
        if (savedInstanceState == null) {
            if (!followDeeplinkOrNotificationClick()) {
                Log.d("Container", "Initial loading $urlString/start")
                webView.loadUrl("$urlString/start")
            }
        }
    }

    override fun onDestroy() {
        // Pairs with startConnection in onResume.
        billingClient.endConnection()
        super.onDestroy()
    }

    /**
     * Starts as true and is updated by the connectivity receiver; join and login check it.
     */
    var connected = true

    override fun onStart() {
        super.onStart()
        Log.d("Container", "onStart")
        broadcastReceiver = ContainerBroadcastReceiver { connected ->
            this.connected = connected
            // Tells the page the new state as online(true) or online(false).
            webView.evaluateJavascript("if (typeof spaContainerResponse != 'undefined' && typeof spaContainerResponse.online == 'function') { spaContainerResponse.online($connected); }", null)
            Log.d("Container", "Connection $connected")
        }
        // Registered on the application context, so onStop must unregister through the same
        // context.
        applicationContext.registerReceiver(broadcastReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
    }

    override fun onStop() {
        super.onStop()
        Log.d("Container", "onStop")
        // Recorded so onRestart can measure how long the activity was stopped.
        activityStoppedTimeMillis = System.currentTimeMillis()
        applicationContext.unregisterReceiver(broadcastReceiver)
        broadcastReceiver = null
        Log.d("Container", "Cookie flush")
        // Writes cookies to persistent storage, so the web session outlives the process.
        CookieManager.getInstance().flush()
    }

    // Opens a deeplink or a notification's "url" extra once; returns true if a page was loaded.
    private fun followDeeplinkOrNotificationClick(): Boolean {
        var goUri: Uri? = null
        var goString: String? = null
        // A deeplink in the intent data wins over a notification "url" extra.
        if (intent?.data != null) {
            Log.d("Container", "onRestart has intent ${intent?.action} with deeplink uri ${intent?.data}")
            goUri = intent?.data
        } else if (intent?.extras?.getString("url") != null) {
            intent?.extras?.getString("url")?.let { uriString ->
                Log.d("Container", "onRestart has intent ${intent?.action} with notification uri $uriString")
                try {
                    goUri = Uri.parse(uriString)
                    goString = uriString
                    // Reports the click to the page before any navigation; JSONObject.quote turns
                    // the URL into a quoted JavaScript string literal.
                    webView.evaluateJavascript("if (typeof spaContainerResponse != 'undefined' && typeof spaContainerResponse.notificationClick == 'function') { spaContainerResponse.notificationClick(${JSONObject.quote(goString)}); }", null)
                } catch (e: Exception) {
                }
            }
        }
        // Clears both sources so the same intent is not followed again on a later onRestart.
        intent?.setData(null)?.removeExtra("url")
        // Anything that is not an https URL on a known host is dropped, and the method returns
        // false.
        goUri?.takeIf { isAppUrl(it) }?.let {
            webView.loadUrl(it.toString())
            firstScreen.postDelayed({ firstScreen.visibility = View.GONE }, 1000)
            return true
        }
        return false
    }

    /**
     * Compares only the scheme and host, both case-insensitively; path and query are ignored. An
     * http URL on a known host, or a Uri without a host, returns false.
     */
    private fun isAppUrl(uri: Uri): Boolean {
        if (!"https".equals(uri.scheme, ignoreCase = true)) return false
        val host = uri.host ?: return false
        return listOf(urlString, stageUrlString, devUrlString).any { Uri.parse(it).host.equals(host, ignoreCase = true) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent that followDeeplinkOrNotificationClick reads; without this it
        // would keep seeing the first launch intent.
        setIntent(intent)
    }

    override fun onRestart() {
        super.onRestart()
        Log.d("Container", "onRestart")
        followDeeplinkOrNotificationClick()
        if (System.currentTimeMillis() - activityStoppedTimeMillis > inactiveMillisToReload) {
            Log.d("Container", "reloading")
            // Reloads whatever page is current, including one just opened by a deeplink above.
            webView.reload()
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d("Container", "onResume")
        // Both branches reach checkPurchasesToNotifySPA once billing is usable. A disconnect is
        // only logged; the next onResume reconnects because isReady is then false.
        if (!billingClient.isReady) {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                        Log.d("Container", "Billing client ready")
                        checkPurchasesToNotifySPA()
                    } else {
                        Log.d("Container", "Billing client not ok with: ${billingResult.responseCode}")
                        Log.d("Container", billingResult.debugMessage.toString())
                    }
                }
                override fun onBillingServiceDisconnected() {
                    Log.d("Container", "Billing service disconnected")
                }
            })
        } else {
            checkPurchasesToNotifySPA()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and up the receiver is not exported. On older versions a sender must hold
            // the package's NOTIFICATION permission. It is unregistered in onPause, so it only
            // receives while the activity is in the foreground.
            registerReceiver(notificationReceiver, IntentFilter("NOTIFICATION"), RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(notificationReceiver, IntentFilter("NOTIFICATION"), "$packageName.permission.NOTIFICATION", null)
        }
    }

    // Passes existing subscription purchases on to the web app.
    fun checkPurchasesToNotifySPA() = MainScope().launch {
        // Suspends on the main scope until the subscription query returns.
        val danglingPurchases = billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        )
        Log.d("Container", "Dangling purchases: $danglingPurchases")
        if (danglingPurchases.purchasesList.isNotEmpty()) {
            runOnUiThread {
                danglingPurchases.purchasesList.forEach { purchase ->
                    val purchaseJson = purchase.originalJson.replace("\"", "\\\"")
                    Log.d("Container", "Dangling purchase js string: $purchaseJson")
                    webView.evaluateJavascript("if (typeof spaContainerResponse != 'undefined' && typeof spaContainerResponse.purchase == 'function') { spaContainerResponse.purchase(\"$purchaseJson\"); }", null)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(notificationReceiver)
    }

    var notificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Missing extras become empty strings. Only title and body reach the page; link and
            // clickAction are only logged.
            val title = intent.getStringExtra("title") ?: ""
            val body = intent.getStringExtra("body") ?: ""
            val link = intent.getStringExtra("link") ?: ""
            val clickAction = intent.getStringExtra("clickAction") ?: ""
            Log.d("Container", "API notification callback: ${title} - ${body} - ${clickAction} - $link")
            webView.evaluateJavascript("if (typeof spaContainerResponse != 'undefined' && typeof spaContainerResponse.notification == 'function') { spaContainerResponse.notification(${JSONObject.quote(title)}, ${JSONObject.quote(body)}); }", null)
        }
    }

    /**
     * super is never called, so back never finishes the activity; it only steps back in WebView
     * history when canGoBack allows it.
     */
    override fun onBackPressed() {
        Log.d("Container", "onBackPressed, can: $canGoBack")
        if (canGoBack && webView.canGoBack()) {
            webView.goBack()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the WebView history with the activity state; onCreate relies on this to skip its
        // initial load when recreated.
        webView.saveState(outState)
        Log.d("Container", "savedInstanceState")
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        webView.restoreState(savedInstanceState)
        Log.d("Container", "restoredInstanceState")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 100) {
            // parseResult gives null when the chooser is cancelled, and passing null tells the
            // WebView that no file was chosen.
            uploadMessage?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            uploadMessage = null
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Shows the four first-screen controls: join, login, text and divider line.
     */
    fun showFSControls() {
        fsJoinButton.visibility = View.VISIBLE
        fsText.visibility = View.VISIBLE
        fsLoginButton.visibility = View.VISIBLE
        fsLoginLine.visibility = View.VISIBLE
    }

    val productId3M = "org.mibevio.android3month.v2"
    val productId6M = "org.mibevio.android6month.v2"
    val productId12M = "org.mibevio.android12month.v2"

    /**
     * Null until the FCM token request in onCreate succeeds.
     */
    var pushToken: String? = null
}
