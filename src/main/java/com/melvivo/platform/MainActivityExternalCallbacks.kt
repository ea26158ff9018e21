/*
 * MainActivity implements this so a JavaScript command can be run in its WebView.
 */
package com.melvivo.platform

interface MainActivityExternalCallbacks {
    fun ejecuteJSComand(command: String)
}
