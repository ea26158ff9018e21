/*
 * Hosts one WebView that loads the URL from MobileApp.getUrl() and shows a launcher image while
 * pages load. When there is no network at startup, it shows a blocking dialog instead. Page
 * scripts call into the activity through the JavaScript interface. The activity calls back by
 * loading javascript: URLs, both for arbitrary commands and to open a notification named by the
 * intent's "NotificationId" extra. The nested web client swaps the launcher image and the WebView
 * around each page load, but skips showNotDetail loads. Navigating while offline replaces the page
 * with an inline error screen and shows a reload button that restarts the activity.
 */
package com.melvivo.platform

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity(), MainActivityExternalCallbacks {
    lateinit var webView: WebView
    /**
     * Stops a second network dialog from stacking on a visible one; reset only when a non-closing
     * dialog is dismissed.
     */
    private var isAlertShowed: Boolean = false


    lateinit var reloadButton: Button
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        //Other way to present splash screen
        findViewById<View>(R.id.launcher_img).visibility = View.VISIBLE

        reloadButton = findViewById(R.id.reloadButton)
        // Restarting with the same intent reruns onCreate, which rechecks the connection and
        // reloads the URL.
        reloadButton.setOnClickListener {
            finish()
            startActivity(intent)
        }

        webView = findViewById(R.id.webView)
        // Stays hidden until onPageFinished, so the launcher image covers the blank page.
        webView.visibility = View.INVISIBLE
        // Remote debugging of page content is enabled only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.setAppCacheEnabled(true)
        // Page scripts reach this activity through the name "WebViewInterface".
        webView.addJavascriptInterface(WebViewJavaScriptInterface(this, this), "WebViewInterface")

        webView.webViewClient = PlatformWebClient()

        // When offline at launch, the URL is never loaded.
        if (DeviceInfo.hasInternetConnection(this@MainActivity)) {
            webView.loadUrl(MobileApp.getUrl())
        } else {
            showNetworkErrorDialog(true)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // onResume runs after onNewIntent, so replacing the stored intent lets it read the
        // NotificationId of a notification tapped while this activity already exists.
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        val notificationId = intent.getStringExtra("NotificationId")
        if (notificationId != null) {
            showNotificationInWeb(notificationId)
            // Without this removal, every later resume would show the same notification again.
            intent.removeExtra("NotificationId")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty result array, as from an interrupted request, is treated as denied.
        val grantResult = grantResults.firstOrNull() ?: PackageManager.PERMISSION_DENIED
        when (grantResult) {
            PackageManager.PERMISSION_GRANTED -> {
            } else -> Log.i("PERMISSION", "PERMISION DENIED D:")
        }
        // Stored whatever the requestCode, so the first result of any permission request becomes
        // the GPS status.
        DeviceInfo.setStatusPermissionGps(grantResult)
    }

    private fun showNotificationInWeb(notificationId: String) {
        // Escape so the id cannot break out of the JavaScript string literal
        val escapedId = notificationId.replace("\\", "\\\\").replace("'", "\\'")
        // For an id of a'b, the page receives showNotDetail('a\'b').
        webView.loadUrl("javascript:showNotDetail('$escapedId')")
    }

    override fun ejecuteJSComand(command: String) {
        // The thread only posts to the UI thread, where WebView calls must run, so the command
        // executes after this method has returned.
        Thread(Runnable {
            this@MainActivity.runOnUiThread {
                webView.loadUrl("javascript:$command")
            } //end uiThread
        }).start()
    }

    private fun showNetworkErrorDialog(close: Boolean) {
        if (!this.isFinishing && !isAlertShowed) {
            AlertDialog.Builder(this)
                .setTitle("Error de conexión")
                .setMessage("Por favor, verifica tu conexión a internet.")
                .setPositiveButton(
                    android.R.string.yes
                ) { dialog, which ->
                    if (close) {
                        // The startup call passes true, so accepting ends the whole process rather
                        // than just this activity.
                        System.exit(0)
                    } else {
                        isAlertShowed = false
                    }
                }
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show()
            isAlertShowed = true
        }
    }

    inner class PlatformWebClient : WebViewClient() {
        @RequiresApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // super forwards main-frame errors to the older signature, so the error handling lives
            // in one place.
            super.onReceivedError(view, request, error)
            // The log line shows the page URL, not the URL of the failing resource.
            Log.i("wbAPI23", "URL: ${view.url}")
        }

        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            Log.i("WANOSOFT", "ERROR $description: $errorCode")

            // Asks the current document to run its showNoInternetConnection function; other error
            // codes are only logged.
            if (errorCode == 7 || errorCode == ERROR_HOST_LOOKUP) {
                view.loadUrl("javascript:showNoInternetConnection()")
                Log.i("WANOSOFT", "URL: ${view.url}")
            }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Notification loads leave the current content showing instead of bringing back the
            // launcher image.
            if (!url.contains("javascript:showNotDetail")) {
                findViewById<View>(R.id.launcher_img).visibility = View.VISIBLE
                webView.visibility = View.GONE
            }
        }

        @RequiresApi(Build.VERSION_CODES.KITKAT)
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            Log.i("WANOSOFT", "Page Finished: $url")

            if (!url.contains("javascript:showNotDetail")) {
                // Reveals the content at the end of every non-notification load, including the
                // offline screen that loadData inserts.
                webView.visibility = View.VISIBLE
                findViewById<View>(R.id.launcher_img).visibility = View.GONE
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val noConnection: Boolean

            // This overload is only called on API 24 and later.
            if (!DeviceInfo.hasInternetConnection(this@MainActivity)) {
                noConnection = true
                reloadButton.visibility = View.VISIBLE
                val errorScreen = "<div style=\"text-align: center; padding: 200px 0; height: 100vh; border: 2px solid red; border-radius: .5em;\">\n" +
                        "<h2 style=\"color: red;\">Error de conexi&oacute;n</h2>\n" +
                        "<h3>No tienes conexi&oacute;n a internet.</h3>\n" +
                        "<h4>Intenta m&aacute;s tarde</h4>\n" +
                        "</div>"
                // Replaces the current document with the inline error markup.
                view.loadData(errorScreen, "text/html", "utf-8")

            } else {
                noConnection = false
            }
            // true cancels the requested navigation; false lets the WebView load it normally.
            return noConnection
        }
    }
}
