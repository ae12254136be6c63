/*
 * Receives push messages and token refreshes from Firebase Cloud Messaging. A data message that
 * carries the key named by KeyConstant.ONE_SIGNAL_DATA_KEY is parsed by jsonToMap into a flat map.
 * A system notification that opens MainActivity is posted, followed by an in-app local broadcast,
 * only when that map has both a non-empty title and a non-empty message. A refreshed token is
 * handed to Repository under the push-token API path. Messages that carry only a notification
 * payload are logged and not displayed by this code.
 */
package com.sellevia.hypnosisandroid.feature.pushnotification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.MainActivity;
import com.sellevia.hypnosisandroid.feature.model.RequestParams;
import com.sellevia.hypnosisandroid.feature.repo.RepoType;
import com.sellevia.hypnosisandroid.feature.repo.Repository;
import com.sellevia.hypnosisandroid.feature.utils.KeyConstant;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    private void scheduleJob() {
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Stays null when the payload key is absent or its JSON fails to parse, so the display
        // check below fails and nothing is shown.
        HashMap<String, String> customData = null;

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            Map<String, String> params = remoteMessage.getData();
            // Only the entry under this one key is read; any other data entries are logged above
            // but otherwise ignored.
            if (params != null && params.keySet() != null && params.keySet().contains(KeyConstant.ONE_SIGNAL_DATA_KEY)) {
                try {
                    customData = jsonToMap(params.get(KeyConstant.ONE_SIGNAL_DATA_KEY));
                } catch (JSONException e) {
                    Log.e("Notification", "Could not parse malformed JSON");
                }
                // Title and message must both be present and non-empty; for example, a map with a
                // title but an empty message shows no notification and sends no broadcast.
                if (customData != null
                        && customData.containsKey(KeyConstant.NOTIFICATION_MESSAGE) && !TextUtils.isEmpty(customData.get(KeyConstant.NOTIFICATION_MESSAGE))
                        && customData.containsKey(KeyConstant.NOTIFICATION_TITLE) && !TextUtils.isEmpty(customData.get(KeyConstant.NOTIFICATION_TITLE))) {
                    sendNotification(customData.get(KeyConstant.NOTIFICATION_MESSAGE), customData.get(KeyConstant.NOTIFICATION_TITLE));

                    // Sent after the notification is posted and carries no extras, so in-app
                    // receivers registered for this action learn only that a push arrived.
                    Intent intent = new Intent(KeyConstant.PUSH_NOTIFICATION);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }

            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Expects a JSON object whose nested object "a" holds the fields, and copies each key of "a"
     * with its value read as a string: {"a":{"title":"Hi"}} yields {title=Hi}. Text that is not
     * valid JSON, or that lacks "a", throws JSONException to the caller.
     */
    public HashMap jsonToMap(String json) throws JSONException {

        HashMap<String, String> map = new HashMap<String, String>();
        JSONObject jObject = new JSONObject(json);
        JSONObject additionalData = jObject.getJSONObject("a");
        Iterator<?> keys = additionalData.keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            String value = additionalData.getString(key);
            map.put(key, value);

        }
        System.out.println("json : " + jObject);
        System.out.println("map : " + map);
        return map;
    }

    /**
     * Called when the messaging token is refreshed.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // Wraps the token in RequestParams and sends it through Repository to the same path that
        // RestServiceFactory.sendPushToken posts to; no result is read back here.
        RequestParams requestParams = new RequestParams();
        requestParams.setPushToken(token);
        new Repository(null, RepoType.API, "api/push/token", requestParams).provideRepoResponse();
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody, String title) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP reuses a running MainActivity by finishing the activities above it, and the
        // extra lets the activity tell that it was opened from a notification.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(KeyConstant.FROM_NOTIFICATION, true);

        // FLAG_IMMUTABLE stops the receiving side from altering the wrapped intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_IMMUTABLE);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notify)
                        .setContentTitle(title)
                        .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher))
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Calmwave", importance);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Draws a random id from 1 to 5000 (nextInt(5000) gives 0..4999, plus 1), so a new message
        // usually gets a fresh id and appears beside earlier ones; a repeated id replaces the
        // shown notification.
        notificationManager.notify(new Random().nextInt(5000) + 1, notificationBuilder.build());
    }
}
