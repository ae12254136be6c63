/*
 * Robolectric tests of the home category grid and of the voice listing it opens, run against the
 * data ApiServer returns. The static helpers do four things. They lay the window out at 1080x1920
 * so lists and pager pages create rows, and they tap views and lay out again. They also reach a
 * tab's voice list and rewrite the cached settings through a Gson JSON tree. Rows can only be
 * found once laid out, so a layout follows every click that may add fragments. editSettings works
 * only after launch has cached the settings.
 */
package com.sellevia.hypnosisandroid.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.fragments.VoiceListingFragment;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;
import com.sellevia.hypnosisandroid.feature.model.SettingsResponse;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.function.Consumer;

public class CategoryTest extends AppTestBase {

    /** Lays the screen out as a 1080x1920 display would, so lists and pages create their rows. */
    static void layout(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // EXACTLY specs give the window a fixed size; an unmeasured window has no room, so its
        // lists create no view holders.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so call
        // this after layout or the itemView access throws NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void tap(View view, MainActivity activity) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Laid out again because the click can add fragments whose lists have no rows yet.
        layout(activity);
    }

    /** The voice list of a tab (0: therapy voices, 1: background music) of the open category. */
    static RecyclerView tab(MainActivity activity, int position) {
        VoiceListingFragment listing = (VoiceListingFragment) activity.getSupportFragmentManager().findFragmentByTag("VoiceListing");
        // The listing's child fragments are taken as the tab pages in tab order, each with its
        // list under rv_tab1; indexes 0 and 1 need both pages to exist.
        return listing.getChildFragmentManager().getFragments().get(position).getView().findViewById(R.id.rv_tab1);
    }

    /** Changes the cached settings as the server would have sent them. */
    static void editSettings(Consumer<JsonObject> change) {
        Gson gson = new Gson();
        // The round trip through Gson lets fields be edited by their JSON names; with nothing
        // cached, toJsonTree(null) gives JsonNull and getAsJsonObject throws.
        JsonObject settings = gson.toJsonTree(AppManager.getInstance().getSettingsResponseCache()).getAsJsonObject();
        change.accept(settings);
        AppManager.getInstance().setSettingsResponseCache(gson.fromJson(settings, SettingsResponse.class));
    }

    static JsonObject english(JsonObject settings) {
        // Treats the first entry of languages as English, so tests that edit it depend on that
        // order.
        return settings.getAsJsonArray("languages").get(0).getAsJsonObject().getAsJsonObject("settings");
    }

    /**
     * Logs in user 1, opens home and taps row 0, which the first test shows is Sleep, leaving that
     * category's listing laid out.
     */
    static MainActivity openSleepCategory() throws InterruptedException {
        cacheLogin(1);
        MainActivity activity = launch(MainActivity.class);
        layout(activity);
        tap(row(activity.findViewById(R.id.rv_shimmer), 0), activity);
        return activity;
    }

    @Test
    public void homeShowsActiveCategoriesWithActiveVoicesAndOpensTheirVoices() throws Exception {
        cacheLogin(1);
        MainActivity activity = launch(MainActivity.class);
        layout(activity);
        RecyclerView categories = activity.findViewById(R.id.rv_shimmer);
        // Confidence (active, no active voice) and Weight Loss (inactive) are left out
        assertEquals(2, categories.getAdapter().getItemCount());
        // Categories are shown two per row.
        assertEquals(2, ((GridLayoutManager) categories.getLayoutManager()).getSpanCount());
        TextView sleep = row(categories, 0).findViewById(R.id.tv_category_name);
        TextView stress = row(categories, 1).findViewById(R.id.tv_category_name);
        assertEquals("Sleep", sleep.getText().toString());
        assertEquals(View.VISIBLE, sleep.getVisibility());
        assertEquals("Stress Relief", stress.getText().toString());
        assertEquals(View.GONE, stress.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_no_categories).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_title).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ibNotifications).getVisibility());
        assertEquals(R.id.navigation_category, ((BottomNavigationView) activity.findViewById(R.id.navigation)).getSelectedItemId());

        // Opening Sleep shows its listing with two tabs.
        tap(row(categories, 0), activity);
        TabLayout tabs = activity.findViewById(R.id.homeTabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Therapy Voice", tabs.getTabAt(0).getText().toString());
        assertEquals("Background Music", tabs.getTabAt(1).getText().toString());
        RecyclerView therapy = tab(activity, 0);
        assertEquals(2, therapy.getAdapter().getItemCount());
        assertEquals("Deep Sleep", ((TextView) row(therapy, 0).findViewById(R.id.tv_voice_title)).getText().toString());
        // Of the two therapy voices, only the first is shown without a lock.
        assertEquals(View.GONE, row(therapy, 0).findViewById(R.id.iv_voice_lock).getVisibility());
        assertEquals(View.VISIBLE, row(therapy, 1).findViewById(R.id.iv_voice_lock).getVisibility());
        assertEquals(2, tab(activity, 1).getAdapter().getItemCount());
        // the silent background voice is chosen, the therapy voice is not: play stays disabled
        assertEquals("", ((TextView) activity.findViewById(R.id.tvBackground)).getText().toString());
        assertEquals("No therapy voice selected", ((TextView) activity.findViewById(R.id.tvTherapy)).getText().toString());
        // getCreatedFromResId tells which drawable resource the play button's background was
        // created from.
        assertEquals(R.drawable.play_btn_disabled_bg, shadowOf(activity.findViewById(R.id.iv_playtrack).getBackground()).getCreatedFromResId());
    }

    @Test
    public void withoutActiveCategoriesHomeSaysSo() throws Exception {
        cacheLogin(1);
        // Launching first fills the settings cache that editSettings rewrites.
        launch(MainActivity.class);
        editSettings(settings -> {
            // Every category in the English settings is marked inactive with status 0.
            for (JsonElement category : english(settings).getAsJsonArray("categories")) {
                category.getAsJsonObject().addProperty("status", 0);
            }
        });
        // A new MainActivity is created after the edit so that its home screen is built from the
        // changed cache.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_categories).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rv_shimmer).getVisibility());
    }
}
