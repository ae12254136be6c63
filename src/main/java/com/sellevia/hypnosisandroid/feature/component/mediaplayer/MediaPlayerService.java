/*
 * Started service that redraws the media notification with a Play or Pause button whenever it
 * receives the matching action, and removes that notification when it is destroyed.
 */
package com.sellevia.hypnosisandroid.feature.component.mediaplayer;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;
import com.sellevia.hypnosisandroid.feature.utils.MediaNotificationUtil;

/**
 * Keeps the player notification while the mix plays or is paused.
 */
public class MediaPlayerService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service works only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After action_play, the notification offers Pause, whose button sends action_pause; after
        // action_pause, it offers Play. Any other action leaves the notification unchanged.
        if ("action_play".equals(intent.getAction())) {
            MediaNotificationUtil.buildNotification(MediaNotificationUtil.generateAction(this, R.drawable.ic_pause_circle, "Pause", "action_pause"),
                    AppManager.getInstance().getMpPrimary(), this);
        } else if ("action_pause".equals(intent.getAction())) {
            MediaNotificationUtil.buildNotification(MediaNotificationUtil.generateAction(this, R.drawable.ic_play_circle, "Play", "action_play"),
                    AppManager.getInstance().getMpPrimary(), this);
        }
        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(MediaNotificationUtil.NOTIFICATION_ID);
        super.onDestroy();
    }
}
