/*
 * Exposes native Android features to JavaScript running in a WebView, since each
 * @JavascriptInterface method can be called from the page. Most calls return a value straight
 * back. getLatLng only starts a location request and answers later by handing a
 * getCenterPositionApp(...) script to interfaceCallback.ejecuteJSComand. Other methods report
 * device data from DeviceInfo, read or write its Firebase token status, open StreamingPlayer with
 * a stream address, and hand coordinates to Google Maps or Waze. They also share text through a
 * chooser and report the app's version name.
 */
package com.melvivo.platform

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Looper
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

class WebViewJavaScriptInterface(private val context: Context, private val interfaceCallback: MainActivityExternalCallbacks) {

    @JavascriptInterface
    fun showToast(toast: String?) {
        Toast.makeText(context, toast, Toast.LENGTH_LONG).show()
    }

    @JavascriptInterface
    fun getLatLng() : String {
        val resultCode: String
        val fusedLocationClient: FusedLocationProviderClient

        // Without fine location permission, it asks for it and returns "DENIED" at once. context
        // must then be an Activity, or the cast throws. The page has to call again once permission
        // is granted.
        if( ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ){

            ActivityCompat.requestPermissions(
                    context as Activity,
                    arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION),
                    0
            )

            resultCode = "DENIED"

        }else{
            Toast.makeText(context, "Obteniendo ubicación", Toast.LENGTH_SHORT).show()
            val locationRequest = LocationRequest()
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            locationRequest.interval = 0
            locationRequest.fastestInterval = 0
            // Requests a single high-accuracy fix with no wait between updates; the position is
            // not returned here but pushed to the page from the callback.
            locationRequest.numUpdates = 1
            val locationCallback = object: LocationCallback(){
                override fun onLocationResult(locationResult: LocationResult?) {

                    val lastLocation = locationResult?.lastLocation

                    if( lastLocation != null ){
                        // The JSON holds only numbers and double quotes, so it fits inside the
                        // single-quoted JavaScript string argument.
                        interfaceCallback.ejecuteJSComand("getCenterPositionApp('${locationToJson(lastLocation)}')")
                    }
                }
            }

            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper())

            resultCode = "UPDATED"
        }

        return resultCode
    }

    @JavascriptInterface
    fun getDeviceInformation() : String {
        // Six fields joined by "||" in this fixed order, with the literal platform name in third
        // place.
        return DeviceInfo.firebaseToken + "||" + DeviceInfo.deviceId + "||" + "Android" + "||" + DeviceInfo.deviceOS + "||" + DeviceInfo.deviceModel + "||" + DeviceInfo.deviceMake
    }

    @JavascriptInterface
    fun getStatusFirebaseToken() : String? {
        return DeviceInfo.statusFirebaseToken
    }

    @JavascriptInterface
    fun setStatusFirebaseToken(status: String?) {
        DeviceInfo.statusFirebaseToken = status
    }

    @JavascriptInterface
    fun launchRTMPStream(url: String?){
        val streamingPlayerIntent = Intent(context, StreamingPlayer::class.java)
        // StreamingPlayer reads this "url" extra and throws in onCreate if it is null.
        streamingPlayerIntent.putExtra("url", url)
        context.startActivity(streamingPlayerIntent)
    }

    @JavascriptInterface
    fun launchGoogleMap(latitude: String, longitude: String){
        launchMap(latitude, longitude, MapType.GOOGLE_MAPS)
    }

    @JavascriptInterface
    fun launchWazeMap(latitude: String, longitude: String){
        launchMap(latitude, longitude, MapType.WAZE)
    }

    private fun locationToJson (location: Location) : String {

        // Built by concatenation, e.g. {"lat":19.43,"lng":-99.13,"speed":0.0,"orientation":90.0},
        // where orientation carries the bearing.
        return "{\"lat\":" + location.latitude + ",\"lng\":" + location.longitude + ",\"speed\":" + location.speed + ",\"orientation\":" + location.bearing + "}"

    }

    private fun launchMap(latitude: String, longitude: String, mapType: MapType){
        val packageName: String
        val gmmIntentUri: Uri

        when(mapType){
            MapType.GOOGLE_MAPS -> {
                packageName = "com.google.android.apps.maps"
                gmmIntentUri = Uri.parse("google.navigation:q=$latitude, $longitude")
            }
            MapType.WAZE -> {
                packageName = "com.waze"
                gmmIntentUri = Uri.parse("https://waze.com/ul?q=$latitude,$longitude&navigate=yes")
            }
        }

        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)

        // Only Google Maps is pinned to its package; the Waze https link may resolve to any
        // handler for it, such as Waze or a browser.
        if(mapType == MapType.GOOGLE_MAPS){
            mapIntent.setPackage(packageName)
        }

        try {
            context.startActivity(mapIntent)
        } catch (ex: ActivityNotFoundException){
            // Map app not installed: open its store page instead
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            context.startActivity(intent)
        }
    }

    @JavascriptInterface
    fun shareLink(stringToShare: String){
        var intent = Intent()
        intent.setAction(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_TEXT, stringToShare)
        intent.setType("text/plain")
        // With a null title the chooser shows the system's default heading.
        intent = Intent.createChooser(intent, null)
        context.startActivity(intent)
    }

    @JavascriptInterface
    fun getNativeAppVersionNumber(): String{
        return BuildConfig.VERSION_NAME
    }
}
