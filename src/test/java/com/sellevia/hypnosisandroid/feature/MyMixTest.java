/*
 * Runs the saved-mix flow end to end on the home screen. It chooses two voices in the player,
 * saves them as a mix and finds the mix both in the database and in the mixes tab. It then replays
 * the mix and deletes it through a confirmation dialog. mixList switches to the mixes tab and lays
 * out its list, and the PlayerTest helpers open the player and press its buttons.
 */
package com.sellevia.hypnosisandroid.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.db.DbFactory;
import com.sellevia.hypnosisandroid.feature.fragments.PlayerFragment;
import com.sellevia.hypnosisandroid.feature.model.MyMixData;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

public class MyMixTest extends AppTestBase {

    /**
     * Clicking the tab only posts the fragment change, so the main looper is idled before the list
     * is looked up. The measure and the 1080 by 1920 layout make the RecyclerView attach its rows,
     * because getChildAt and getChildCount see only laid-out children.
     */
    static RecyclerView mixList(MainActivity activity) {
        activity.findViewById(R.id.navigation_mixes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recyl_mymixes);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void savedMixIsListedReplayedAndDeleted() throws Exception {
        cacheLogin(1);
        MainActivity activity = launch(MainActivity.class);
        // Before any save the empty-mix text is visible; it is found through the root view because
        // it lies outside the list.
        assertEquals(View.VISIBLE, mixList(activity).getRootView().findViewById(R.id.tv_no_mix).getVisibility());
        PlayerTest.openPlayer(activity);

        PlayerTest.click(activity, R.id.ibSave);
        TextView title = activity.findViewById(R.id.et_my_mix_title);
        // With no title typed, the hint offers a default of the form New mix dd/dd/dddd_dd:dd:dd,
        // and this hint is what gets saved as the title.
        assertTrue(title.getHint().toString().matches("New mix \\d\\d/\\d\\d/\\d{4}_\\d\\d:\\d\\d:\\d\\d"));
        PlayerTest.click(activity, R.id.btn_save);
        // One second of main-looper time passes, running any delayed work of the save, before the
        // database is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<MyMixData> saved = DbFactory.getInstance(activity).getAllMyMixes();
        // The expected id ends with the two chosen voice ids, 101 and 201, and the stored voice
        // JSON of each track carries the same id.
        assertEquals("1101201", saved.get(0).getId());
        assertEquals(title.getHint().toString(), saved.get(0).getTitle());
        assertTrue(saved.get(0).getPrimaryVoice().contains("\"id\":101") && saved.get(0).getBackgroundVoice().contains("\"id\":201"));
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        // After a save the mixes tab icon is the red drawable, checked through the resource id the
        // icon was created from.
        assertEquals(R.drawable.ic_my_mixes_red, shadowOf(navigation.getMenu().findItem(R.id.navigation_mixes).getIcon()).getCreatedFromResId());
        // Saving the same pair a second time adds nothing and shows the already-saved toast.
        PlayerTest.click(activity, R.id.ibSave);
        assertEquals(activity.getString(R.string.mix_saved_already), ShadowToast.getTextOfLatestToast());

        RecyclerView list = mixList(activity);
        View row = list.getChildAt(0);
        assertEquals(1, list.getChildCount());
        assertEquals(title.getHint().toString(), ((TextView) row.findViewById(R.id.txt_title)).getText().toString());
        // The category text joins the category name and the therapy voice name with " - ".
        assertEquals("Sleep - Deep Sleep", ((TextView) row.findViewById(R.id.txt_category)).getText().toString());
        // Tapping a row loads the mix into the player fragment and starts both players with the
        // saved background track.
        row.findViewById(R.id.cl_my_mix).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PlayerFragment player = (PlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("PlayerFragment");
        assertTrue(player.mediaPlayerPrimary.isPlaying() && player.mediaPlayerBackground.isPlaying());
        assertEquals("Rain", text(activity, R.id.tvBackground));

        // mixList is called again because the replay left the player showing; the fresh layout
        // gives the row's delete button.
        mixList(activity).getChildAt(0).findViewById(R.id.ib_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.delete_saved_mix), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming with the positive button deletes the mix, and then the empty text replaces
        // the hidden list.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DbFactory.getInstance(activity).getAllMyMixes().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_mix).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.recyl_mymixes).getVisibility());
    }
}
