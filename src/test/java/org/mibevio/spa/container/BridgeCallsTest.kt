/*
 * Exercises spaContainer calls from the page's side of the bridge against a freshly launched
 * MainActivity. Plain calls go through page.call and return the decoded value, while promise calls
 * go through page.start and are read back as the Bridge.settle script that resolves or rejects
 * them. Permission answers are dispatched only once the activity holds an open request, in the
 * shape the system uses. Robolectric shadows stand in for the WebView, notification manager,
 * package grants and started activities that each test inspects.
 */
package org.mibevio.spa.container

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.view.View
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.Tasks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.mock
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BridgeCallsTest {
    private val activity = startApp().get()
    private val page = Page(activity)

    @Test
    fun pageStartDefinesTheCallsOfSpaContainer() {
        // The injected script's last argument marks the call kind: false for calls answered at
        // once, true for promise calls such as getLoc.
        assertTrue(page.script.contains("\"spaContainer\":{"))
        assertTrue(page.script.contains("getDeviceModel:function(){return Bridge.call(\"spaContainer\",'getDeviceModel',arguments,false)}"))
        assertTrue(page.script.contains("getLoc:function(){return Bridge.call(\"spaContainer\",'getLoc',arguments,true)}"))
    }

    @Test
    fun showFirstScreenShowsItWithItsControls() {
        // Hidden first so that only the bridge call can make it visible again.
        activity.firstScreen.visibility = View.GONE
        page.call("showFirstScreen")
        // The call's UI work reaches the main looper later, so the test idles until it lands.
        idleUntil { activity.firstScreen.visibility == View.VISIBLE }
        listOf(activity.firstScreen, activity.fsJoinButton, activity.fsLoginButton, activity.fsText, activity.fsLoginLine)
            .forEach { assertEquals(View.VISIBLE, it.visibility) }
    }

    @Test
    fun backGoesBackInHistoryOnlyWhileGesturesAreOn() {
        val webView = shadowOf(activity.webView)
        // Before any history or enableGestures call, a back press does not go back.
        activity.onBackPressed()
        assertEquals(0, webView.goBackInvocations)
        webView.pushEntryToHistory("https://www.globemeet.example/start")
        webView.pushEntryToHistory("https://www.globemeet.example/next")
        // Even with two history entries, disabled gestures keep back from navigating.
        page.call("disableGestures")
        activity.onBackPressed()
        assertEquals(0, webView.goBackInvocations)
        page.call("enableGestures")
        activity.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
    }

    @Test
    fun shareStartsAChooserForTheUrl() {
        page.call("share", "[\"https://www.spa-site.example\"]")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("https://www.spa-site.example", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun openRatingWithoutPlayStoreShowsNothing() {
        // Nothing is started even after the looper drains any posted work.
        page.call("openRating")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun setBadgeNotifiesWithTheNumberAndZeroCancelsAll() {
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        page.call("setBadge", "[7]")
        // The badge is posted under a fixed id; its number carries the count and its tap intent
        // reopens MainActivity.
        val badge: Notification = notifications.getNotification(999)
        assertEquals(activity.NOTIFICATION_CHANNEL_ID, badge.channelId)
        assertEquals(7, badge.number)
        assertEquals(R.drawable.ic_notification, badge.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(badge.contentIntent).savedIntent.component!!.className)
        page.call("setBadge", "[0]")
        // A zero count leaves no notification at all, not just no badge.
        assertEquals(0, notifications.size())
    }

    @Test
    fun permissionRequestsSettleWithTheAnswer() {
        for ((method, permission) in listOf(
            "requestPushPermission" to Manifest.permission.POST_NOTIFICATIONS,
            "requestLocPermission" to Manifest.permission.ACCESS_COARSE_LOCATION,
            "requestCamPermission" to Manifest.permission.CAMERA,
        )) {
            val id = page.start(method)
            // Waits for the request naming this call's permission, since each round asks for a
            // different one.
            idleUntil { shadowOf(activity).lastRequestedPermission?.requestedPermissions?.contains(permission) == true }
            answerPermission(PackageManager.PERMISSION_GRANTED)
            assertEquals("Bridge.settle($id,true,[true][0]);", page.settled(id))
        }
    }

    @Test
    fun aSecondPushPermissionRequestRejectsTheFirst() {
        val first = page.start("requestPushPermission")
        idleUntil { shadowOf(activity).lastRequestedPermission != null }
        val second = page.start("requestPushPermission")
        // The first promise is rejected as soon as the second request arrives, before any answer
        // is given.
        assertEquals("Bridge.settle($first,false,[\"Push notification permission request triggered again\"][0]);", page.settled(first))
        answerPermission(PackageManager.PERMISSION_GRANTED)
        // Android may answer the second request at once, with no grant, while the first is open.
        assertTrue(page.settled(second)!!.startsWith("Bridge.settle($second,true,"))
    }

    @Test
    fun availabilityCallsAnswerThePermissionState() {
        // Push reports enabled with no grant, while location and camera report false until
        // granted.
        assertEquals(true, page.call("isPushEnabled"))
        assertEquals(false, page.call("isLocAvailable"))
        assertEquals(false, page.call("isCamAvailable"))
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
        assertEquals(true, page.call("isLocAvailable"))
        assertEquals(true, page.call("isCamAvailable"))
    }

    @Test
    fun openPushAuthOSSettingsOpensTheAppsNotificationSettings() {
        page.call("openPushAuthOSSettings")
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        // The package goes under both the platform extra and the plain app_package key, with the
        // app's uid beside it.
        assertEquals("org.mibevio", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertEquals("org.mibevio", intent.getStringExtra("app_package"))
        assertEquals(activity.applicationInfo.uid, intent.getIntExtra("app_uid", -1))
    }

    @Test
    fun isOnlineAnswersTheLastReportedConnection() {
        assertEquals(true, page.call("isOnline"))
        reportNetwork(activity, null)
        // After a broadcast reporting no active network, isOnline answers false.
        assertEquals(false, page.call("isOnline"))
    }

    @Test
    fun getLocRejectsWithoutPermissionPlayServicesOrLastLocation() {
        val denied = page.start("getLoc")
        assertEquals("Bridge.settle($denied,false,[\"ACCESS_COARSE_LOCATION != PERMISSION_GRANTED\"][0]);", page.settled(denied))
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val failed = page.start("getLoc")
        // Once permission is granted, the failure comes from the location service and starts with
        // a status code and a colon.
        assertTrue(page.settled(failed)!!.startsWith("Bridge.settle($failed,false,[\"17: "))
        // A client whose last location is null gives the third, distinct rejection.
        activity.fusedLocationClient = mock(FusedLocationProviderClient::class.java).also { doReturn(Tasks.forResult<Location>(null)).`when`(it).lastLocation }
        val none = page.start("getLoc")
        assertEquals("Bridge.settle($none,false,[\"No last known location\"][0]);", page.settled(none))
    }

    @Test
    fun deviceModelPushTokenAndNewRelicSession() {
        assertEquals(Build.MODEL, page.call("getDeviceModel"))
        // The push token is an empty string until the activity holds one.
        assertEquals("", page.call("getPushToken"))
        activity.pushToken = "token-1"
        assertEquals("token-1", page.call("getPushToken"))
        // The session id has the 36-character shape of a UUID string.
        assertTrue((page.call("getNewRelicSessionId") as String).matches(Regex("[0-9a-f-]{36}")))
    }

    /** Answers the open permission request as the system does. */
    private fun answerPermission(result: Int) {
        // The bridge's thread makes the request; answer once the activity holds it open.
        idleUntil { ReflectionHelpers.getField<Boolean>(activity, "mHasCurrentPermissionsRequest") }
        // The request carries the code and names that the dispatched result must echo.
        val request = shadowOf(activity).lastRequestedPermission
        // A single result value answers only the first requested name.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
    }
}
