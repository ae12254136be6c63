/*
 * Tests the in-app notification list. Notifications are fetched from the test server into the
 * local database, and the bell shows a badge while any are unread. The list shows them newest
 * first, with unread rows fading their marker before all rows are marked read. The kept
 * last-update time decides which notifications are requested, and an active free period adds a
 * leading row. A failed fetch still lets a notification intent open the list. The static helpers
 * are shared with PushTest.
 */
package com.sellevia.hypnosisandroid.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.db.DbFactory;
import com.sellevia.hypnosisandroid.feature.fragments.NotificationListFragment;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;
import com.sellevia.hypnosisandroid.feature.model.AppReferral;
import com.sellevia.hypnosisandroid.feature.model.Notification;
import com.sellevia.hypnosisandroid.feature.utils.KeyConstant;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotificationTest extends AppTestBase {

    @Test
    public void fetchesStoresBadgesAndListsNewestFirstThenMarksRead() throws Exception {
        cacheLogin(1);
        server.addNotification("Fresh tracks", "A new voice is out.");
        MainActivity activity = launch(MainActivity.class);
        // The fetch runs in the background, so the test waits until at least one notification is
        // stored.
        waitFor(() -> !stored().isEmpty());
        List<Notification> stored = stored();
        // The first stored notification is the newest, and its update time becomes the kept time
        // used for the next fetch.
        assertEquals(stored.get(0).getUpdatedAt(), app().getLastNotificationUpdatedTime());
        assertEquals(R.drawable.ic_notification_badge, badge(activity));

        activity.findViewById(R.id.ibNotifications).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = shownList(activity);
        assertEquals(stored.size(), list.getAdapter().getItemCount());
        assertEquals("Fresh tracks", text(list, 0, R.id.tv_notification_title));
        // The newly added notification is first and, being unread, fades its marker.
        assertTrue(faded(list, 0));
        int last = stored.size() - 1;
        // The last two rows are the oldest notifications of the test server's data; the oldest
        // shows its date as day, short month name and year.
        assertEquals("New sleep voices", text(list, last - 1, R.id.tv_notification_title));
        assertEquals("01-May-2024", text(list, last, R.id.tv_date));

        // Half a second of looper time lets the read marking finish. After it no stored row is
        // unread and the bell is back to its plain icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(unread().isEmpty());
        assertEquals(R.drawable.ic_notifications, badge(activity));
    }

    @Test
    public void asksOnlyForNotificationsNewerThanTheKeptTime() throws Exception {
        cacheLogin(1);
        launch(MainActivity.class);
        waitFor(() -> !stored().isEmpty());
        // Every current row is marked read, so any unread row after the next launch can only come
        // from the next fetch.
        DbFactory.getInstance(app()).updateRead();
        int before = stored().size();

        server.addNotification("Later", "Another one.");
        // A second home screen fetches again. Only Later arrives unread, which shows the request
        // asked only for items newer than the kept time.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> stored().size() == before + 1);
        assertEquals(1, unread().size());
        assertEquals("Later", unread().get(0).getTitle());
        assertEquals(R.drawable.ic_notification_badge, badge(again));

        // Clearing the kept time makes the next fetch ask for everything. Every row comes back
        // unread while the stored count stays the same, so refetched notifications replace their
        // rows rather than being added twice.
        app().setNotificationUpdatedTime("");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> unread().size() == before + 1);
        assertEquals(before + 1, stored().size());
    }

    @Test
    public void listShowsTheEmptyTextOrTheFreePeriodMessageFirst() throws Exception {
        cacheLogin(999999);
        // A kept time far in the future leaves nothing newer to fetch, so the list opens on its
        // empty text.
        app().setNotificationUpdatedTime("9999-12-31 23:59:59");
        MainActivity empty = launch(MainActivity.class);
        empty.findViewById(R.id.ibNotifications).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_no_notifications).getVisibility());

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The referral cache gets a free period starting now and ending 86400000 ms, one day,
        // later, so the period is active when the list is built.
        AppManager.getInstance().setAppRefferalResponseCache(new Gson().fromJson("{\"data\":{\"free_period_availability\":\"1\","
                + "\"free_period_start_date\":\"" + format.format(new Date()) + "\",\"free_period_expiry_date\":\""
                + format.format(new Date(System.currentTimeMillis() + 86400000L)) + "\"}}", AppReferral.class));
        app().setNotificationUpdatedTime("");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !stored().isEmpty());
        activity.findViewById(R.id.ibNotifications).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = shownList(activity);
        // The free-period message is an extra row at position 0, on top of the stored
        // notifications.
        assertEquals(stored().size() + 1, list.getAdapter().getItemCount());
        assertEquals("Your free week has started", text(list, 0, R.id.tv_notification_title));
    }

    @Test
    public void failedFetchStillOpensTheListFromANotification() throws Exception {
        cacheLogin(1);
        launch(MainActivity.class);
        // Stopping the server and dropping the reference makes the later fetch fail.
        server.stop();
        server = null;
        // FROM_NOTIFICATION marks the launch as a notification tap, which must still end on
        // NotificationListFragment after the failed fetch.
        Intent intent = new Intent(app(), MainActivity.class).putExtra(KeyConstant.FROM_NOTIFICATION, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof NotificationListFragment);
    }

    static List<Notification> stored() {
        return DbFactory.getInstance(app()).getAllNotifications();
    }

    private static List<Notification> unread() {
        // Filters the stored rows by isRead and keeps the database order.
        List<Notification> unread = new ArrayList<>();
        for (Notification notification : stored()) {
            if (!notification.isRead()) {
                unread.add(notification);
            }
        }
        return unread;
    }

    /**
     * Returns the resource id the bell's drawable was created from, which tells the badge icon
     * from the plain one.
     */
    static int badge(MainActivity activity) {
        return shadowOf(((ImageButton) activity.findViewById(R.id.ibNotifications)).getDrawable()).getCreatedFromResId();
    }

    /** An unread row shows its marker and fades it out. */
    static boolean faded(RecyclerView list, int position) {
        // Both conditions must hold: an animation was started on the marker, and the marker is
        // already invisible.
        View marker = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.img_read);
        return !shadowOf(marker).getAnimations().isEmpty() && marker.getVisibility() == View.INVISIBLE;
    }

    /**
     * Measuring and laying out at 1080 by 1920 creates the view holders; without it,
     * findViewHolderForAdapterPosition finds none.
     */
    static RecyclerView shownList(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyl_notifications);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * The list must already be laid out, as shownList does, or the view holder lookup returns
     * null.
     */
    static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }
}
