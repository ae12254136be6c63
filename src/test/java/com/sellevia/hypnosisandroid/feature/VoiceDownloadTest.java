/*
 * Drives the Sleep category listing under Robolectric to check how choosing a therapy voice or a
 * background downloads its audio: the storage permission prompt, the file written under the app's
 * files folder, its audio_files database row, the selection mark and the play button. Audio comes
 * from the test server of AppTestBase, and openSleepWithTherapyAudio points the first voice at
 * another path of it to test a body without a known length or a file that is missing. Locked
 * voices are checked against a cached referral answer and the billing stub, whose static product
 * list clearStore empties after each test.
 */
package com.sellevia.hypnosisandroid.feature;

import static com.sellevia.hypnosisandroid.feature.CategoryTest.english;
import static com.sellevia.hypnosisandroid.feature.CategoryTest.layout;
import static com.sellevia.hypnosisandroid.feature.CategoryTest.openSleepCategory;
import static com.sellevia.hypnosisandroid.feature.CategoryTest.row;
import static com.sellevia.hypnosisandroid.feature.CategoryTest.tab;
import static com.sellevia.hypnosisandroid.feature.CategoryTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.kochava.base.Tracker;
import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.component.download.FileDownloader;
import com.sellevia.hypnosisandroid.feature.db.DbFactory;
import com.sellevia.hypnosisandroid.feature.fragments.PlayerFragment;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;
import com.sellevia.hypnosisandroid.feature.model.AppReferral;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class VoiceDownloadTest extends AppTestBase {

    /**
     * BillingClient keeps its products in a static field, so the list set by
     * lockedVoiceIsNotDownloaded would otherwise carry into later tests; null resets it to none.
     */
    @After
    public void clearStore() {
        BillingClient.setStoreProducts(null);
    }

    /** Answers the storage permission request that BaseActivity.requestPermission made. */
    private static void answerStorage(MainActivity activity, boolean allow) {
        // The assert compares lists, so the request must name write storage before read storage.
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        assertEquals(Arrays.asList(storage), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        if (allow) {
            // Granting on the shadow app as well keeps later permission checks in line with the
            // answer, so a second download in the same test does not prompt again.
            shadowOf(app()).grantPermissions(storage);
        }
        int result = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // Request code 0, with one result per permission and both results the same.
        activity.onRequestPermissionsResult(0, storage, new int[]{result, result});
        // Idling runs the work the result posted to the main looper before the caller asserts
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Serves Sleep's first therapy voice from this path of the API server, then opens Sleep again. */
    private static MainActivity openSleepWithTherapyAudio(String path) throws Exception {
        MainActivity activity = openSleepCategory();
        CategoryTest.editSettings(settings -> english(settings).getAsJsonObject("voice_library").getAsJsonArray("primary_voice")
                .get(0).getAsJsonObject().addProperty("audio_file", "http://127.0.0.1:" + server.getPort() + path));
        // The edited settings only reach a listing built afterwards, hence leaving Sleep and
        // tapping it again as row 0 of the category list.
        activity.onBackPressed();
        layout(activity);
        tap(row(activity.findViewById(R.id.rv_shimmer), 0), activity);
        return activity;
    }

    private static boolean audioRowSaved(String fileName) {
        // True when at least one audio_files row has this unique_id; the try block closes the
        // cursor either way.
        try (Cursor cursor = DbFactory.getInstance(app()).getReadableDatabase().query("audio_files", null,
                "unique_id = ?", new String[]{fileName}, null, null, null)) {
            return cursor.moveToFirst();
        }
    }

    /**
     * A row counts as selected when its check mark is visible; callers run layout first so the
     * rows are rebound.
     */
    private static boolean selected(RecyclerView list, int position) {
        return row(list, position).findViewById(R.id.iv_voice_selected).getVisibility() == View.VISIBLE;
    }

    @Test
    public void freeVoiceDownloadsAndIsSelected() throws Exception {
        MainActivity activity = openSleepCategory();
        RecyclerView therapy = tab(activity, 0);
        tap(row(therapy, 0), activity);
        // This is the first download of the test, so the storage prompt must come before anything
        // is fetched.
        answerStorage(activity, true);
        waitFor(() -> text(activity, R.id.tvTherapy).equals("Deep Sleep"));
        // Rebinds the rows so the selection mark reflects the finished download.
        layout(activity);

        File audio = new File(activity.getFilesDir(), "audio/deep_sleep_en.mp3");
        // 8044 is the byte size served for this voice; the chunked test expects the same figure,
        // so no bytes may be lost there either.
        assertEquals(8044, audio.length());
        assertTrue(audioRowSaved("deep_sleep_en.mp3"));
        assertTrue(selected(therapy, 0));
        // The Kochava stub records sent events, and this one must carry both the voice name and
        // the category title.
        assertTrue(Tracker.getSentEvents().stream().anyMatch(event -> event.getEventName().equals("Successful Voice Download")
                && "Deep Sleep".equals(event.getCustomData().get("Voice Name")) && "Sleep".equals(event.getCustomData().get("Category Title"))));
        assertEquals(R.drawable.play_btn_active_bg, shadowOf(activity.findViewById(R.id.iv_playtrack).getBackground()).getCreatedFromResId());
    }

    @Test
    public void downloadWithoutAContentLengthCompletes() throws Exception {
        // The same 8044 bytes must arrive when the length is not known up front.
        MainActivity activity = openSleepWithTherapyAudio("/audio/chunked/deep_sleep_en.mp3");
        tap(row(tab(activity, 0), 0), activity);
        answerStorage(activity, true);
        waitFor(() -> text(activity, R.id.tvTherapy).equals("Deep Sleep"));
        assertEquals(8044, new File(activity.getFilesDir(), "audio/deep_sleep_en.mp3").length());
        assertTrue(audioRowSaved("deep_sleep_en.mp3"));
    }

    @Test
    public void fileDownloaderReportsAFailedWrite() {
        String url = "http://127.0.0.1:" + server.getPort() + "/audio/rain.mp3";
        // downloadFile gives null when the file was written and a non-null result when it could
        // not be, here because the missing folder does not exist.
        assertNull(FileDownloader.downloadFile(url, new File(app().getFilesDir(), "rain.mp3")));
        assertNotNull(FileDownloader.downloadFile(url, new File(app().getFilesDir(), "missing/rain.mp3")));
    }

    @Test
    public void playOpensThePlayerOnceBothAreChosen() throws Exception {
        MainActivity activity = openSleepCategory();
        // With neither a voice nor a background chosen, play opens no player.
        tap(activity.findViewById(R.id.iv_playtrack), activity);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PlayerFragment"));

        tap(row(tab(activity, 1), 0), activity);
        // Only this first download asks for storage; the therapy tap below finds it already
        // granted.
        answerStorage(activity, true);
        waitFor(() -> text(activity, R.id.tvBackground).equals("Rain"));
        tap(row(tab(activity, 0), 0), activity);
        waitFor(() -> text(activity, R.id.tvTherapy).equals("Deep Sleep"));

        for (String name : new String[]{"deep_sleep_en.mp3", "rain.mp3"}) {
            String path = activity.getFilesDir().getAbsolutePath() + "/audio/" + name;
            // Registers each downloaded path with ShadowMediaPlayer as 1000 ms long with no
            // preparation delay, so the player can prepare both files.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // The player's visualizer captures audio, which needs RECORD_AUDIO.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap(activity.findViewById(R.id.iv_playtrack), activity);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof PlayerFragment);

        // the player's music artwork goes back to the listing's music tab with the mix still chosen
        tap(activity.findViewById(R.id.ivSecondaryTrack), activity);
        assertEquals("Deep Sleep", text(activity, R.id.tvTherapy));
        assertEquals("Rain", text(activity, R.id.tvBackground));
        assertEquals(R.drawable.play_btn_active_bg, shadowOf(activity.findViewById(R.id.iv_playtrack).getBackground()).getCreatedFromResId());
        // Tab 1 is the music tab, the one in which the background row was tapped.
        assertEquals(1, ((TabLayout) activity.findViewById(R.id.homeTabs)).getSelectedTabPosition());
    }

    @Test
    public void failedDownloadLeavesVoiceUnselected() throws Exception {
        MainActivity activity = openSleepWithTherapyAudio("/audio/missing.mp3");

        RecyclerView therapy = tab(activity, 0);
        tap(row(therapy, 0), activity);
        // Denying storage must leave the voice unselected and nothing in the downloading list.
        answerStorage(activity, false);
        layout(activity);
        assertFalse(selected(therapy, 0));
        assertTrue(AppManager.getInstance().getDownLoadingList().isEmpty());

        tap(row(therapy, 0), activity);
        answerStorage(activity, true);
        // Nothing is served at this path, so the download fails and the toast names the voice.
        waitFor(() -> "Download of Deep Sleep failed. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        layout(activity);
        assertEquals("No therapy voice selected", text(activity, R.id.tvTherapy));
        assertFalse(selected(therapy, 0));
        assertFalse(audioRowSaved("missing.mp3"));

        // without a connection nothing is fetched and the user is told
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, tapping a background shows the dialog and writes no file.
        tap(row(tab(activity, 1), 0), activity);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("No internet connection", message.getText().toString());
        assertFalse(new File(activity.getFilesDir(), "audio/rain.mp3").exists());
    }

    /** Caches the referral answer of a user whose free period ends at the given time. */
    private static void cacheFreePeriodUntil(long time) {
        // SimpleDateFormat uses the default time zone; for example, now minus 60000 ms gives an
        // expiry one minute in the past.
        String expiry = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(time));
        // An availability of 1 together with this expiry forms the referral answer that decides
        // whether paid voices are locked.
        String json = "{\"data\":{\"free_period_availability\":\"1\",\"free_period_expiry_date\":\"" + expiry + "\"}}";
        AppManager.getInstance().setAppRefferalResponseCache(new Gson().fromJson(json, AppReferral.class));
    }

    @Test
    public void lockedVoiceIsNotDownloaded() throws Exception {
        // An expiry a minute ago leaves row 1, a paid voice, locked.
        cacheFreePeriodUntil(System.currentTimeMillis() - 60000);
        MainActivity activity = openSleepCategory();
        RecyclerView therapy = tab(activity, 0);
        assertEquals(View.VISIBLE, row(therapy, 1).findViewById(R.id.iv_voice_lock).getVisibility());
        tap(row(therapy, 1), activity);
        // With no store products the billing stub answers BILLING_UNAVAILABLE, which the app shows
        // as this toast.
        assertEquals("Billing is not available on this device", ShadowToast.getTextOfLatestToast());
        assertFalse(selected(therapy, 1));
        assertEquals("No therapy voice selected", text(activity, R.id.tvTherapy));
        // No permission request means no download was started for the locked voice.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // with the store's products, the subscription offer is shown instead
        BillingClient.setStoreProducts(Arrays.asList(
                new SkuDetails("{\"productId\":\"sellevia_monthly\",\"type\":\"subs\",\"price\":\"$4.99\"}"),
                new SkuDetails("{\"productId\":\"sellevia_annual\",\"type\":\"subs\",\"price\":\"$39.99\"}")));
        // Now the billing connection succeeds, and the tap opens the subscription offer instead of
        // a download.
        tap(row(therapy, 1), activity);
        assertNotNull(activity.findViewById(R.id.btn_subscribe1));
        assertFalse(selected(therapy, 1));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // a free period that has not ended yet opens the paid voice
        cacheFreePeriodUntil(System.currentTimeMillis() + 3600000);
        // The listing picks up the new cache only after leaving Sleep and opening it again.
        activity.onBackPressed();
        layout(activity);
        tap(row(activity.findViewById(R.id.rv_shimmer), 0), activity);
        assertEquals(View.GONE, row(tab(activity, 0), 1).findViewById(R.id.iv_voice_lock).getVisibility());
    }
}
