/*
 * Runs StreamingPlayer against a loopback server socket that each test owns, opening the player
 * through the bridge the way the page does. NodePlayer connects from its own thread, sends the
 * RTMP version byte followed by a 1536-byte C1, and reports buffering, full-buffer and timeout
 * events to the activity. The tests produce those events either through what the server sends back
 * or by calling onEventCallback directly. The server is closed after every test.
 */
package com.melvivo.platform

import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(AppRunner::class)
class StreamingPlayerTest {
    /**
     * Port 0 takes any free port and a backlog of 1 is enough for the player's single connection.
     */
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())

    /** The player screen as the page opens it, through the bridge, on a stream of this test's server. */
    private fun player(): ActivityController<StreamingPlayer> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (shadowOf(main.webView).getJavascriptInterface("WebViewInterface") as WebViewJavaScriptInterface)
            .launchRTMPStream("rtmp://127.0.0.1:${server.localPort}/live/stream")
        // The intent MainActivity started, carrying its url extra, becomes the player's launch
        // intent.
        return Robolectric.buildActivity(StreamingPlayer::class.java, shadowOf(main).nextStartedActivity)
    }

    @After
    fun closeServer() = server.close()

    @Test
    fun bufferingShowsTheProgressBarAndAFullBufferHidesIt() {
        val controller = player().setup()
        val bar = controller.get().progressBar
        server.accept().use { rtmp ->
            rtmp.soTimeout = 5000
            // 1537 bytes are the version byte 3 followed by the 1536-byte C1.
            val handshake = rtmp.getInputStream().readNBytes(1537)
            assertEquals(1537, handshake.size)
            assertEquals(3, handshake[0].toInt())
            // Buffering is reported from the player's thread right after the handshake goes out,
            // so the main looper is idled until the bar shows.
            assertTrue(waitFor { bar.visibility == View.VISIBLE })

            // Any bytes from the server count as a full buffer; here the reply is the same size as
            // C0 plus C1.
            rtmp.getOutputStream().write(ByteArray(1537).also { it[0] = 3 })
            assertTrue(waitFor { bar.visibility == View.GONE })
        }
        controller.destroy()
    }

    @Test
    fun theThirdRtmpTimeoutShowsTheAlertWhoseOkClosesTheScreen() {
        val activity = player().setup().get()
        // After two timeouts and a pause that lets posted work run, there is still no dialog.
        repeat(2) { activity.onEventCallback(null, EventCodes.RTMP_TIMEOUT.code, "timeout") }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())

        // The third timeout brings up the alert, and its positive button finishes the activity.
        activity.onEventCallback(null, EventCodes.RTMP_TIMEOUT.code, "timeout")
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.alert_title), alert.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals(activity.getString(R.string.alert_content), alert.findViewById<TextView>(android.R.id.message)!!.text)
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theFabSwapsPortraitAndLandscapeWithTheMatchingIcon() {
        val portrait = player().setup().get()
        val fab = portrait.findViewById<FloatingActionButton>(R.id.fab_full_screen)
        // In portrait the button shows the enter-fullscreen icon, and each click flips the
        // requested orientation.
        assertEquals(R.drawable.ic_fullscreen_black_24dp, shadowOf(fab.drawable).createdFromResId)
        fab.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, portrait.requestedOrientation)
        fab.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, portrait.requestedOrientation)

        // Android keeps the requested orientation when it recreates the screen; Robolectric does not.
        val landscape = player().also { it.get().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE }.setup().get()
        val exitIcon = landscape.findViewById<FloatingActionButton>(R.id.fab_full_screen).drawable
        assertEquals(R.drawable.ic_fullscreen_exit_black_24dp, shadowOf(exitIcon).createdFromResId)
    }

    @Test
    fun anUnknownEventCodeIsNull() {
        // valueOf maps a numeric code to its entry and returns null for a code that has no entry.
        assertEquals(EventCodes.RTMP_TIMEOUT, EventCodes.valueOf(1006))
        assertNull(EventCodes.valueOf(4242))
    }
}
