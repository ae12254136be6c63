/*
 * Tests the two-track player. A primary therapy voice plays over a looping background track, each
 * with its own volume, fade-in and fade-out. A progress bar seeks both tracks, a notification
 * action toggles play and pause, and tracking events are sent. The helpers make voices from the
 * cached settings playable by giving them empty local files whose durations are registered in
 * ShadowMediaPlayer. They open the player tab with voices 101 and 201 chosen, and after a click
 * they run any MediaPlayerService the app started. Time moves only through main-looper idling, so
 * each volume and position check depends on the seconds played before it.
 */
package com.sellevia.hypnosisandroid.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Parcel;
import android.os.Looper;
import android.widget.SeekBar;

import com.chibde.visualizer.LineBarVisualizer;
import com.kochava.base.Tracker;
import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.component.mediaplayer.MediaPlayerService;
import com.sellevia.hypnosisandroid.feature.fragments.PlayerFragment;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;
import com.sellevia.hypnosisandroid.feature.model.Voice;
import com.sellevia.hypnosisandroid.feature.model.VoiceLibrary;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

public class PlayerTest extends AppTestBase {

    /** A voice of the settings as MainActivity.onTaskCompleted leaves it: its audio in a local file. */
    static Voice downloaded(boolean primary, int id, int durationMs) throws Exception {
        // Voices come from the first language's voice library. An id missing from the chosen list
        // fails the test with an AssertionError carrying that id.
        VoiceLibrary library = AppManager.getInstance().getSettingsResponseCache().getLanguages().get(0).getSettings().getVoiceLibrary();
        for (Voice voice : primary ? library.getPrimaryVoice() : library.getBackgroundMusic()) {
            if (voice.getId() == id) {
                // The file only has to exist, because ShadowMediaPlayer supplies the duration, so
                // a 400000 ms entry plays as 400 s.
                File file = new File(app().getFilesDir(), id + ".mp3");
                // createNewFile returns false instead of failing when the file already exists, so
                // the same id can be prepared more than once.
                file.createNewFile();
                voice.setDownloaded(1);
                voice.setAudioFile(file.getAbsolutePath());
                // The data source is built from the same path the player will be given; otherwise
                // ShadowMediaPlayer has no media info for it.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(voice.getAudioFile())),
                        new ShadowMediaPlayer.MediaInfo(durationMs, 0));
                return voice;
            }
        }
        throw new AssertionError(id);
    }

    /** Home screen, then the player tab with Deep Sleep (400 s) over Rain (300 s) chosen. */
    static PlayerFragment openPlayer(MainActivity activity) throws Exception {
        // The choices go into AppManager before the tab is clicked, so the player is set up from
        // them when it is shown.
        AppManager.getInstance().setSelectedPrimaryVoice(downloaded(true, 101, 400000));
        AppManager.getInstance().setSelectedBgVoice(downloaded(false, 201, 300000));
        activity.findViewById(R.id.navigation_player).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (PlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("PlayerFragment");
    }

    /** Runs the services the app started, as the system would. */
    static void runStartedServices() {
        Intent started;
        // getNextStartedService removes each intent it returns, so the loop ends once every queued
        // start has run, including starts made by the services themselves.
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            // Each intent gets a fresh service instance, which is created and then given
            // startCommand with flags 0 and start id 1.
            Robolectric.buildService(MediaPlayerService.class, started).create().startCommand(0, 1);
        }
    }

    static Notification.Action notificationAction() {
        List<Notification> shown = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
        // Only the first action of the first notification is read. With no notification null is
        // returned, which the stop check expects.
        return shown.isEmpty() ? null : shown.get(0).actions[0];
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // The click's work is posted to the main looper, so the looper is idled before the
        // services it queued are run.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    static void play(int seconds) {
        // Advancing the looper clock runs all posted and delayed work up to that time, and that is
        // what moves the fades and the progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static float volume(MediaPlayer player) {
        // Only the left volume recorded by the shadow is read.
        return shadowOf(player).getLeftVolume();
    }


    @Test
    public void playsMixWithFadesProgressSeekAndEvents() throws Exception {
        cacheLogin(1);
        MainActivity activity = launch(MainActivity.class);
        PlayerFragment player = openPlayer(activity);
        assertEquals("Sleep", text(activity, R.id.txtTitle));
        assertEquals("Deep Sleep", text(activity, R.id.tvTherapy));
        assertEquals("Rain", text(activity, R.id.tvBackground));
        // Events sent during launch are cleared, so the event indices count from the start of
        // playback.
        Tracker.getSentEvents().clear();

        click(activity, R.id.play_button);
        MediaPlayer primary = player.mediaPlayerPrimary, background = player.mediaPlayerBackground;
        assertTrue(primary.isPlaying() && background.isPlaying() && background.isLooping());
        assertEquals("Started Playing Mix", Tracker.getSentEvents().get(0).getEventName());
        assertNotNull(((LineBarVisualizer) activity.findViewById(R.id.visualizer)).getVisualizer());
        assertEquals("Pause", notificationAction().title);
        play(5);
        // After 5 s both volumes are 0.4 of the chosen 0.8 and 0.3, giving 0.32 and 0.12. After 11
        // s in all they are 0.9 of them, giving 0.72 and 0.27.
        assertEquals(0.32f, volume(primary), 0.01f);
        assertEquals(0.12f, volume(background), 0.01f);
        play(6);
        assertEquals(0.72f, volume(primary), 0.01f);
        assertEquals(0.27f, volume(background), 0.01f);
        // The end time is the primary voice's 400 s, shown as 6:40.
        assertEquals("6:40", text(activity, R.id.tvEndTime));
        assertEquals("0:10", text(activity, R.id.tvStartTime));

        // volume bars play what they keep, full at the top; then a seek to 74 %
        ((SeekBar) activity.findViewById(R.id.seekbar1)).setProgress(100);
        assertEquals(1f, volume(primary), 0.001f);
        ((SeekBar) activity.findViewById(R.id.seekbar1)).setProgress(50);
        ((SeekBar) activity.findViewById(R.id.seekbar2)).setProgress(20);
        // A bar's progress divided by 100 becomes its player's volume: 100 gives 1, 50 gives 0.5
        // and 20 gives 0.2.
        assertEquals(0.5f, volume(primary), 0.001f);
        assertEquals(0.2f, volume(background), 0.001f);
        SeekBar progress = activity.findViewById(R.id.playerSeekbar);
        // The listener is called by hand around setProgress, as a drag would, so that the seek is
        // applied when tracking stops.
        SeekBar.OnSeekBarChangeListener seeking = shadowOf(progress).getOnSeekBarChangeListener();
        seeking.onStartTrackingTouch(progress);
        progress.setProgress(74);
        seeking.onStopTrackingTouch(progress);
        shadowOf(Looper.getMainLooper()).idle();
        // 74 % of the 400 s voice is 296 s, and both players move to 296000 ms; that still lies
        // within the 300 s background track.
        assertEquals(296000, primary.getCurrentPosition());
        assertEquals(296000, background.getCurrentPosition());
        play(5);
        assertEquals("5:00", text(activity, R.id.tvStartTime));
        // 300 s of 400 s is 75 %, and reaching 300 s of playback sends the second event with a
        // Duration of 300.
        assertEquals(75, progress.getProgress());
        Tracker.Event reached = Tracker.getSentEvents().get(1);
        assertEquals("Reached mix playback time", reached.getEventName());
        assertEquals("300", reached.getCustomData().get("Duration"));

        // the fade-outs start at 96 %, 15 s before the end, from the chosen volumes; completion resets the screen
        seeking.onStartTrackingTouch(progress);
        progress.setProgress(95);
        seeking.onStopTrackingTouch(progress);
        play(3);
        // 95 % is 380 s; 3 s later the fade-out has not begun, so the volume is still the chosen
        // 0.5.
        assertEquals(0.5f, volume(primary), 0.001f);
        play(9);
        // Twelve seconds after the seek the volumes have fallen to 8/15 of the chosen 0.5 and 0.2.
        assertEquals(0.5f * 8 / 15, volume(primary), 0.01f);
        assertEquals(0.2f * 8 / 15, volume(background), 0.01f);
        play(10);
        // Ten more seconds pass the 400 s end. Both players stop, the time and progress reset to
        // zero, and the notification offers Play.
        assertFalse(primary.isPlaying() || background.isPlaying());
        assertEquals("0:00", text(activity, R.id.tvStartTime));
        assertEquals(0, progress.getProgress());
        assertEquals("Play", notificationAction().title);
        // Seeking, fading and completion send no event beyond the start event and the 300 s event.
        assertEquals(2, Tracker.getSentEvents().size());
    }

    @Test
    public void pauseHoldsPlayersAndFadesAndStopResets() throws Exception {
        cacheLogin(1);
        MainActivity activity = launch(MainActivity.class);
        PlayerFragment player = openPlayer(activity);
        click(activity, R.id.play_button);
        MediaPlayer primary = player.mediaPlayerPrimary, background = player.mediaPlayerBackground;
        play(3);
        // A second click on the play button pauses both players, drops the visualizer and turns
        // the notification action into Play.
        click(activity, R.id.play_button);
        assertFalse(primary.isPlaying() || background.isPlaying());
        assertNull(((LineBarVisualizer) activity.findViewById(R.id.visualizer)).getVisualizer());
        assertEquals("Play", notificationAction().title);
        float pausedAt = volume(primary);
        // 30 s of looper time while paused leave the volume unchanged, so the fade is held during
        // the pause.
        play(30);
        assertEquals(pausedAt, volume(primary), 0f);

        // the fades go on from where they were paused and end
        click(activity, R.id.play_button);
        assertTrue(primary.isPlaying() && background.isPlaying());
        // 3 s before the pause plus 8 s after it give the same 11 s as in the first test, and so
        // the same 0.72 and 0.27.
        play(8);
        assertEquals(0.72f, volume(primary), 0.01f);
        assertEquals(0.27f, volume(background), 0.01f);

        // once faded in, pause and play again keep the chosen volumes
        click(activity, R.id.play_button);
        click(activity, R.id.play_button);
        // After a complete fade-in, pausing and resuming restores the chosen 0.8 and 0.3 directly.
        assertEquals(0.8f, volume(primary), 0.001f);
        assertEquals(0.3f, volume(background), 0.001f);

        // Stop halts both players, clears the primary player reference, removes the notification
        // and resets the time to 0:00.
        click(activity, R.id.ibStop);
        assertFalse(primary.isPlaying() || background.isPlaying());
        assertNull(player.mediaPlayerPrimary);
        assertNull(notificationAction());
        assertEquals("0:00", text(activity, R.id.tvStartTime));
    }

    @Test
    public void notificationActionsPauseAndResumeThePlayer() throws Exception {
        cacheLogin(1);
        MainActivity activity = launch(MainActivity.class);
        PlayerFragment player = openPlayer(activity);
        click(activity, R.id.play_button);
        play(2);
        assertEquals("Pause", notificationAction().title);

        // The action's PendingIntent is sent as a tap would send it; the service start it queues
        // is run by runStartedServices.
        notificationAction().actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
        assertFalse(player.mediaPlayerPrimary.isPlaying() || player.mediaPlayerBackground.isPlaying());
        assertEquals("Play", notificationAction().title);

        notificationAction().actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
        assertTrue(player.mediaPlayerPrimary.isPlaying() && player.mediaPlayerBackground.isPlaying());
        assertEquals("Pause", notificationAction().title);

        // shown again after another screen, the player answers each action once
        click(activity, R.id.navigation_settings);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        notificationAction().actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
        notificationAction().actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.mediaPlayerPrimary.isPlaying() && player.mediaPlayerBackground.isPlaying());
    }

    @Test
    public void aVoiceThatCouldNotBeLoadedIsLoadedAgainOnPlay() throws Exception {
        cacheLogin(1);
        MainActivity activity = launch(MainActivity.class);
        Voice music = downloaded(false, 201, 300000);
        String readable = music.getAudioFile();
        // The background voice points at a path for which ShadowMediaPlayer throws an IOException,
        // so preparing it fails.
        music.setAudioFile(readable + ".part");
        ShadowMediaPlayer.addException(DataSource.toDataSource(app(), Uri.parse(music.getAudioFile())), new IOException("unreadable"));
        AppManager.getInstance().setSelectedPrimaryVoice(downloaded(true, 101, 400000));
        AppManager.getInstance().setSelectedBgVoice(music);
        click(activity, R.id.navigation_player);
        // The player tab opens with no prepared player.
        assertFalse(AppManager.getInstance().isPlayerPrepared());

        // With the readable path back, pressing play prepares the players again and both start.
        music.setAudioFile(readable);
        click(activity, R.id.play_button);
        PlayerFragment player = (PlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("PlayerFragment");
        assertTrue(player.mediaPlayerPrimary.isPlaying() && player.mediaPlayerBackground.isPlaying());
    }

    @Test
    public void playerArgumentsKeepTheVoicesThroughAParcel() {
        Voice therapy = new Voice(101, 1, "Deep Sleep", "", "/files/101.mp3", "", "paid", 0.8f, 1, "", "", 1, 1, 3, 1, 15, 10);
        therapy.setVoiceType("PRIMARY");
        therapy.setCategoryName("Sleep");
        therapy.setDownloaded(1);
        // The arguments bundle is written to a Parcel and read back from position 0, so Voice must
        // read its fields in the same order it writes them.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(PlayerFragment.newInstance(false, true, therapy, therapy).getArguments());
        parcel.setDataPosition(0);
        // Reading with the Voice class loader lets the parcelable stored under therapyVoice be
        // rebuilt.
        Voice read = parcel.readBundle(Voice.class.getClassLoader()).getParcelable("therapyVoice");
        assertEquals(15, read.getFadeOutDuration());
        assertEquals(10, read.getFadeInDuration());
        // The three flags are checked at once through their bitwise and.
        assertEquals(1, read.getIsFadeOutAvailable() & read.getIsFadeInAvailable() & read.getIsAvailableTrial());
        assertEquals(3, read.getTrackOrder());
        assertEquals("PRIMARY", read.getVoiceType());
        assertEquals("Sleep", read.getCategoryName());
        assertEquals(1, read.isDownloaded());
    }

    @Test
    public void playerTabShowsDisabledControlsWithoutAChoice() throws Exception {
        cacheLogin(1);
        MainActivity activity = launch(MainActivity.class);
        activity.findViewById(R.id.navigation_player).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PlayerFragment player = (PlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // With no voices chosen, the progress bar and both volume bars are disabled.
        assertFalse(activity.findViewById(R.id.playerSeekbar).isEnabled());
        assertFalse(activity.findViewById(R.id.seekbar1).isEnabled() || activity.findViewById(R.id.seekbar2).isEnabled());
        click(activity, R.id.play_button);
        // Pressing play without a choice creates no primary player.
        assertNull(player.mediaPlayerPrimary);
    }
}
