/*
 * Keeps device details, a push token and its status, and a location-permission result in one
 * private SharedPreferences file, and checks whether a network is active. init must run before any
 * member except hasInternetConnection, since each accessor dereferences sharedData with !! and
 * throws NullPointerException while it is null. Setters write with apply, so the disk write is
 * asynchronous but later reads in the same process see the new value. Getters return the literal
 * text "null", or "0" for the token status, when the key was never written.
 */
package com.melvivo.platform

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build

object DeviceInfo {
    private const val userDataFile: String = "UserDataFile"
    /**
     * Null until init runs.
     */
    private var sharedData: SharedPreferences? = null

    @JvmStatic
    fun init (context:Context) {
        sharedData = context.getSharedPreferences(userDataFile, Context.MODE_PRIVATE)
    }

    // Stored under "Model" although it holds the manufacturer
    @JvmStatic
    fun setDeviceModel() {
        val editSharedData = sharedData!!.edit()
        editSharedData.putString("Model",Build.MANUFACTURER)
        editSharedData.apply()
    }

    @JvmStatic
    val deviceModel: String?
        get() = sharedData!!.getString("Model", "null")

    // Stored under "Make" although it holds the model
    @JvmStatic
    fun setDeviceMake() {
        val editSharedData = sharedData!!.edit()
        editSharedData.putString("Make",Build.MODEL)
        editSharedData.apply()
    }

    @JvmStatic
    val deviceMake: String?
        get() = sharedData!!.getString("Make", "null")

    @JvmStatic
    var deviceId: String?
        get() = sharedData!!.getString("Id", "null")
        set(id) {
            val editSharedData = sharedData!!.edit()
            editSharedData.putString("Id", id)
            editSharedData.apply()
        }

    @JvmStatic
    fun setDeviceOS() {
        val editSharedData = sharedData!!.edit()
        editSharedData.putString("OS",Build.VERSION.RELEASE)
        editSharedData.apply()
    }

    @JvmStatic
    val deviceOS: String?
        get() = sharedData!!.getString("OS", "null")


    fun hasInternetConnection (context: Context):Boolean{
        val connMngr : ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connInfo : NetworkInfo? = connMngr.activeNetworkInfo
        // A network still being brought up counts as connected; with no active network the result
        // is false.
        return connInfo != null && connInfo.isConnectedOrConnecting
    }

    fun setStatusPermissionGps (status:Int) {
        val editSharedData = sharedData!!.edit()
        // Stores the raw grant code, e.g. PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1).
        editSharedData.putInt("PermissionGps",status)
        editSharedData.apply()
    }

    @JvmStatic
    var statusFirebaseToken: String?
        get() = sharedData!!.getString("StatusFirebaseToken", "0")
        set(status) {
            val editSharedData = sharedData!!.edit()
            editSharedData.putString("StatusFirebaseToken", status)
            editSharedData.apply()
        }

    @JvmStatic
    var firebaseToken: String?
        get() = sharedData!!.getString("FirebaseToken", "null")
        set(firebaseToken) {
            val editSharedData = sharedData!!.edit()
            editSharedData.putString("FirebaseToken", firebaseToken)
            editSharedData.apply()
        }
}
