/*
 * Receives Firebase Cloud Messaging events: a new registration token is handed to DeviceInfo, and
 * each data message is copied into a map of known keys and shown as a system notification that
 * opens MainActivity when tapped. onMessageReceived feeds showNotification, which on Android O and
 * later registers the channel through createNotificationChannel before building.
 */
package com.melvivo.platform;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class FCMService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // Resets the token status to "0" before storing the token, the same pair of calls
        // MobileApp makes after fetching the token at startup.
        DeviceInfo.setStatusFirebaseToken("0");
        DeviceInfo.setFirebaseToken(token);
        Log.i("FCM","Token received");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only these data keys are copied; a key absent from the payload is stored as null.
        Map<String, String> notification = new HashMap<String, String>();
        notification.put("Title", remoteMessage.getData().get("Title"));
        notification.put("Message", remoteMessage.getData().get("Message"));
        notification.put("NotificationId", remoteMessage.getData().get("NotificationId"));
        notification.put("AllowSound", remoteMessage.getData().get("AllowSound"));
        notification.put("AllowVibrate", remoteMessage.getData().get("AllowVibrate"));
        this.showNotification(notification);
    }

    private void showNotification(Map<String, String> notification) {
        // NotificationId must be a decimal integer string, since Integer.parseInt throws
        // NumberFormatException otherwise; the parsed id serves as both PendingIntent request code
        // and notify id.
        int notificationId = Integer.parseInt(notification.get("NotificationId"));
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        Bundle bundle = new Bundle();
        Intent targetIntent = new Intent(MobileApp.getContext(), MainActivity.class);
        bundle.putString("NotificationId", notification.get("NotificationId"));
        targetIntent.putExtras(bundle);
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With FLAG_UPDATE_CURRENT, a later message with the same id, say 7, reuses this
        // PendingIntent with the new NotificationId extra, and notify(7, ...) replaces the earlier
        // notification rather than adding one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        long[] pattern = {2000, 500, 2000};
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder;

        // From Android O a notification needs a channel id, so the channel is registered first and
        // its id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            builder = new NotificationCompat.Builder(this, createNotificationChannel(notificationManager));
        } else {
            builder = new NotificationCompat.Builder(this);
        }

        builder.setAutoCancel(true).setContentTitle(notification.get("Title"))
                .setVibrate(pattern).setSound(alarmSound)
                .setWhen(System.currentTimeMillis()).setContentText(notification.get("Message"))
                .setSmallIcon(R.drawable.app_notification).setContentIntent(contentIntent);

        int defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND;
        builder.setDefaults(defaults);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Registers a high-importance channel with vibration, badges and private lockscreen
     * visibility, then returns its fixed id; registering the same id again leaves user-changed
     * settings alone.
     */
    public static String createNotificationChannel(NotificationManager notificationManager) {
        String CHANNEL_ID = "pushnotification";
        String CHANNEL_NAME = "pushChannel";
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableVibration(true);
        notificationChannel.setShowBadge(true);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(notificationChannel);
        return CHANNEL_ID;
    }
}
