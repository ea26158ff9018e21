/*
 * Checks MainActivity's screen states around the web view: the splash while the app page loads,
 * the connection-error dialog and page, error callbacks, notification intents, permission results
 * and the debugging flag. The controller is built but not created until a test calls setup, which
 * lets a test cut the network first. activity, web and splash are lazy for the same reason,
 * resolving only after setup. The WebViewClient callbacks are invoked by hand, because
 * Robolectric's web view records loads but renders nothing.
 */
package com.melvivo.platform

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView
import java.lang.reflect.Proxy

@RunWith(AppRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity by lazy { controller.get() }
    private val web by lazy { shadowOf(activity.webView) }
    private val splash by lazy { activity.findViewById<View>(R.id.launcher_img) }

    /**
     * Clearing the active network is what the activity's connectivity check reads as being
     * offline.
     */
    private fun disconnect() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
    }

    @Test
    fun showsTheSplashUntilTheAppPageHasLoaded() {
        controller.setup()
        assertEquals(MobileApp.getUrl(), web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("WebViewInterface") is WebViewJavaScriptInterface)
        assertEquals(View.VISIBLE, splash.visibility)
        // The web view stays hidden behind the splash until onPageFinished runs.
        assertFalse(activity.webView.isShown)

        web.webViewClient.onPageFinished(activity.webView, MobileApp.getUrl())
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals(View.GONE, splash.visibility)
        // A notification script keeps the page; any other load brings the splash back.
        web.webViewClient.onPageStarted(activity.webView, "javascript:showNotDetail('1')", null)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        web.webViewClient.onPageStarted(activity.webView, "https://mobileapp.example/other", null)
        assertEquals(View.VISIBLE, splash.visibility)
        assertEquals(View.GONE, activity.webView.visibility)
    }

    @Test
    fun withoutConnectionAtStartShowsTheErrorDialogAndLoadsNothing() {
        disconnect()
        controller.setup()
        // With no network at setup, the activity shows an AlertDialog and never calls loadUrl, so
        // lastLoadedUrl stays null.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Error de conexión", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertNull(web.lastLoadedUrl)
    }

    @Test
    fun aLinkWithoutConnectionShowsTheErrorPageAndTheReloadButtonRestarts() {
        controller.setup()
        disconnect()
        // A dynamic proxy implements WebResourceRequest, with every method returning null; the
        // offline branch this test reaches needs no real request.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> null } as WebResourceRequest
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(activity.webView, request))
        // The error page is loaded as HTML data written with entities, so its text is matched in
        // that escaped form.
        assertTrue(web.lastLoadData.data.contains("No tienes conexi&oacute;n a internet."))
        assertEquals(View.VISIBLE, activity.reloadButton.visibility)

        // Reload finishes this activity and starts a new MainActivity, which is a full restart
        // rather than a web view reload.
        activity.reloadButton.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aHostLookupErrorTellsThePage() {
        controller.setup()
        // Only ERROR_HOST_LOOKUP reaches the page. A timeout leaves the app URL as the last load,
        // while a lookup failure loads the showNoInternetConnection script.
        web.webViewClient.onReceivedError(activity.webView, WebViewClient.ERROR_TIMEOUT, "timeout", MobileApp.getUrl())
        assertEquals(MobileApp.getUrl(), web.lastLoadedUrl)
        web.webViewClient.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "host", MobileApp.getUrl())
        assertEquals("javascript:showNoInternetConnection()", web.lastLoadedUrl)
    }

    @Test
    fun anOpenedNotificationShowsItsDetailOnce() {
        // Pausing, delivering a new intent and then resuming is how the id reaches the page. The
        // id it's \ 7 shows the escaping: the quote becomes \' and the backslash doubles, so the
        // script's string literal stays closed.
        controller.setup().pause().newIntent(Intent().putExtra("NotificationId", "it's \\ 7")).resume()
        assertEquals("javascript:showNotDetail('it\\'s \\\\ 7')", web.lastLoadedUrl)

        // After another load, a second pause and resume does not replay the script, so each
        // intent's detail is shown only once.
        activity.webView.loadUrl("about:blank")
        controller.pause().resume()
        assertEquals("about:blank", web.lastLoadedUrl)
    }

    @Test
    fun aPermissionResultStoresItsGrantResult() {
        // The denied grant result is stored as an int under PermissionGps in the UserDataFile
        // preferences, and one line is logged under the PERMISSION tag.
        controller.setup().get().onRequestPermissionsResult(0, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(PackageManager.PERMISSION_DENIED, activity.getSharedPreferences("UserDataFile", Context.MODE_PRIVATE).getInt("PermissionGps", 0))
        assertEquals("PERMISION DENIED D:", ShadowLog.getLogsForTag("PERMISSION").single().msg)
    }

    @Test
    @Config(shadows = [DebuggingWebView::class])
    fun aReleaseBuildKeepsTheWebViewClosedToRemoteDebugging() {
        controller.setup()
        // null would mean the method was never called; false means it ran and turned remote
        // debugging off.
        assertEquals(false, DebuggingWebView.enabled)
    }
}

/**
 * Shadows WebView so that the static setWebContentsDebuggingEnabled call is recorded in a
 * companion property the test reads after setup.
 */
@Implements(WebView::class)
@Suppress("ACCIDENTAL_OVERRIDE")
class DebuggingWebView : ShadowWebView() {
    companion object {
        /**
         * It starts as null, so a missing call can be told apart from a call with false.
         */
        var enabled: Boolean? = null

        @JvmStatic
        @Implementation
        fun setWebContentsDebuggingEnabled(enabled: Boolean) {
            this.enabled = enabled
        }
    }
}
