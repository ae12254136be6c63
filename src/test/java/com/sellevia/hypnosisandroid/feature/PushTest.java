/*
 * Tests push handling in MyFirebaseMessagingService. A message holding a title and a message as
 * JSON under ONE_SIGNAL_DATA_KEY shows a system notification, an open notification list refreshes
 * from the server, and tapping the notification opens MainActivity on the list. Malformed or
 * incomplete pushes must show nothing. The home screen must react to the PUSH_NOTIFICATION local
 * broadcast only while resumed, and a new token must reach the server. push builds a fresh service
 * for each message.
 */
package com.sellevia.hypnosisandroid.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.fragments.NotificationListFragment;
import com.sellevia.hypnosisandroid.feature.pushnotification.MyFirebaseMessagingService;
import com.sellevia.hypnosisandroid.feature.utils.KeyConstant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

public class PushTest extends AppTestBase {

    @Test
    public void pushShowsASystemNotificationAndRefreshesTheOpenList() throws Exception {
        cacheLogin(1);
        MainActivity activity = launch(MainActivity.class);
        waitFor(() -> !NotificationTest.stored().isEmpty());
        activity.findViewById(R.id.ibNotifications).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = NotificationTest.shownList(activity);
        int before = list.getAdapter().getItemCount();

        // The server receives the notification before the push, so the refresh the push triggers
        // can find it.
        server.addNotification("Pushed title", "Pushed message");
        push("{\"i\":\"1\",\"a\":{\"title\":\"Pushed title\",\"message\":\"Pushed message\"}}");
        Notification shown = notifications().getAllNotifications().get(0);
        assertEquals("Pushed title", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pushed message", shown.extras.getString(Notification.EXTRA_TEXT));

        waitFor(() -> NotificationTest.shownList(activity).getAdapter().getItemCount() == before + 1);
        list = NotificationTest.shownList(activity);
        assertEquals("Pushed title", NotificationTest.text(list, 0, R.id.tv_notification_title));
        assertTrue(NotificationTest.faded(list, 0));
        // Only the new row fades its marker; no animation was started on the second row's marker.
        assertTrue(shadowOf((View) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img_read)).getAnimations().isEmpty());
        // Once the open list shows the pushed item, no system notification is posted any more.
        assertEquals(0, notifications().size());

        // The intent saved behind the notification's tap opens a new home screen, which must end
        // on NotificationListFragment.
        Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
        MainActivity fromPush = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        waitFor(() -> fromPush.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof NotificationListFragment);
    }

    @Test
    public void eachOfTwoPushNotificationsOpensTheApp() throws Exception {
        List<PendingIntent> taps = new ArrayList<>();
        for (String title : new String[]{"First", "Second"}) {
            // Each push uses a different title so that its notification can be picked out, and its
            // tap intent is kept for later.
            push("{\"a\":{\"title\":\"" + title + "\",\"message\":\"Hello\"}}");
            taps.add(notifications().getAllNotifications().stream()
                    .filter(shown -> title.equals(shown.extras.getString(Notification.EXTRA_TITLE))).findFirst().get().contentIntent);
        }
        for (PendingIntent tap : taps) {
            // Both intents are sent only after both pushes, so the second notification must leave
            // the first one's tap working; each must start MainActivity.
            tap.send();
            assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void pushWithoutTitleOrMessageOrWithMalformedJsonShowsNothing() throws Exception {
        // Covered cases: no message, an empty title, truncated JSON and no "a" object.
        push("{\"a\":{\"title\":\"Only a title\"}}");
        push("{\"a\":{\"title\":\"\",\"message\":\"Empty title\"}}");
        push("{\"a\":");
        push("{\"i\":\"1\"}");
        assertEquals(0, notifications().size());
    }

    @Test
    public void homeListensForPushesOnlyWhileResumed() throws Exception {
        cacheLogin(1);
        launch(MainActivity.class);
        // A second home screen is set up and then paused; a broadcast sent now must not set its
        // pushReceived flag.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup().pause();
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(KeyConstant.PUSH_NOTIFICATION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home.get().pushReceived);
        home.resume();
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(KeyConstant.PUSH_NOTIFICATION));
        // After resume the same broadcast must set the flag, which is waited for rather than
        // checked at once.
        waitFor(() -> home.get().pushReceived);
    }

    @Test
    public void newTokenReachesTheServer() throws Exception {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-42");
        waitFor(() -> server.getPushTokens().contains("token-42"));
    }

    private static void push(String custom) {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("sender").addData(KeyConstant.ONE_SIGNAL_DATA_KEY, custom).build());
    }

    private static ShadowNotificationManager notifications() {
        // The shadow lists the notifications currently posted, so size counts the ones showing.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
