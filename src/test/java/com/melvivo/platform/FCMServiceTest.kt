/*
 * Feeds FCMService push payloads and token changes directly, then checks the notifications it
 * posts and what it writes into DeviceInfo. push builds a data-only RemoteMessage with the Title,
 * Message and NotificationId keys. Its id string doubles as the id in the notification manager, so
 * pushing "41" posts notification 41.
 */
package com.melvivo.platform

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppRunner::class)
class FCMServiceTest {
    private val service = Robolectric.setupService(FCMService::class.java)
    private val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun push(id: String, title: String) = service.onMessageReceived(RemoteMessage.Builder("server@fcm.googleapis.com")
        .setData(mapOf("Title" to title, "Message" to "Mensaje de $title", "NotificationId" to id)).build())

    @Test
    fun aPushIsShownAndOpensMainActivityWithItsId() {
        push("41", "Aviso")
        val notification = notifications.getNotification(41)
        assertEquals("pushnotification", notification.channelId)
        assertEquals("Aviso", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Mensaje de Aviso", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.app_notification, notification.smallIcon.resId)
        // The content intent is a PendingIntent. Its saved intent shows that tapping the
        // notification opens MainActivity with the push's id as an extra.
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("41", opened.getStringExtra("NotificationId"))
    }

    @Test
    fun theSameIdReplacesAndAnotherIdAdds() {
        push("41", "Primero")
        push("41", "Segundo")
        // A repeated id replaces: two pushes with "41" leave one notification holding the later
        // title, and "42" then makes two.
        assertEquals(1, notifications.allNotifications.size)
        assertEquals("Segundo", notifications.getNotification(41).extras.getString(Notification.EXTRA_TITLE))
        push("42", "Tercero")
        assertEquals(2, notifications.allNotifications.size)
    }

    @Test
    fun aNewTokenIsStoredWithStatusZero() {
        // The status is set to "1" first, so that the reset to "0" done by onNewToken can be seen.
        DeviceInfo.statusFirebaseToken = "1"
        service.onNewToken("token-nuevo")
        assertEquals("token-nuevo", DeviceInfo.firebaseToken)
        assertEquals("0", DeviceInfo.statusFirebaseToken)
    }
}
