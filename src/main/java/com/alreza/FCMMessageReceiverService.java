/*
 * Turns each incoming Firebase data message into a high-importance notification that opens
 * MainActivity with the message's "page" value as an extra. onMessageReceived hands the data map
 * to sendNotification, which first makes sure the channel exists and then builds and posts the
 * notification. The "title", "body" and "page" keys feed the notification; a missing key gives
 * null for that field.
 */
package com.alreza;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMMessageReceiverService extends FirebaseMessagingService {

    NotificationManager notificationManager;

    /**
     * New registration tokens are neither stored nor sent anywhere here.
     */
    @Override
    public void onNewToken(String token) {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        sendNotification(remoteMessage.getData());
    }

    private void sendNotification(Map<String, String> data) {
        createNotificationChannel();

        // This same value is both the PendingIntent request code and the notification id. A new
        // message therefore replaces the one already shown, and FLAG_UPDATE_CURRENT puts the
        // newest "page" extra into the intent.
        int requestCode = 1;
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("page", data.get("page"));
        // If MainActivity is already on top, it receives the intent through onNewIntent instead of
        // a new instance being started.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The channel id must match the one created in createNotificationChannel, or Android 8 and
        // later will not show the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_1")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(soundUri);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(requestCode,builder.build());
    }

    private void createNotificationChannel(){
        // Channels exist only from API 26. Creating an existing channel again keeps it and does
        // not reset user settings.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = new NotificationChannel("channel_1","default", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("default channel");

            notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
