package com.melvivo.platform

import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start: Robolectric plays Android, creating the manifest's application and then the launcher
 * activity, and this prints what the screen holds. Surefire leaves it out of `mvn test` by its name.
 */
@RunWith(AppRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.webView)
        val shown = { v: View -> if (v.visibility == View.VISIBLE) "shown" else "hidden" }
        val screen = {
            "splash ${shown(activity.findViewById(R.id.launcher_img))}, web view ${shown(activity.webView)}"
        }
        println("Loading:   ${webView.lastLoadedUrl}")
        println("Bridge:    WebViewInterface -> ${webView.getJavascriptInterface("WebViewInterface")?.javaClass?.simpleName}")
        println("At start:  ${screen()}")
        webView.webViewClient.onPageFinished(activity.webView, webView.lastLoadedUrl)
        println("Page done: ${screen()}")
        waitFor { ShadowLog.getLogsForTag("FCM").isNotEmpty() }
        ShadowLog.getLogsForTag("FCM").forEach { println("FCM:       ${it.msg} ${it.throwable ?: ""}") }
    }
}
