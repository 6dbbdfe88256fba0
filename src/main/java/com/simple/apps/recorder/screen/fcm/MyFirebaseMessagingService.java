/*
 * Handles incoming Firebase Cloud Messaging messages. onMessageReceived logs the sender and any
 * data or notification payload, and copies the value of the data key update_json into shared
 * preferences, where loadString can read it back. saveString and loadString both open the file
 * named after the package name plus _preferences, so they share state with any other code using
 * that file. sendNotification builds a notification that opens MainActivity, and on Android 8.0
 * and later it creates a channel first.
 */
package com.simple.apps.recorder.screen.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.simple.apps.recorder.screen.R;
import com.simple.apps.recorder.screen.activity.MainActivity;

import java.util.Iterator;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }


        // Each data pair is logged, but only update_json is stored, overwriting any earlier value.
        // An empty map skips the loop.
        Map<String, String> map = remoteMessage.getData();

        Iterator<String> keys = map.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = map.get(key);

            if ("update_json".equals(key)) {
                saveString("update_json", value);
            }
            Log.d(TAG, "Key: " + key + " Value: " + value);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    public String loadString(String key) {
        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // Returns null when nothing is stored under key.
        return prefs.getString(key, null);
    }

    public void saveString(String key, String value) {
        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(key, value);
        // commit writes to disk before returning, on the calling thread; the success flag it
        // returns is ignored.
        editor.commit();
    }


    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the intent be sent only once, and FLAG_IMMUTABLE is required for apps
        // targeting Android 12 and later. CLEAR_TOP closes the activities above an existing
        // MainActivity instead of stacking a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Notification channels exist only from API 26. Creating a channel whose ID already exists
        // does not reset settings the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channel_id = "default_channel";
            NotificationChannel channel = new NotificationChannel(channel_id, "채널명", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("");
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setShowBadge(false);
            // Values alternate off and on in milliseconds: wait 100, vibrate 200, pause 100,
            // vibrate 200.
            channel.setVibrationPattern(new long[]{100, 200, 100, 200});

            notificationManager.createNotificationChannel(channel);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channel_id)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(messageBody)
                    .setChannelId(channel_id)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
                    .setContentIntent(pendingIntent);

            // Using the same ID each time replaces the notification already shown instead of
            // adding another.
            int notifyID = 9999; // 고유숫자로 노티피케이션 동작시킴
            notificationManager.notify(notifyID, notificationBuilder.build()); // 알림질 시작
        } else {
            // Before API 26 the channel ID is ignored, so an empty one is passed.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            int notifyID = 9999; // 고유숫자로 노티피케이션 동작시킴
            notificationManager.notify(notifyID, notificationBuilder.build()); // 알림질 시작
        }
    }
}
