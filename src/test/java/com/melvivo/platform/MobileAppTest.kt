/*
 * Checks what starting the application leaves behind: DeviceInfo filled from ANDROID_ID and Build,
 * a Firebase topic subscription queued in Firebase's own preferences, and the login URL built by
 * MobileApp.
 */
package com.melvivo.platform

import android.content.Context
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppRunner::class)
class MobileAppTest {
    @Test
    fun startStoresTheDeviceSubscribesAndBuildsTheUrl() {
        assertEquals(AppRunner.DEVICE_ID, DeviceInfo.deviceId)
        assertEquals(Build.VERSION.RELEASE, DeviceInfo.deviceOS)
        assertEquals(Build.MANUFACTURER, DeviceInfo.deviceModel)
        assertEquals(Build.MODEL, DeviceInfo.deviceMake)
        // Firebase queues the subscription until its server answers.
        val firebase = RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        // waitFor lets Firebase's background work run until the queued operation names the
        // appmobile topic.
        assertTrue(waitFor { firebase.getString("topic_operation_queue", "")!!.contains("S!appmobile") })
        // Each application start appends again, and Robolectric starts one a test in one process.
        val url = MobileApp.getUrl()
        // Only the start and the end of the URL are compared, and each of them carries the device
        // id.
        assertTrue(url, url.startsWith("https://mobileapp.example/login?app&uidApp=app-plataforma&uidDevice=${AppRunner.DEVICE_ID}&"))
        // marcaDevice takes Build.MODEL and modeloDevice takes Build.MANUFACTURER, matching how
        // deviceMake and deviceModel are filled above.
        assertTrue(url, url.endsWith("&uidDevice=${AppRunner.DEVICE_ID}&sistema_operativo=Android&version_so=${Build.VERSION.RELEASE}" +
            "&marcaDevice=${Build.MODEL}&modeloDevice=${Build.MANUFACTURER}"))
    }
}
