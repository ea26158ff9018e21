package com.melvivo.platform

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric as Android: it also starts the manifest's content providers, so Firebase's init
 * provider runs before MobileApp.onCreate, and the device has an ANDROID_ID, as on a device. Each
 * test starts the app anew, so Firebase's apps of earlier tests are dropped, as with a new process.
 */
class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: java.lang.reflect.Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        sandbox.robolectricClassLoader.loadClass("android.provider.Settings\$Secure")
            .getMethod("putString", sandbox.robolectricClassLoader.loadClass("android.content.ContentResolver"), String::class.java, String::class.java)
            .invoke(null, null, "android_id", DEVICE_ID)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: java.lang.reflect.Method) {
        bootstrappedMethod.declaringClass.classLoader.loadClass("com.google.firebase.FirebaseApp").getMethod("clearInstancesForTest").invoke(null)
        super.afterTest(method, bootstrappedMethod)
    }

    companion object {
        const val DEVICE_ID = "3f2a8c41d07b6e95"
    }
}

/** Lets background threads work and runs what they post to the main thread, until [done] or 5 s. */
fun waitFor(done: () -> Boolean): Boolean {
    repeat(250) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}
