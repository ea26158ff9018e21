/*
 * Drives the JavaScript bridge object the way the page would, by calling its methods directly and
 * checking what Android sees afterwards: toasts, permission requests, started intents and URLs
 * loaded back into the web view. Each test gets a freshly set-up MainActivity from the field
 * initializers and then looks up the object registered as "WebViewInterface" on its shadow web
 * view, so setup has to come before that lookup. The location test replaces Play services' fused
 * client with FusedLocation, which keeps every request in a companion list that the test reads
 * back to fire the callback itself.
 */
package com.melvivo.platform

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.location.Location
import android.net.Uri
import android.os.Looper
import android.widget.Toast
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** The page's side of the bridge: it calls the object that MainActivity registers as "WebViewInterface". */
@RunWith(AppRunner::class)
class BridgeTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web = shadowOf(activity.webView)
    /**
     * The cast fails if MainActivity registers any other type under this name, so every test here
     * depends on that registration happening during setup.
     */
    private val bridge = web.getJavascriptInterface("WebViewInterface") as WebViewJavaScriptInterface
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each call takes the next started intent off the queue, so a test that starts two activities
     * reads them in the order they were started.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    @Test
    fun showToastShowsALongToast() {
        bridge.showToast("Hola")
        assertEquals("Hola", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
    }

    @Test
    fun locationWithoutPermissionAsksForIt() {
        // Without fine location granted, the bridge answers "DENIED" at once and asks the activity
        // for that single permission only.
        assertEquals("DENIED", bridge.getLatLng())
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    @Config(shadows = [FusedLocation::class], instrumentedPackages = ["com.google.android.gms.location"])
    fun locationWithPermissionRequestsOneFixAndHandsItToThePage() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With the permission granted, the answer is "UPDATED" straight away; the position itself
        // arrives later, through the callback that FusedLocation captured.
        assertEquals("UPDATED", bridge.getLatLng())
        val (request, callback) = FusedLocation.requests.single()
        assertEquals(LocationRequest.PRIORITY_HIGH_ACCURACY, request.priority)
        // A numUpdates of 1 asks for a single fix rather than a continuing stream.
        assertEquals(1, request.numUpdates)

        // Worked example: 19.5, -99.25 moving at 3 m/s on bearing 90 becomes the
        // lat/lng/speed/orientation JSON below. Speed and bearing are floats, so they print as 3.0
        // and 90.0.
        val fix = Location("fused").apply { latitude = 19.5; longitude = -99.25; speed = 3f; bearing = 90f }
        callback.onLocationResult(LocationResult.create(listOf(fix)))
        // The page call is posted rather than made inline, so waitFor idles the main looper until
        // the javascript: URL appears or five seconds pass.
        assertTrue(waitFor {
            web.lastLoadedUrl == "javascript:getCenterPositionApp('{\"lat\":19.5,\"lng\":-99.25,\"speed\":3.0,\"orientation\":90.0}')"
        })
    }

    @Test
    fun deviceInformationAndTokenStatusComeFromDeviceInfo() {
        DeviceInfo.firebaseToken = "tok"
        // The device string joins, with "||", the token, the ANDROID_ID that AppRunner installs,
        // "Android", and DeviceInfo's OS, model and make fields.
        assertEquals("tok||${AppRunner.DEVICE_ID}||Android||${DeviceInfo.deviceOS}||${DeviceInfo.deviceModel}||${DeviceInfo.deviceMake}",
            bridge.getDeviceInformation())
        // This test never sets the status, yet it reads "0"; the setter then stores whatever
        // string the page passes and the getter returns it unchanged.
        assertEquals("0", bridge.getStatusFirebaseToken())
        bridge.setStatusFirebaseToken("1")
        assertEquals("1", bridge.getStatusFirebaseToken())
    }

    @Test
    fun launchRTMPStreamOpensThePlayerOnTheUrl() {
        bridge.launchRTMPStream("rtmp://live.example/app/stream")
        val player = started()
        assertEquals(StreamingPlayer::class.java.name, player.component!!.className)
        assertEquals("rtmp://live.example/app/stream", player.getStringExtra("url"))
    }

    @Test
    fun mapsNavigateAndGoogleNamesItsPackage() {
        bridge.launchGoogleMap("19.5", "-99.25")
        val google = started()
        assertEquals(Intent.ACTION_VIEW, google.action)
        assertEquals("google.navigation:q=19.5, -99.25", google.dataString)
        // Only the Google intent names a package. The Waze intent is a plain https link that any
        // handler may open, so its package is null.
        assertEquals("com.google.android.apps.maps", google.`package`)

        bridge.launchWazeMap("19.5", "-99.25")
        val waze = started()
        assertEquals("https://waze.com/ul?q=19.5,-99.25&navigate=yes", waze.dataString)
        assertNull(waze.`package`)
    }

    @Test
    fun withNoMapAppTheStorePageOpens() {
        // With unresolvable intents rejected and only the store page registered, the one intent
        // that can start is the store page for the maps package.
        shadowOf(app).checkActivities(true)
        val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"))
        shadowOf(app.packageManager).addResolveInfoForIntent(store, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "store.example"; name = "Store" }
        })
        bridge.launchGoogleMap("19.5", "-99.25")
        assertEquals(store.data, started().data)
    }

    @Test
    fun shareLinkOffersAPlainTextSend() {
        bridge.shareLink("https://mobileapp.example/evento/7")
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real send intent inside EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("https://mobileapp.example/evento/7", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun theNativeVersionIs191() {
        assertEquals("1.91", bridge.getNativeAppVersionNumber())
    }
}

/** Play services' fused location provider, which has no server here: it keeps what is asked of it. */
@Implements(FusedLocationProviderClient::class)
class FusedLocation {
    /**
     * Records the request and its callback so nothing reaches Play services, and returns an
     * already finished Task so that callers waiting on completion carry on.
     */
    @Implementation
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
        requests += request to callback
        return Tasks.forResult(null)
    }

    companion object {
        val requests = mutableListOf<Pair<LocationRequest, LocationCallback>>()
    }
}
