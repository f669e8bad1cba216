/*
 * Posts a notification saying a download has finished; tapping it opens the saved file in a viewer
 * that the system chooses from the URI and MIME type. On Android O and later the channel is
 * created on every call, before the notification is built against the same CHANNEL_ID. The intent
 * grants URI access so the viewer can open a FileProvider or MediaStore URI without storage
 * permission of its own.
 */
package com.talnolia.z1securemailviewerjava.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.talnolia.z1securemailviewerjava.R;

public class NotificationUtil {

    /**
     * The builder and the channel must use this same ID; on Android O and later a notification
     * posted to a channel that doesn't exist is not shown.
     */
    public static String CHANNEL_ID = "Z1_SECUREMAIL_VIEWER_ID";
    public static String CHANNEL_NAME = "Z1_SECUREMAIL_VIEWER";
    public static String CHANNEL_DESCRIPTION = "Z1_SECUREMAIL_VIEWER_CHANNEL";

    public static void createFileNotification(@NonNull Context context, @NonNull String filename, @NonNull Uri uri, @Nullable String mimeType) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Check if we need a notification channel (if running on Android Oreo or above)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(CHANNEL_DESCRIPTION);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        String notificationDownloadCompleted = context.getString(R.string.notification_download_completed);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setShowWhen(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(filename)
                .setContentText(notificationDownloadCompleted)
                .setAutoCancel(true);

        // Create an intent for the notification
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
        // A null MIME type leaves the intent typed only by its URI.
        notificationIntent.setDataAndType(uri, mimeType);
        notificationIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        notificationIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // The notification ID is always 0, so each new download replaces the previous notification
        // instead of adding another one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the intent that fires when the user taps the notification.
        notification.setContentIntent(contentIntent);

        // Post the notification
        notificationManager.notify(0, notification.build());
    }
}
