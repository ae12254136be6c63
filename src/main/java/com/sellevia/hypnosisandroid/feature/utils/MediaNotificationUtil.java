/*
 * Builds and posts the media player notification. generateAction wraps an action string in a
 * broadcast PendingIntent limited to this app's package. buildNotification attaches that button,
 * creates the low-importance channel on Android O and later, posts the result under
 * NOTIFICATION_ID and returns it. Because every post uses the same id, each call replaces the
 * previous notification instead of adding another.
 */
package com.sellevia.hypnosisandroid.feature.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;
import com.sellevia.hypnosisandroid.feature.model.Voice;

public class MediaNotificationUtil {

    /**
     * Used both as the notification id and as the request code of every action's PendingIntent.
     */
    public static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "MediaPlayer";

    /**
     * A notification button that broadcasts intentAction (the player listens for it)
     */
    public static NotificationCompat.Action generateAction(Context context, int icon, String title, String intentAction) {
        Intent intent = new Intent(intentAction);
        // Limiting the intent to this package keeps the broadcast from reaching other apps'
        // receivers.
        intent.setPackage(context.getPackageName());
        // Actions share the request code but differ by intent action, so each gets its own
        // PendingIntent; FLAG_UPDATE_CURRENT reuses one with the same action, and Android 12 and
        // later require a mutability flag such as FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }

    /**
     * Shows the player notification with the given button
     */
    public static Notification buildNotification(NotificationCompat.Action action, MediaPlayer mediaPlayer, Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.player), NotificationManager.IMPORTANCE_LOW);
            // Creating a channel that already exists only updates its name, so this can run on
            // every update.
            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(context.getString(R.string.app_name))
                .setShowWhen(false)
                .setOngoing(mediaPlayer.isPlaying())
                .addAction(action);
        Voice therapyVoice = AppManager.getInstance().getSelectedPrimaryVoice();
        // Without a selected primary voice the notification shows the app name but no text.
        if (therapyVoice != null) {
            builder.setContentText(therapyVoice.getTitle());
        }
        Notification notification = builder.build();
        notificationManager.notify(NOTIFICATION_ID, notification);
        return notification;
    }
}
