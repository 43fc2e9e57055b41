/*
 * Exposes native Android features to a web app as a JavaScript bridge object named "spaContainer":
 * first-screen display, back-gesture flag, sharing, in-app review, notifications and badges,
 * location, camera, device model, subscription billing and a monitoring session id. Each method is
 * marked either FULL_SYNC, returning a value directly, or FULL_PROMISE, wrapping its work in
 * doInBackground and settling a Promise. Most state lives on MainActivity: permission and purchase
 * promises, the billing client, the loaded product list and connectivity and token fields. Billing
 * calls depend on order: getProducts must connect the client and fill mainActivity.products before
 * purchase can find a product, and acknowledgePurchase also needs a ready client.
 */
package org.mibevio.spa.container

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.google.android.play.core.review.ReviewManagerFactory
import com.newrelic.agent.android.NewRelic
import de.andycandy.android.bridge.CallType
import de.andycandy.android.bridge.DefaultJSInterface
import de.andycandy.android.bridge.NativeCall
import de.andycandy.android.bridge.Promise

/**
 * Holds no state of its own; every read or write goes through the MainActivity passed in, so a
 * bridge call acts on that activity's fields and launchers.
 */
class AndroidNativeInterface(private val mainActivity: MainActivity) : DefaultJSInterface(interfaceName = "spaContainer") {
    @NativeCall(callType = CallType.FULL_SYNC)
    fun showFirstScreen() {
        Log.d("Container", "API showFirstScreen()")
        // Persists cookies held in memory to storage before the first screen appears, so a session
        // written by the page so far is kept.
        CookieManager.getInstance().flush()
        // View changes are posted with runOnUiThread rather than made on the thread that called
        // into the bridge.
        mainActivity.runOnUiThread {
            mainActivity.firstScreen.visibility = View.VISIBLE
            mainActivity.showFSControls()
        }
    }

    @NativeCall(callType = CallType.FULL_SYNC)
    fun enableGestures() {
        Log.d("Container", "API enableGestures()")
        // Only sets the activity flag; how back navigation reacts to canGoBack is decided by
        // MainActivity.
        mainActivity.canGoBack = true;
    }

    @NativeCall(callType = CallType.FULL_SYNC)
    fun disableGestures() {
        Log.d("Container", "API disableGestures()")
        mainActivity.canGoBack = false;
    }

    @NativeCall(callType = CallType.FULL_SYNC)
    fun share(url: String) {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, url)
        }
        // A null chooser title leaves the system's default heading; the chooser lists every app
        // that accepts ACTION_SEND for plain text.
        val shareIntent = Intent.createChooser(sendIntent, null)
        mainActivity.startActivity(shareIntent)
    }

    @NativeCall(callType = CallType.FULL_SYNC)
    fun openRating() {
        Log.d("Container", "API openRating()")
        val manager = ReviewManagerFactory.create(mainActivity)
        val request = manager.requestReviewFlow()
        // A failed review request is dropped without a log or a result to JavaScript, and the call
        // itself returns at once, before the flow is requested or shown.
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                manager.launchReviewFlow(mainActivity, reviewInfo)
            }
        }
    }

    @NativeCall(callType = CallType.FULL_SYNC)
    fun setBadge(number: Number) {
        Log.d("Container", "API setBadge($number)")
        try {
            // The value is truncated by toInt, so 0.4 clears notifications while 2.7 shows a badge
            // count of 2.
            if (number.toInt() == 0) {
                val manager = NotificationManagerCompat.from(mainActivity)
                // Clearing the badge cancels every notification this app has posted, not just the
                // badge notification.
                manager.cancelAll()
                Log.d("Container", "API NotificationManager.cancelAll()");
            } else {
                val notificationIntent = Intent(mainActivity, MainActivity::class.java)
                // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent across
                // calls; FLAG_IMMUTABLE keeps the intent from being altered by the notification
                // system.
                val pendingIntent = PendingIntent.getActivity(mainActivity, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val builder = NotificationCompat.Builder(mainActivity, mainActivity.NOTIFICATION_CHANNEL_ID)
                    .setContentTitle("Messages from Sample Network")
                    .setAutoCancel(true)
                    .setNumber(number.toInt())
                    .setSmallIcon(R.drawable.ic_notification) // Drawable is rendered as solid mask for status bar icon, only alpha layer is used
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
                    .setContentIntent(pendingIntent) // when notification is clicked open main intent
                    .build()
                val notificationManager = NotificationManagerCompat.from(mainActivity)
                // The fixed id 999 makes each non-zero call replace the previous badge
                // notification instead of stacking new ones, e.g. setBadge(3) then setBadge(5)
                // leaves one notification with number 5.
                notificationManager.notify(999, builder)
                Log.d("Container", "API NotificationManager.notify()")
            }
        } catch (e: Exception) {
            // Any failure, such as a missing permission or channel, is only logged; JavaScript
            // gets no error.
            Log.d("Container", "$e");
        }
    }

    @NativeCall(callType = CallType.FULL_SYNC)
    fun isPushEnabled(): Boolean {
        val manager = NotificationManagerCompat.from(mainActivity);
        val enabled = manager.areNotificationsEnabled();
        Log.d("Container", "API isPushEnabled: $enabled");
        return enabled;
    }

    @NativeCall(callType = CallType.FULL_PROMISE)
    fun requestPushPermission(): Promise<Boolean> {
        // The promise is not settled here; it is parked on the activity and settled outside this
        // method once the permission launcher reports its result.
        return doInBackground { promise ->
            Log.d("Container", "API requestPushPermission())");
            // Only one pending push request is kept: a still-open promise from an earlier call is
            // rejected before being overwritten, so it never hangs.
            mainActivity.pushNotificationPromise?.reject(Exception("Push notification permission request triggered again"))
            mainActivity.pushNotificationPromise = promise
            mainActivity.pushNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    @NativeCall(callType = CallType.FULL_SYNC)
    fun getPushToken(): String {
        Log.d("Container", "API getPushToken: ${mainActivity.pushToken}");
        // A missing token is returned as an empty string, so callers must treat "" as "no token
        // yet".
        return mainActivity.pushToken ?: "";
    }

    @NativeCall(callType = CallType.FULL_SYNC)
    fun openPushAuthOSSettings() {
        Log.d("Container", "API openPushAuthOSSettings()")
        val intent = Intent()
        // Opens the system notification settings page for this app in a new task.
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The package is supplied under both the "app_package"/"app_uid" keys and
        // Settings.EXTRA_APP_PACKAGE, so the settings screen can find the app whichever key it
        // reads.
        intent.putExtra("app_package", mainActivity.packageName)
        intent.putExtra("app_uid", mainActivity.applicationInfo.uid)
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, mainActivity.packageName)
        mainActivity.startActivity(intent)
    }

    @NativeCall(callType = CallType.FULL_SYNC)
    fun isOnline(): Boolean {
        Log.d("Container", "API isOnline: ${mainActivity.connected}");
        // Returns the activity's cached connectivity flag; no network check is made here.
        return mainActivity.connected;
    }

    @NativeCall(callType = CallType.FULL_SYNC)
    fun isLocAvailable(): Boolean {
        // Only coarse location is checked and requested, here and in getLoc and
        // requestLocPermission alike.
        val granted = ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        Log.d("Container", "API isLocAvailable: $granted");
        return granted;
    }

    @NativeCall(callType = CallType.FULL_PROMISE)
    fun requestLocPermission(): Promise<Boolean> {
        // Same single-pending-promise pattern as the push request: an earlier unsettled location
        // promise is rejected, then replaced and settled once the permission launcher reports
        // back.
        return doInBackground { promise ->
            Log.d("Container", "API requestLocPermission()")
            mainActivity.locationPromise?.reject(Exception("Location permission request triggered again"))
            mainActivity.locationPromise = promise
            mainActivity.locationPermissionLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }

    @NativeCall(callType = CallType.FULL_PROMISE)
    fun getLoc(): Promise<ArrayList<Double>> {
        return doInBackground { promise ->
            Log.d("Container", "API getLoc()")
            // Without coarse permission the call rejects at once; it never starts a permission
            // request itself, so callers use requestLocPermission first.
            if (ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // The success and failure listeners attach to two separate lastLocation calls.
                mainActivity.fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                    // The last known location can be null
                    if (location != null) {
                        val lat = location.latitude
                        val lng = location.longitude
                        Log.d("Container", "API getLoc() -> $lat,$lng");
                        // Resolves a two-element list in latitude, longitude order, e.g. [52.52,
                        // 13.40].
                        promise.resolve(arrayListOf(lat, lng))
                    } else {
                        // A null last location, for example when no fix has been recorded yet, is
                        // reported as a rejection rather than an empty list.
                        promise.reject(Exception("No last known location"))
                    }
                }
                mainActivity.fusedLocationClient.lastLocation.addOnFailureListener { e ->
                    Log.d("Container", "API getLoc() -> $e")
                    promise.reject(e)
                }
            } else {
                Log.d("Container", "API getLoc() -> 'ACCESS_COARSE_LOCATION != PERMISSION_GRANTED'")
                promise.reject(Exception("ACCESS_COARSE_LOCATION != PERMISSION_GRANTED"))
            }
        }
    }

    @NativeCall(callType = CallType.FULL_SYNC)
    fun isCamAvailable(): Boolean {
        // Reports only whether permission is granted; whether a camera is present is not checked.
        val granted = ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        Log.d("Container", "API isCamAvailable: $granted");
        return granted;
    }

    @NativeCall(callType = CallType.FULL_PROMISE)
    fun requestCamPermission(): Promise<Boolean> {
        return doInBackground { promise ->
            Log.d("Container", "API requestCamPermission()");
            // Same single-pending-promise pattern as the location and push requests, tracked in
            // its own cameraPromise field.
            mainActivity.cameraPromise?.reject(Exception("Camera permission request triggered again"))
            mainActivity.cameraPromise = promise
            mainActivity.cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    @NativeCall(callType = CallType.FULL_SYNC)
    fun getDeviceModel(): String {
        Log.d("Container", "API getDeviceModel: ${Build.MODEL}");
        return Build.MODEL;
    }

    /* Billing and payment */
    @NativeCall(callType = CallType.FULL_PROMISE)
    fun getProducts(): Promise<List<Map<String, String?>>> {
        return doInBackground { promise ->
            Log.d("Container", "API getProducts()")
            // Only FEATURE_NOT_SUPPORTED stops here; any other code from this check falls through
            // to the ready check and the connection attempt.
            if (mainActivity.billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                promise.reject(Exception("Device does not support subscriptions"))
                return@doInBackground
            }
            // An already connected client is reused; otherwise a connection is started and the
            // query runs only once setup reports OK.
            if (mainActivity.billingClient.isReady) {
                queryProducts(promise)
            } else {
                mainActivity.billingClient.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                            Log.d("Container", "Billing client not ok with: ${billingResult.responseCode}");
                            Log.d("Container", "${billingResult.debugMessage}");
                            // Setup failures reject with just the numeric response code as the
                            // message.
                            promise.reject(Exception("${billingResult.responseCode}"))
                        } else {
                            Log.d("Container", "Billing client ready");
                            queryProducts(promise)
                        }
                    }

                    override fun onBillingServiceDisconnected() {
                        // Disconnection is only logged; no reconnect is attempted here, so later
                        // calls see isReady false and reconnect through getProducts.
                        Log.d("Container", "Billing service disconnected");
                    }
                })
            }
        }
    }
    /**
     * Queries details for the three subscription ids held by MainActivity; called only after the
     * billing client is connected.
     */
    fun queryProducts(promise: Promise<List<Map<String, String?>>>) {
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    ArrayList(listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(mainActivity.productId3M)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build(),
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(mainActivity.productId6M)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build(),
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(mainActivity.productId12M)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    ))
                )
                .build()

        // The callback may run on a different thread than the caller; the promise is settled from
        // inside it.
        mainActivity.billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult: BillingResult, productDetailsList: List<ProductDetails> ->
            // check billingResult
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                for (productDetail: ProductDetails in productDetailsList) {
                    Log.d("Container", "Billing product found: ${productDetail.productId}");
                    Log.d("Container", "Billing product offer found: ${productDetail.subscriptionOfferDetails?.get(0)?.offerToken}");
                }
                Log.d("Container", "Billing products found: ${productDetailsList}");
                // The full detail list is cached on the activity, where purchase looks up products
                // by id.
                mainActivity.products = productDetailsList;
                // Maps the first three entries in the order returned by the query. regularPrice is
                // the formatted price of the first pricing phase of the first offer, or null if
                // any step is missing, e.g. {"productIdentifier": id, "localizedTitle": title,
                // "regularPrice": "€4.99"}.
                val products = listOf(
                    mapOf("productIdentifier" to productDetailsList[0].productId, "localizedTitle" to productDetailsList[0].title, "regularPrice" to productDetailsList[0].subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.formattedPrice),
                    mapOf("productIdentifier" to productDetailsList[1].productId, "localizedTitle" to productDetailsList[1].title, "regularPrice" to productDetailsList[1].subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.formattedPrice),
                    mapOf("productIdentifier" to productDetailsList[2].productId, "localizedTitle" to productDetailsList[2].title, "regularPrice" to productDetailsList[2].subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.formattedPrice)
                );
                promise.resolve(products)
            } else {
                Log.d("Container", "Billing products not found: ${billingResult.responseCode}");
                // Query failures reject with only the numeric response code as the message.
                promise.reject(Exception("${billingResult.responseCode}"))
            }
        }
    }

    @NativeCall(callType = CallType.FULL_PROMISE)
    fun purchase(productId: String): Promise<String> {
        return doInBackground { promise ->
            NewRelic.recordBreadcrumb("Purchase: Start $productId")
            // A purchase whose flow was launched but never settled is rejected first, so at most
            // one purchase promise is pending; this happens even if the new call then fails below.
            if (mainActivity.purchaseFlowJSPromise != null) {
                Log.d("Container", "Closing dangling promise of previous purchase call");
                mainActivity.purchaseFlowJSPromise!!.reject(Exception("Another purchase was triggered"))
                mainActivity.purchaseFlowJSPromise = null;
            }
            // Does not connect the client itself; it depends on getProducts having connected it
            // and filled mainActivity.products.
            if (!mainActivity.billingClient.isReady) {
                Log.d("Container", "BillingClient is not ready")
                promise.reject(Exception("Billing client not ready with connection state: ${mainActivity.billingClient.connectionState}, did getProducts()?"))
                return@doInBackground
            }
            val productDetails = try {
                // first throws NoSuchElementException when no cached product has this id,
                // including when the list is still empty; the catch turns that into a rejection.
                mainActivity.products.first { x -> x.productId == productId }
            } catch(e: Exception) {
                Log.d("Container", "Product $productId not found");
                promise.reject(Exception("Product $productId not found"))
                return@doInBackground
            }
            // Always buys the first subscription offer; any other offers in the product are
            // ignored.
            val offerToken = productDetails.subscriptionOfferDetails?.get(0)?.offerToken;
            NewRelic.recordBreadcrumb("Purchase: Offer $offerToken")
            if (offerToken == null) {
                Log.d("Container", "Offer missing for $productId");
                promise.reject(Exception("Offer missing for $productId"))
                return@doInBackground
            }
            val productDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                    .setProductDetails(productDetails)
                    // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                    // for a list of offers that are available to the user
                    .setOfferToken(offerToken)
                    .build()
            )
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()
            Log.d("Container", "Launching Billing Flow:");
            Log.d("Container", "Product: $productDetails");
            Log.d("Container", "OfferToken: $offerToken");
            // An OK result only means the purchase screen was started, not that the user paid.
            val billingResult = mainActivity.billingClient.launchBillingFlow(mainActivity, billingFlowParams);
            NewRelic.recordBreadcrumb("Purchase: BillingFlow launched")
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                Log.d("Container", "Failed launching Billing Flow with response code: ${billingResult.responseCode}");
                promise.reject(Exception("Failed to start purchase flow with billingresult responsecode: ${billingResult.responseCode}"))
                return@doInBackground
            }
            // Stored only after a successful launch; this method never settles it, leaving that to
            // whatever reads purchaseFlowJSPromise once the purchase outcome arrives.
            mainActivity.purchaseFlowJSPromise = promise;
        }
    }

    @NativeCall(callType = CallType.FULL_PROMISE)
    fun acknowledgePurchase(purchaseToken: String): Promise<Boolean> {
        return doInBackground { promise ->
            NewRelic.recordBreadcrumb("Purchase ACK: Start for Token $purchaseToken")
            // Needs a connected client, which only getProducts establishes.
            if (!mainActivity.billingClient.isReady) {
                Log.d("Container", "BillingClient is not ready");
                promise.reject(Exception("Billing client not ready with connection state: ${mainActivity.billingClient.connectionState}, did getProducts()?"))
                return@doInBackground
            }
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
            // Resolves true on OK; any other code rejects with that code in the message, so the
            // promise never resolves false.
            val acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener { billingResult ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d("Container", "OK ACK Purchase token: $purchaseToken");
                    NewRelic.recordBreadcrumb("Purchase ACK: OK for Token $purchaseToken")
                    promise.resolve(true)
                } else {
                    Log.d("Container", "ACK Purchase failed with billingresult ${billingResult.responseCode}");
                    promise.reject(Exception("ACK Purchase failed with billingresult ${billingResult.responseCode}"))
                }
            }
            mainActivity.billingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), acknowledgePurchaseResponseListener);
        };
    }

    @NativeCall(callType = CallType.FULL_SYNC)
    fun getNewRelicSessionId(): String {
        // Returns the current session id from the monitoring agent so the web app can link its own
        // records to it.
        val sessionId = NewRelic.currentSessionId();
        Log.d("Container", "API getNewRelicSessionId() sessionId is $sessionId");
        return sessionId;
    }
}
