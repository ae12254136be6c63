/*
 * Robolectric tests that analytics calls reach the Kochava Tracker. Tapping the first home
 * category sends a Category Selection event carrying the category title and the cached user id. An
 * install referrer broadcast is recorded by ReferralReceiver.
 */
package com.sellevia.hypnosisandroid.feature;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.kochava.base.ReferralReceiver;
import com.kochava.base.Tracker;
import com.sellevia.hypnosis.feature.R;

import org.junit.Test;

public class AnalyticsTest extends AppTestBase {

    @Test
    public void clickEventReachesKochavaConfiguredWithTheAppGuid() throws Exception {
        // Sent events are read through a static call and may still hold events from earlier tests,
        // so the list is cleared first.
        Tracker.getSentEvents().clear();
        cacheLogin(7);
        MainActivity activity = launch(MainActivity.class);
        RecyclerView categories = activity.findViewById(R.id.rv_shimmer);
        // Measuring and laying out the list creates its rows; without this,
        // findViewHolderForAdapterPosition returns null.
        categories.measure(0, 0);
        categories.layout(0, 0, 1080, 1920);
        categories.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("YOUR_KOCHAVA_APP_GUID", Tracker.getConfiguredAppGuid());
        Tracker.Event selection = Tracker.getSentEvents().stream()
                .filter(event -> event.getEventName().equals("Category Selection")).findFirst().get();
        assertEquals("Sleep", selection.getCustomData().get("Category Title"));
        // The id comes from cacheLogin(7) and arrives as text.
        assertEquals("7", selection.getCustomData().get("User Id"));
    }

    @Test
    public void installReferrerBroadcastReachesKochava() {
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friend"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=friend", ReferralReceiver.getLastReferrer());
    }
}
