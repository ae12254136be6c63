/*
 * Drives two-track playback, a primary voice and a background track played together on two
 * MediaPlayers, plus the player screen's controls. prepareMediaPlayer must run first: it records
 * both voices and creates and synchronously prepares both players. playPrimaryVoice then starts
 * both players, or pauses them if already playing. It also starts a progress tick that posts the
 * primary player while the player fragment is visible, and shows the media notification. Seek bar
 * and volume listeners act directly on the shared player fields. State changes reach the screen
 * through LiveData, and the playing and prepared flags live in the AppManager singleton.
 */
package com.sellevia.hypnosisandroid.feature.model.viewmodel;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.AppClass;
import com.sellevia.hypnosisandroid.feature.MainActivity;
import com.sellevia.hypnosisandroid.feature.db.DbFactory;
import com.sellevia.hypnosisandroid.feature.fragments.PlayerFragment;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;
import com.sellevia.hypnosisandroid.feature.model.MyMixData;
import com.sellevia.hypnosisandroid.feature.model.Voice;
import com.sellevia.hypnosisandroid.feature.utils.CommonUtil;
import com.sellevia.hypnosisandroid.feature.utils.PlayerUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class PlayerViewModel extends AndroidViewModel {

    /**
     * Handler used for the progress tick; it is created without a Looper argument, so it runs on
     * the Looper of the thread that constructs the view model.
     */
    private Handler mHandler = new Handler();
    /**
     * The most recently scheduled progress runnable; removeCallbacks only cancels this one, so
     * each new schedule replaces it.
     */
    private Runnable updateTimeTask;
    /**
     * Each LiveData is fed with postValue, so these can be written from any thread, including
     * MediaPlayer callbacks.
     */
    private MutableLiveData<MediaPlayer> onCompletionMusicPlayer = new MutableLiveData<>();
    private MutableLiveData<MediaPlayer> onPlayMusicPlayer = new MutableLiveData<>();
    private MutableLiveData<String> onPauseMusicPlayer = new MutableLiveData<>();
    private MutableLiveData<MediaPlayer> onStopMusicPlayer = new MutableLiveData<>();
    private MutableLiveData<MediaPlayer> onProgressUpdate = new MutableLiveData<>();

    /**
     * Set by prepareMediaPlayer; playPrimaryVoice reads their default volumes, so they must be set
     * before play.
     */
    public Voice therapyVoice, backgroundVoice;
    /**
     * Created in prepareMediaPlayer and released and set to null in stopMediaPlayer; every control
     * method here dereferences them.
     */
    public MediaPlayer mediaPlayerPrimary, mediaPlayerBackground;

    /**
     * constructor
     *
     * @param application Application
     */
    public PlayerViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Starts the background track alongside the primary and loops it only when it is shorter. For
     * example, a 600000 ms primary with a 180000 ms background loops; a longer background plays
     * once.
     */
    private void playBackgroundMusic(
            MediaPlayer mediaPlayerPrimary,
            MediaPlayer mediaPlayerBackground,
            float defaultVolume
    ) {
        try {
            mediaPlayerBackground.start();
            mediaPlayerBackground.setVolume(defaultVolume, defaultVolume);
            int durationPrimary = mediaPlayerPrimary.getDuration();
            int durationBackground = mediaPlayerBackground.getDuration();
            mediaPlayerBackground.setLooping(durationBackground < durationPrimary);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a self-rescheduling tick: each run posts the primary player for the UI and queues
     * itself again 1000 ms later. The chain stops on its own once the player fragment is hidden or
     * AppManager reports a null playing state.
     */
    private Runnable mUpdateTimeTask(final Activity activity) {
        return new Runnable() {
            public void run() {
                if (isFragmentVisible(activity) && AppManager.getInstance().isPlaying() != null) {
                    onProgressUpdate.postValue(mediaPlayerPrimary);
                    mHandler.postDelayed(this, 1000);
                }
            }
        };
    }

    /**
     * First tick fires after 100 ms; the new runnable becomes updateTimeTask so a later
     * removeCallbacks can cancel it.
     */
    private void updateProgressBar(Activity activity) {
        updateTimeTask = mUpdateTimeTask(activity);
        mHandler.postDelayed(updateTimeTask, 100);
    }

    public MutableLiveData<MediaPlayer> getOnCompletionMusicPlayer() {
        return onCompletionMusicPlayer;
    }

    public MutableLiveData<String> getOnPauseMusicPlayer() {
        return onPauseMusicPlayer;
    }

    public MutableLiveData<MediaPlayer> getOnPlayMusicPlayer() {
        return onPlayMusicPlayer;
    }

    public MutableLiveData<MediaPlayer> getOnProgressUpdate() {
        return onProgressUpdate;
    }

    public MutableLiveData<MediaPlayer> getOnStopMusicPlayer() {
        return onStopMusicPlayer;
    }

    /**
     * Looks up the player fragment by tag on the activity, which must be a MainActivity or the
     * cast throws; a missing or hidden fragment yields false.
     */
    public boolean isFragmentVisible(Activity activity) {
        PlayerFragment fragment = (PlayerFragment) ((MainActivity) activity)
                .getSupportFragmentManager()
                .findFragmentByTag(MainActivity.PLAYERFRAGMENT_TAG);
        if (fragment != null && fragment.isVisible()) {
            return true;
        } else {
            return false;
        }

    }

    public void pauseMediaPlayer() {
        // Pauses only when both players are currently playing; if either one has already stopped,
        // nothing is paused and no "Paused" event is posted.
        if (mediaPlayerBackground.isPlaying() && mediaPlayerPrimary.isPlaying()) {
            mediaPlayerPrimary.pause();
            mediaPlayerBackground.pause();
            onPauseMusicPlayer.postValue("Paused");
        }
    }

    /**
     * Toggles playback: a stopped primary starts both tracks, updates the AppManager flags,
     * notifies observers, starts the progress tick and shows the notification; a playing primary
     * goes to pauseMediaPlayer. Returns silently if the players were never prepared or were
     * already released.
     */
    public void playPrimaryVoice(Activity activity) {
        try {
            if (mediaPlayerPrimary == null) return;
            if (!mediaPlayerPrimary.isPlaying()) {
                AppManager.getInstance().setPlayerViewLoaded(true);
                AppManager.getInstance().setPlaying(true);
                mediaPlayerPrimary.start();
                // The therapy voice's default volume is applied to both channels; a later slider
                // move overrides it.
                mediaPlayerPrimary.setVolume(therapyVoice.getDefaultVolume(), therapyVoice.getDefaultVolume());
                mediaPlayerPrimary.setLooping(false);
                playBackgroundMusic(mediaPlayerPrimary, mediaPlayerBackground, backgroundVoice.getDefaultVolume());
                onPlayMusicPlayer.postValue(mediaPlayerPrimary);
                updateProgressBar(activity);
                ((MainActivity) Objects.requireNonNull(activity)).showMediaNotification();
            } else {
                pauseMediaPlayer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepare media player
     *
     * @param therapyVoice     Voice
     * @param backgroundVoice  Voice
     * @param primaryVolume    SeekBar
     * @param backgroundVolume SeekBar
     */
    public void prepareMediaPlayer(final Voice therapyVoice, final Voice backgroundVoice, SeekBar primaryVolume, SeekBar backgroundVolume) {
        // Marks the player prepared up front; only an IOException clears the flag again, so other
        // exceptions propagate with the flag still set.
        try {
            AppManager.getInstance().setPlayerPrepared(true);
            this.therapyVoice = therapyVoice;
            this.backgroundVoice = backgroundVoice;
            // Fresh players are built on every call; the previous instances are only replaced, so
            // stopMediaPlayer should run before re-preparing.
            mediaPlayerPrimary = new MediaPlayer();
            mediaPlayerBackground = new MediaPlayer();
            // When the primary finishes, the background is stopped and both players are reset to
            // the idle state. They cannot play again until prepareMediaPlayer builds new ones, and
            // the finished player is posted to observers.
            mediaPlayerPrimary.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    AppManager.getInstance().setPlayerPrepared(false);
                    mediaPlayerBackground.stop();
                    mediaPlayerPrimary.reset();
                    mediaPlayerBackground.reset();
                    onCompletionMusicPlayer.postValue(mediaPlayer);
                }
            });
            mediaPlayerPrimary.setDataSource(AppClass.getContext(), Uri.parse(therapyVoice.getAudioFile()));
            // prepare() blocks the calling thread until the source is ready.
            mediaPlayerPrimary.prepare();
            mediaPlayerPrimary.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayerBackground.setDataSource(AppClass.getContext(), Uri.parse(backgroundVoice.getAudioFile()));
            mediaPlayerBackground.prepare();
            mediaPlayerBackground.setAudioStreamType(AudioManager.STREAM_MUSIC);

        } catch (IOException e) {
            e.printStackTrace();
            AppManager.getInstance().setPlayerPrepared(false);
        }
    }

    /**
     * Volume control
     *
     * @param primaryVolume : SeekBar
     */
    public void primaryVolumeControl(SeekBar primaryVolume) {
        // Sets the slider to 25 before attaching the listener, so that initial position does not
        // change the volume; only later moves do.
        try {
            primaryVolume.setProgress(25);
            primaryVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                    // Logarithmic curve from slider position to volume: volume = 1 - ln(50 - p) /
                    // ln(50). For p = 0 the volume is 0; for p = 25 it is 1 - 3.219 / 3.912 ≈
                    // 0.18; for p = 49, ln(1) = 0, giving full volume 1.
                    float log1 = (float) (Math.log(50 - progressValue) / Math.log(50));
                    mediaPlayerPrimary.setVolume((1 - log1), (1 - log1));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Save my mix
     *
     * @param id
     * @param title
     * @param therapyVoice
     * @param backgroundVoice
     */
    public void saveMyMix(String id, String title, String therapyVoice, String backgroundVoice) {
        // Wraps the id, title and two serialized voice strings into a MyMixData and stores it
        // through the DbFactory singleton.
        MyMixData myMixData = new MyMixData(
                id,
                title,
                therapyVoice,
                backgroundVoice);
        DbFactory.getInstance(AppClass.getContext()).saveMyMixData(myMixData);
    }

    /**
     * Secondary volume control
     *
     * @param secondaryVolume
     */
    public void secondaryVolumeControl(SeekBar secondaryVolume) {
        // Must run after prepareMediaPlayer, since it sets the background volume directly; if the
        // player is null, the exception is caught and printed.
        try {
            // The listener is attached after setProgress, so the background stays at the explicit
            // 0.2 until the user drags. By the curve below, position 20 alone would give 1 -
            // ln(30) / ln(50) ≈ 0.13.
            secondaryVolume.setProgress(20);
            mediaPlayerBackground.setVolume(0.2f, 0.2f);
            secondaryVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                    float log1 = (float) (Math.log(50 - progressValue) / Math.log(50));
                    mediaPlayerBackground.setVolume((1 - log1), (1 - log1));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Setup seekbar
     *
     * @param activity
     * @param seekBar
     */
    public void setupSeekbar(final Activity activity, SeekBar seekBar) {
        // The bar's maximum is the primary duration in milliseconds, read at call time, so the
        // player must already be prepared.
        seekBar.setMax(mediaPlayerPrimary.getDuration()); // Set maximum value of Seek bar

        // Handle seek bar events
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            int seekProgress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    seekProgress = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the progress tick while the user drags, so posted progress updates don't
                // fight the finger.
                mHandler.removeCallbacks(updateTimeTask);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Converts the released position with PlayerUtil.progressToTimer and seeks both
                // players to the same point, keeping the tracks aligned. It then restarts the
                // tick.
                mHandler.removeCallbacks(updateTimeTask);
                int totalDuration = mediaPlayerPrimary.getDuration();
                int currentPosition = PlayerUtil.progressToTimer(seekBar.getProgress(), totalDuration);
                mediaPlayerPrimary.seekTo(currentPosition);
                mediaPlayerBackground.seekTo(currentPosition);
                updateProgressBar(activity);
            }
        });
    }

    /**
     * slider ui
     *
     * @param sbPrimaryVmute
     * @param sbBackgroundVmute
     * @param sbPrimaryV
     */
    public void setSeekbarUI(SeekBar sbPrimaryVmute, SeekBar sbBackgroundVmute, SeekBar sbPrimaryV) {
        // Tints track and thumb per slider with SRC_IN, which keeps each drawable's shape and
        // replaces its colour: blue for the primary mute bar, green for the background mute bar,
        // white for the primary volume bar.
        sbPrimaryVmute.getProgressDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);
        sbPrimaryVmute.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        sbBackgroundVmute.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
        sbBackgroundVmute.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        sbPrimaryV.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        sbPrimaryV.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Show save bar
     *
     * @param activity          Activity
     * @param v
     * @param mixId
     * @param therapyVoice
     * @param backgroundVoice
     */
    public void showSaveSnackBar(final Activity activity, View v, String mixId, Voice therapyVoice, Voice backgroundVoice) {
        // Builds an indefinite snackbar whose default text is hidden. A custom save-mix layout is
        // inserted in front of it, showing both voice images and a title field. The snackbar
        // closes only through its close or save button.
        final Snackbar snackbar = Snackbar.make(v, "", Snackbar.LENGTH_INDEFINITE);
        Snackbar.SnackbarLayout snackBarView = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView textView = snackBarView.findViewById(R.id.snackbar_text);
        textView.setVisibility(View.INVISIBLE);
        View snackView = activity.getLayoutInflater().inflate(R.layout.layout_save_mix, null);
        SimpleDraweeView imgPrimary = snackView.findViewById(R.id.img_primary_voice);
        imgPrimary.setImageURI(therapyVoice.getImage());
        SimpleDraweeView imgBackground = snackView.findViewById(R.id.img_background_voice);
        CommonUtil.setImage(activity, imgBackground, backgroundVoice.getImage());
        // The timestamp goes only into the hint; since getText() ignores the hint, an untouched
        // title field saves an empty title.
        String timeStamp = new SimpleDateFormat("dd/MM/yyyy_HH:mm:ss").format(new Date());
        EditText myMixTitle = snackView.findViewById(R.id.et_my_mix_title);
        myMixTitle.setHint(activity.getString(R.string.new_mix) + " " + timeStamp);
        Button btnSave = snackView.findViewById(R.id.btn_save);
        ImageButton ibClose = snackView.findViewById(R.id.ib_close);

        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both voices are serialized to JSON with Gson and stored as strings in the mix
                // record.
                Gson gson = new Gson();
                String therapyDataJson = gson.toJson(therapyVoice);
                String backgroundData = gson.toJson(backgroundVoice);
                saveMyMix(mixId, myMixTitle.getText().toString(),
                        therapyDataJson, backgroundData);
                snackbar.dismiss();
            }
        });
        snackBarView.setPadding(0, 0, 0, 0);
        snackBarView.addView(snackView, 0);
        snackbar.show();
        // Layout params are read after the first layout pass, once the snackbar is attached to its
        // parent. Swipe is disabled only when the parent is a CoordinatorLayout, and the listener
        // removes itself so this runs once.
        snackBarView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams layoutParams = snackBarView.getLayoutParams();
                if (layoutParams instanceof CoordinatorLayout.LayoutParams) {
                    DisableSwipeBehavior behavior = new DisableSwipeBehavior();
                    ((CoordinatorLayout.LayoutParams) layoutParams).setBehavior(behavior);
                    snackBarView.setLayoutParams(layoutParams);
                }
                snackBarView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            }
        });
    }

    /**
     * Swipe behaviour that refuses every dismiss gesture, so the save snackbar stays until a
     * button closes it.
     */
    public class DisableSwipeBehavior extends SwipeDismissBehavior<Snackbar.SnackbarLayout> {
        @Override
        public boolean canSwipeDismissView(@NonNull View view) {
            return false;
        }
    }

    /**
     * stop media player
     */
    public void stopMediaPlayer() {
        // Does nothing unless both players exist. Otherwise it stops, releases and clears both
        // players. The fields are cleared before posting, so observers receive null. Afterwards
        // playPrimaryVoice returns early until the players are prepared again.
        if (mediaPlayerPrimary != null && mediaPlayerBackground != null) {
            AppManager.getInstance().setPlayerPrepared(false);
            mediaPlayerPrimary.stop();
            mediaPlayerBackground.stop();
            mediaPlayerPrimary.release();
            mediaPlayerBackground.release();
            mediaPlayerPrimary = null;
            mediaPlayerBackground = null;
            onStopMusicPlayer.postValue(mediaPlayerPrimary);
        }
    }

    /**
     * update action bar
     *
     * @param activity Activity
     */
    public void updateActionBar(Activity activity) {
        ((MainActivity) activity).setToolbarTitle(activity.getResources().getString(R.string.player));
        ((MainActivity) activity).handleToolBar(false, true, false);
        ((MainActivity) activity).setBottomHighLighted(R.id.navigation_player);
    }
}
