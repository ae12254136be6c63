/*
 * Plays two MediaPlayer tracks together, a primary (therapy) track and a background track, with a
 * shared position seekbar, one volume seekbar per track, timer-driven fade-in and fade-out, a
 * line-bar visualizer and a snackbar for saving the pair as a mix. State is shared through the
 * AppManager singleton: the prepared flag, the two player objects, a Boolean playing flag that can
 * also be null, the selected voices and the selected volumes. onCreateView binds the views, then
 * onViewCreated runs initViews, which reads the arguments, and then initController, which prepares
 * or reuses the players and either starts playback or restores the UI. Play, pause and stop arrive
 * both from the buttons and as "action_play", "action_pause" and "action_stop" broadcasts, and
 * each goes to the same methods. While the primary track plays, a Handler poll refreshes the
 * labels and the seekbar every 100 ms, and those progress updates also drive the fade-outs.
 */
package com.sellevia.hypnosisandroid.feature.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.chibde.visualizer.LineBarVisualizer;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.AppClass;
import com.sellevia.hypnosisandroid.feature.MainActivity;
import com.sellevia.hypnosisandroid.feature.analytics.EventTracker;
import com.sellevia.hypnosisandroid.feature.component.mediaplayer.MediaPlayerService;
import com.sellevia.hypnosisandroid.feature.db.DbFactory;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;
import com.sellevia.hypnosisandroid.feature.model.Category;
import com.sellevia.hypnosisandroid.feature.model.MyMixData;
import com.sellevia.hypnosisandroid.feature.model.SettingsResponse;
import com.sellevia.hypnosisandroid.feature.model.Voice;
import com.sellevia.hypnosisandroid.feature.model.VoiceLibrary;
import com.sellevia.hypnosisandroid.feature.model.viewmodel.PlayerViewModel;
import com.sellevia.hypnosisandroid.feature.utils.CommonUtil;
import com.sellevia.hypnosisandroid.feature.utils.KeyConstant;
import com.sellevia.hypnosisandroid.feature.utils.MediaNotificationUtil;
import com.sellevia.hypnosisandroid.feature.utils.PlayerUtil;
import com.sellevia.hypnosisandroid.feature.utils.timer.CountDownTimer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class PlayerFragment extends Fragment implements View.OnClickListener {
    /**
     * Static, so every instance and outside callers using getState and setState see one value; it
     * starts as null, pause sets PAUSED, stop and track completion set STOPPED, and play sets
     * PLAYING.
     */
    static PlayerStates playerState;
    /**
     * Captured from the voices in initViews; playPrimaryVoice writes them back into the voices
     * when playback restarts from STOPPED, because the volume seekbar listeners overwrite each
     * voice's default volume.
     */
    float primaryDefaultVolume, backgroundDefaultVolume;
    /**
     * Created by the startFade methods, paused by pauseMediaPlayer, resumed by play or by progress
     * updates, and cancelled by updateStopValues; any of them may still be null.
     */
    CountDownTimer fadeOutTimerSecondary, fadeInTimerSecondary, fadeInTimerPrimary, fadeOutTimerPrimary;
    private Voice backgroundVoice, therapyVoice;
    private SimpleDraweeView ivPrimary, ivSecondary;
    private LineBarVisualizer lineBarVisualizer;
    private View lineView;
    private ImageButton stopBtn;
    private RelativeLayout parent;
    private ImageButton playBtn, saveBtn;
    private TextView tvPrimary, tvBackground, tvStart, tvEndTime, txtTitle;
    public MediaPlayer mediaPlayerPrimary, mediaPlayerBackground;
    /**
     * Filled in by updatePlayerView; stopMediaPlayer reuses finalTime to keep showing the total
     * length after the players are gone.
     */
    private int finalTime, startTime;
    private SeekBar seekBarPlayer, volumePrimary, volumeSecondary;
    /**
     * havePlayerData is true only when both voices came in the arguments, and it gates
     * initController and the play, save and stop buttons.
     */
    private boolean fromBottomNav = false,
            refreshPlayer = false,
            havePlayerData = false, isUserSeeking = false;
    private Handler mHandler = new Handler();

    /**
     * True when the current play began from STOPPED; playPrimaryVoice then rebinds the volume
     * seekbars so they show the restored default volumes.
     */
    boolean restartedFromStop = false;

    /**
     * The Done flags let a later play set full volume at once instead of fading in again; the
     * Paused flags, all set by pauseMediaPlayer, make the next play resume the existing timers,
     * and a paused fade-out keeps play from re-enabling the seekbars.
     */
    boolean primaryFadeInDone = false,
            secondaryFadeInDone = false,
            primaryFadeInPaused = false,
            secondaryFadeInPaused = false,
            primaryFadeOutPaused = false,
            secondaryFadeOutPaused = false;

    int lastSeekProgress = 0;

    private PlayerViewModel playerViewModel;
    private RelativeLayout rl_stopnsave;

    /**
     * Fade-out lengths in whole seconds, taken from the selected voices in setupSeekbar.
     */
    int secondaryFadeOutDuration = 0;
    int primaryFadeOutDuration = 0;

    /**
     * Position, as a percentage of the primary track, at which each fade-out starts; PlayerUtil
     * computes it in setupSeekbar from the fade-out length and the primary duration.
     */
    int primaryFadeOutStartPercent = 0;
    int secondaryFadeOutStartPercent = 0;

    /**
     * The poll runs ten times a second, so the same whole second is seen about ten times; this
     * value makes the analytics event fire once per 300-second mark.
     */
    long lastTrackedSeconds = 0;

    String subscriptionStatus;

    /**
     * Set when the visualizer is attached to an audio session and cleared in onPause, so that
     * onResume attaches it again only when needed.
     */
    boolean visualizerActive = false;

    /**
     * Running volumes of the fades: fade-in values count up from 0, fade-out values count down
     * from the starting volume, and the fade-out value is also used to restore the volume when a
     * paused fade-out resumes.
     */
    float fadeInVolumePrimary = 0.0F;
    float fadeInVolumeSecondary = 0.0F;
    float fadeOutVolumePrimary = 0.0F;
    float fadeOutVolumeSecondary = 0.0F;


    /**
     * Reposts itself every 100 ms only while the primary player exists, the fragment is visible
     * and the track is playing; once any check fails it stops for good, and updateProgressBar must
     * start it again.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            if (mediaPlayerPrimary != null) {
                if (isFragmentVisible()) {
                    if (mediaPlayerPrimary.isPlaying()) {
                        long totalDuration = mediaPlayerPrimary.getDuration();
                        long currentDuration = mediaPlayerPrimary.getCurrentPosition();
                        tvEndTime.setText(String.format("%s", PlayerUtil.milliSecondsToTimer(totalDuration)));
                        tvStart.setText(String.format("%s", PlayerUtil.milliSecondsToTimer(currentDuration)));
                        // A percentage, matching the max of 100 on the position seekbar.
                        int progress = PlayerUtil.getProgressPercentage(currentDuration, totalDuration);
                        monitorPlayingTrack(currentDuration, totalDuration);
                        // The setProgress call fires the position listener with fromUser false,
                        // which is where setupSeekbar starts or resumes the fade-outs during
                        // normal playback.
                        seekBarPlayer.setProgress(progress);

                        mHandler.postDelayed(this, 100);
                    }
                }
            }
        }
    };

    /**
     * Handles the notification actions: play only when AppManager holds both selected voices,
     * preparing new players if the prepared flag was cleared by stop or completion; pause and stop
     * go straight to the matching methods.
     */
    private BroadcastReceiver mediaControlBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "action_play")) {
                //check if voices are selected
                if (AppManager.getInstance().getSelectedPrimaryVoice() != null
                        && AppManager.getInstance().getSelectedBgVoice() != null) {
                    if (!(AppManager.getInstance().isPlayerPrepared())) {
                        prepareMediaPlayer(AppManager.getInstance().getSelectedPrimaryVoice(),
                                AppManager.getInstance().getSelectedBgVoice());
                    }
                    // The visualizer is released here and attached again by updatePlayerView
                    // inside playPrimaryVoice.
                    if (lineBarVisualizer != null) {
                        if (lineBarVisualizer.getVisualizer() != null) {
                            lineBarVisualizer.setEnabled(false);
                            lineBarVisualizer.release();
                        }
                    }
                    // playPrimaryVoice toggles, so if the players are already playing this call
                    // pauses them instead.
                    if (isAdded()) {
                        playPrimaryVoice(getActivity(), true);
                    }
                }
            } else if (Objects.equals(intent.getAction(), "action_pause")) {
                if (isAdded()) {
                    ((MainActivity) getActivity()).showMediaPauseNotification();
                }
                pauseMediaPlayer();
                // A pause is treated as a resumable state, so the stop markers are cleared and the
                // next play continues the fades instead of resetting the volumes.
                restartedFromStop = false;
                AppManager.getInstance().setStopped(false);
            } else if (Objects.equals(intent.getAction(), "action_stop")) {
                stopMediaPlayer();
            }
        }
    };

    /**
     * The voices and flags travel in the arguments and are read back in initViews; refresh set to
     * true makes initController release and rebuild the players even when AppManager already has
     * prepared ones.
     */
    public static PlayerFragment newInstance(
            boolean fromBottomNav, boolean refresh, Voice therapyVoice, Voice backgroundVoice) {
        PlayerFragment fragment = new PlayerFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("therapyVoice", therapyVoice);
        bundle.putParcelable("backgroundVoice", backgroundVoice);
        bundle.putBoolean("fromBottomNav", fromBottomNav);
        bundle.putBoolean("refreshPlayer", refresh);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static PlayerStates getState() {
        return playerState;
    }

    public static void setState(PlayerStates state) {
        playerState = state;
    }


    /**
     * Turns the AppManager payment flag into the status string sent with the playback-time event.
     */
    private String getSubscriptionStatus() {
        return AppManager.getInstance().getPaymentStatus() ? "Success" : "Failure";
    }

    /**
     * With both voices present it loads the default volumes, images and titles and enables the
     * seekbars; otherwise it shows the disabled button backgrounds and disables the seekbars.
     * Listeners, the action bar and the seekbar tints are set up in both cases, and
     * updateActionBar requires the host to be MainActivity.
     */
    private void initViews() {
        if (getArguments() != null) {
            therapyVoice = getArguments().getParcelable("therapyVoice");
            backgroundVoice = getArguments().getParcelable("backgroundVoice");
            fromBottomNav = getArguments().getBoolean("fromBottomNav");
            refreshPlayer = getArguments().getBoolean("refreshPlayer");
            if (therapyVoice != null && backgroundVoice != null) {
                primaryDefaultVolume = therapyVoice.getDefaultVolume();
                backgroundDefaultVolume = backgroundVoice.getDefaultVolume();
                havePlayerData = true;

                ivPrimary.setImageURI(therapyVoice.getImage());
                CommonUtil.setImage(getContext(), ivSecondary, backgroundVoice.getImage());

                // Index 0 of the array is the category title and index 1 the track title; equals
                // is called on the therapy category title, so the therapy voice's category must be
                // found in the cached settings.
                String[] therapyVoiceTitles = getTitles(therapyVoice, true);
                String[] backgroundVoiceTitles = getTitles(backgroundVoice, false);

                String categoryTitleTherapy = therapyVoiceTitles[0];
                String categoryTitleBackground = backgroundVoiceTitles[0];

                String musicTitleTherapy = therapyVoiceTitles[1];
                String musicTitleBackground = backgroundVoiceTitles[1];

                // The heading is set only when both tracks belong to the same category title;
                // otherwise it keeps the text it already had.
                if (categoryTitleTherapy.equals(categoryTitleBackground))
                    txtTitle.setText(categoryTitleTherapy);
                tvPrimary.setText(musicTitleTherapy);
                tvBackground.setText(musicTitleBackground);

                seekBarPlayer.setEnabled(true);
                volumeSecondary.setEnabled(true);
                volumePrimary.setEnabled(true);
            } else {
                // With no voices the static line replaces the visualizer and every control looks
                // and acts disabled.
                lineBarVisualizer.setVisibility(View.INVISIBLE);
                lineView.setVisibility(View.VISIBLE);
                havePlayerData = false;

                rl_stopnsave.setVisibility(View.VISIBLE);
                playBtn.setBackground(getResources().getDrawable(R.drawable.play_btn_disabled_bg));
                saveBtn.setBackground(getResources().getDrawable(R.drawable.play_btn_disabled_bg));
                stopBtn.setBackground(getResources().getDrawable(R.drawable.play_btn_disabled_bg));

                seekBarPlayer.setEnabled(false);
                volumeSecondary.setEnabled(false);
                volumePrimary.setEnabled(false);
            }

        }

        ivPrimary.setOnClickListener(this);
        ivSecondary.setOnClickListener(this);
        playBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        stopBtn.setOnClickListener(this);

        updateActionBar(getActivity());

        setSeekbarUI(volumePrimary, volumeSecondary, seekBarPlayer);
    }

    /**
     * Called from the poll with millisecond values; it sends a playback-time event at each
     * 300-second mark of the primary track.
     */
    private void monitorPlayingTrack(long currentDuration, long totalDuration) {
        if (totalDuration != 0) {
            long currentSeconds = TimeUnit.MILLISECONDS.toSeconds(currentDuration);
            // Example: at position 300400 ms, currentSeconds is 300 and 300 % 300 is 0, so the
            // event fires with "300"; the next poll at 300500 ms also gives 300, which equals
            // lastTrackedSeconds, so it is skipped. Second 0 matches the initial value of 0, so
            // nothing is sent at the start.
            if (currentSeconds % 300 == 0) {//every 300 seconds of playback
                if (lastTrackedSeconds != currentSeconds) {
                    lastTrackedSeconds = currentSeconds;
                    subscriptionStatus = getSubscriptionStatus();
                    Log.e("Subscription Status", "Subscription Status" + subscriptionStatus);
                    EventTracker.reachedMixPlaybackTime(therapyVoice.getCategoryName(), backgroundVoice, therapyVoice, String.valueOf(currentSeconds), subscriptionStatus);
                }
            }
        }
    }

    /**
     * Runs only with player data. With refresh it pauses and releases the old players and prepares
     * new ones; without refresh it prepares only when AppManager is not prepared, and otherwise
     * adopts AppManager's players if this instance has none. It then either restores the UI or
     * starts playback, and binds the three seekbars.
     */
    private void initController() {
        if (havePlayerData) {
            // Pausing first also stops the fade timers and marks them paused before the players
            // are released.
            if (refreshPlayer) {
                pauseMediaPlayer();
                if (mediaPlayerPrimary != null && mediaPlayerBackground != null) {
                    mediaPlayerPrimary.release();
                    mediaPlayerBackground.release();
                }
            }
            //initialize the mediaPlayerPrimary object if does not exists
            if (refreshPlayer || !(AppManager.getInstance().isPlayerPrepared())) {
                prepareMediaPlayer(therapyVoice, backgroundVoice);
            } else if (mediaPlayerPrimary == null && mediaPlayerBackground == null) {
                // Lets a new fragment instance take over the players that an earlier instance left
                // running in AppManager.
                mediaPlayerBackground = AppManager.getInstance().getMpSecondary();
                mediaPlayerPrimary = AppManager.getInstance().getMpPrimary();
            }
            // A null playing flag (never set, or cleared by track completion) or a refresh leads
            // to playPrimaryVoice, which starts the players when they are not already playing.
            if (!refreshPlayer && AppManager.getInstance().isPlaying() != null) {
                updatePlayerView();
            } else {
                playPrimaryVoice(getActivity(), true);
            }

            if (mediaPlayerPrimary != null) {
                primaryVolumeControl(volumePrimary);
                secondaryVolumeControl(volumeSecondary);
                if (seekBarPlayer != null)
                    setupSeekbar(seekBarPlayer);
            }
        }
    }

    /**
     * Callers must make sure the AppManager playing flag is non-null, because it is unboxed here;
     * initController checks it and playPrimaryVoice sets it to true first.
     */
    private void updatePlayerView() {
        if (mediaPlayerPrimary != null) {
            finalTime = mediaPlayerPrimary.getDuration();
            startTime = mediaPlayerPrimary.getCurrentPosition();
            tvEndTime.setText(String.format("%s", PlayerUtil.milliSecondsToTimer(finalTime)));
            tvStart.setText(String.format("%s", PlayerUtil.milliSecondsToTimer(startTime)));
        }

        // While playing, the visualizer replaces the static line, the button shows pause, and both
        // the poll and the visualizer are started.
        if (AppManager.getInstance().isPlaying()) {

            lineBarVisualizer.setVisibility(View.VISIBLE);
            lineView.setVisibility(View.INVISIBLE);

            playBtn.setImageResource(R.drawable.ic_pause);
            rl_stopnsave.setVisibility(View.VISIBLE);

            updateProgressBar();
            updateVisualizerView();
        } else {
            //update progress bar
            int progress = mediaPlayerPrimary != null ? PlayerUtil.getProgressPercentage
                    (mediaPlayerPrimary.getCurrentPosition(),
                            mediaPlayerPrimary.getDuration()) : 0;

            seekBarPlayer.setProgress(progress);
            seekBarPlayer.setMax(100);


            lineBarVisualizer.setVisibility(View.INVISIBLE);
            lineView.setVisibility(View.VISIBLE);

            playBtn.setImageResource(R.drawable.ic_play_btn);
        }
    }

    /**
     * Runs when the user drags the position seekbar. At exactly the start percentage it fades from
     * the on-screen volume over the whole fade-out length; past it, the remaining seconds are
     * derived from the primary duration, and below it nothing is done. Example: a 600 s primary, a
     * 60 s fade and a drag 5 points past the start give 60 - 600 * 5 / 100 = 30 s, so the fade
     * lasts 30000 ms. The primary duration is used for both tracks.
     */
    private void initFadeOut(MediaPlayer mediaPlayer, int progress,
                             int trackFadeOutStartProgressPercentage,
                             int trackFadeOutDuration,
                             float onScreenSelectedTrackVolume) {
        if (progress >= trackFadeOutStartProgressPercentage)
        {
            if (progress == trackFadeOutStartProgressPercentage)
            {
                // The player is compared by reference to choose which set of fade fields and
                // timers to use.
                if (mediaPlayer == mediaPlayerPrimary) {
                    startFadeOutPrimary(mediaPlayer,
                            onScreenSelectedTrackVolume,
                            trackFadeOutDuration * 1000);
                } else {
                    startFadeOutSecondary(mediaPlayer,
                            onScreenSelectedTrackVolume,
                            trackFadeOutDuration * 1000);
                }
            } else if (progress > trackFadeOutStartProgressPercentage)
            {
                //find out the fadeout duration based on current value of seekbar
                int durationToFadeOutFrom = trackFadeOutDuration - ((mediaPlayerPrimary.getDuration() / 1000)
                        * (progress - trackFadeOutStartProgressPercentage) / 100);
                if (mediaPlayer == mediaPlayerPrimary) {
                    startFadeOutPrimary(mediaPlayer,
                            AppManager.getInstance().getSelectedPrimaryVoiceVolume(),
                            durationToFadeOutFrom * 1000);
                } else {
                    startFadeOutSecondary(mediaPlayer,
                            AppManager.getInstance().getSelectedBgVoiceVolume(),
                            durationToFadeOutFrom * 1000);
                }
            }
        }

    }

    /**
     * Enables or disables all three seekbars together; the fades turn them off so nothing can be
     * changed mid-fade, and turn them back on when done.
     */
    public void handleSeekBar(boolean isEnable) {
        seekBarPlayer.setEnabled(isEnable);
        volumePrimary.setEnabled(isEnable);
        volumeSecondary.setEnabled(isEnable);
    }

    public void initViewModel() {
        playerViewModel = ViewModelProviders.of(this).get(PlayerViewModel.class);
    }

    /**
     * Checks the fragment registered under PLAYERFRAGMENT_TAG, not necessarily this instance, and
     * returns false when detached.
     */
    public boolean isFragmentVisible() {
        if (getActivity() != null) {
            PlayerFragment playerFragment = (PlayerFragment) getActivity().getSupportFragmentManager().findFragmentByTag(MainActivity.PLAYERFRAGMENT_TAG);
            if (playerFragment != null && playerFragment.isVisible()) {
                return true;
            } else return false;
        } else return false;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance, with its player references and timers, across a configuration
        // change of the activity.
        setRetainInstance(true);
    }

    /**
     * Tapping either image returns to voice selection; the play button toggles; save opens the
     * save snackbar unless the mix exists; stop releases the players. Every branch except the
     * image taps requires player data.
     */
    @Override
    public void onClick(View v) {
        if (v == ivPrimary || v == ivSecondary) {
            // Because && binds tighter than ||, this reads as (top is a VoiceListingFragment) or
            // (top is a CategoryFragment).
            if (CommonUtil.getLastFragmentInStack(this) != null &&
                    (CommonUtil.getLastFragmentInStack(this) instanceof VoiceListingFragment) ||
                    CommonUtil.getLastFragmentInStack(this) instanceof CategoryFragment)
            {
                if (CommonUtil.getLastFragmentInStack(this) instanceof VoiceListingFragment) {
                    String vFragType = "";
                    if (v == ivPrimary) {
                        vFragType = "PRIMARY";
                    } else {
                        vFragType = "SECONDARY";
                    }
                    // With a target fragment the screen pops back and the target gets a TAB extra
                    // of PRIMARY or SECONDARY telling it which image was tapped; any exception
                    // from that call is printed and ignored.
                    if (getTargetFragment() != null) {
                        getActivity().onBackPressed();
                        try {
                            getTargetFragment().onActivityResult(
                                    getTargetRequestCode(),
                                    Activity.RESULT_OK,
                                    new Intent().putExtra("TAB", vFragType));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        ((MainActivity) getActivity()).loadCategoryFragment(true);
                    }
                } else {
                    // From the category screen a plain back press is enough.
                    getActivity().onBackPressed();
                }
            } else {
                ((MainActivity) getActivity()).loadCategoryFragment(true);
            }
        } else if (v == playBtn) {
            if (havePlayerData) {
                if ((!(AppManager.getInstance().isPlayerPrepared()))) {
                    prepareMediaPlayer(therapyVoice, backgroundVoice);
                }
                playPrimaryVoice(getActivity(), true);
            }
        } else if (v == saveBtn) {
            if (havePlayerData) {
                // The ID concatenates category ID, therapy voice ID and background voice ID as
                // text with no separator; it is also the key used by isMixAlreadySaved.
                String mixID = "" + therapyVoice.getCategoryId() + therapyVoice.getId() + backgroundVoice.getId();
                if (!DbFactory.getInstance(getContext()).isMixAlreadySaved(mixID)) {
                    if (isAdded()) {
                        showSaveSnackBar(getActivity(), parent, mixID, therapyVoice, backgroundVoice);
                    }
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.mix_saved_already),
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (v == stopBtn) {
            if (havePlayerData) {
                stopMediaPlayer();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViewModel();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated with no parent, so no LayoutParams from a container are applied
        // to its root.
        View view = inflater.inflate(R.layout.fragment_player, null);
        lineBarVisualizer = view.findViewById(R.id.visualizer);
        lineView = view.findViewById(R.id.lineView);
        playBtn = view.findViewById(R.id.play_button);
        seekBarPlayer = view.findViewById(R.id.playerSeekbar);
        volumePrimary = view.findViewById(R.id.seekbar1);
        volumeSecondary = view.findViewById(R.id.seekbar2);
        ivPrimary = view.findViewById(R.id.ivPrimaryTrack);
        ivSecondary = view.findViewById(R.id.ivSecondaryTrack);
        // The snackbar in showSaveSnackBar is anchored to this view.
        parent = view.findViewById(R.id.clParentforTab);
        saveBtn = view.findViewById(R.id.ibSave);
        stopBtn = view.findViewById(R.id.ibStop);
        txtTitle = view.findViewById(R.id.txtTitle);

        rl_stopnsave = view.findViewById(R.id.rl_stopnsave);
        tvPrimary = view.findViewById(R.id.tvTherapy);
        tvBackground = view.findViewById(R.id.tvBackground);
        tvStart = view.findViewById(R.id.tvStartTime);
        tvEndTime = view.findViewById(R.id.tvEndTime);
        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // One receiver is registered three times, once per action; the single unregister call in
        // onDestroy removes all of its filters.
        getActivity().registerReceiver(mediaControlBroadcastReceiver, new IntentFilter("action_play"));
        getActivity().registerReceiver(mediaControlBroadcastReceiver, new IntentFilter("action_pause"));
        getActivity().registerReceiver(mediaControlBroadcastReceiver, new IntentFilter("action_stop"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isAdded()) {
            getActivity().unregisterReceiver(mediaControlBroadcastReceiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The visualizer's session is freed while the screen is not shown; clearing
        // visualizerActive lets onResume attach it again.
        if (lineBarVisualizer.getVisualizer() != null) {
            visualizerActive = false;
            lineBarVisualizer.setEnabled(false);
            lineBarVisualizer.release();
        }
        Log.i("PLayerFragment", "onPause");
    }


    @Override
    public void onResume() {
        super.onResume();
        // The null check comes first because isPlaying returns a Boolean that is null after track
        // completion.
        if (AppManager.getInstance().isPlaying() != null) {
            if (AppManager.getInstance().isPlaying() && !visualizerActive) {
                updateVisualizerView();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters: initViews sets the voices and havePlayerData, and initController
        // depends on them.
        initViews();
        initController();
    }

    public void pauseMediaPlayer() {
        // The state becomes PAUSED even when nothing was playing; everything else happens only
        // when both players are playing.
        playerState = PlayerStates.PAUSED;
        if (mediaPlayerPrimary != null && mediaPlayerBackground != null) {
            if (mediaPlayerBackground.isPlaying() && mediaPlayerPrimary.isPlaying()) {
                mediaPlayerPrimary.pause();
                mediaPlayerBackground.pause();
                AppManager.getInstance().setPlaying(false);

                playBtn.setImageResource(R.drawable.ic_play_btn);
                if (lineBarVisualizer.getVisualizer() != null) {
                    lineBarVisualizer.setEnabled(false);
                    lineBarVisualizer.release();
                }
                lineBarVisualizer.setVisibility(View.INVISIBLE);
                lineView.setVisibility(View.VISIBLE);

                // All four timers are paused and all four paused flags are set, even for fades
                // that were not running, so the next play resumes rather than restarts them.
                pauseTimer(fadeInTimerPrimary);

                primaryFadeInPaused = true;
                primaryFadeOutPaused = true;
                secondaryFadeOutPaused = true;
                secondaryFadeInPaused = true;

                pauseTimer(fadeOutTimerPrimary);
                pauseTimer(fadeInTimerSecondary);
                pauseTimer(fadeOutTimerSecondary);
            }
        }
    }

    /**
     * Does nothing for a null timer, because the timers exist only after their fade has started.
     */
    public void pauseTimer(CountDownTimer fadeObject) {
        if (fadeObject != null) {
            fadeObject.pause();
        }
    }

    /**
     * A toggle: a playing primary is paused; otherwise both tracks start from volume 0, then
     * either fade in or jump to the selected volume, and the notification, poll, view and
     * visualizer are updated. Any exception is printed and swallowed, so a failed start leaves
     * whatever state was set before it.
     */
    public void playPrimaryVoice(Activity activity, boolean playBackgroundNow) {
        try {
            if (mediaPlayerPrimary != null) {
                if (mediaPlayerPrimary.isPlaying()) {
                    ((MainActivity) Objects.requireNonNull(activity)).showMediaPauseNotification();
                    pauseMediaPlayer();
                } else {
                    // After a stop the voices get back the default volumes captured in initViews,
                    // and the next lines copy them into AppManager as the selected volumes.
                    if (playerState == PlayerStates.STOPPED) {
                        therapyVoice.setDefaultVolume(primaryDefaultVolume);
                        backgroundVoice.setDefaultVolume(backgroundDefaultVolume);
                        restartedFromStop = true;
                    } else {
                        restartedFromStop = false;
                    }
                    playerState = PlayerStates.PLAYING;
                    if (isAdded()) {
                        MediaNotificationUtil.buildNotification(MediaNotificationUtil.generateAction(getContext(), R.drawable.ic_pause_circle, "Pause", "action_pause"), mediaPlayerPrimary, getContext());
                    }
                    AppManager.getInstance().setPlayerViewLoaded(true);

                    AppManager.getInstance().setPlaying(true);
                    AppManager.getInstance().setSelectedPrimaryVoiceVolume(therapyVoice.getDefaultVolume());
                    AppManager.getInstance().setSelectedBgVoiceVolume(backgroundVoice.getDefaultVolume());
                    //start fade in or play the mediaPlayerPrimary without fadein
                    mediaPlayerPrimary.setVolume(0, 0);
                    // Starting silent avoids a burst at full volume before the fade-in timer's
                    // first step.
                    mediaPlayerPrimary.start();

                    EventTracker.playMusicMix(therapyVoice, backgroundVoice, therapyVoice.getCategoryName());


                    // A fade-in is used only when the voice has it and a non-zero length; a
                    // finished fade goes straight to the selected volume, and a paused one resumes
                    // its timer.
                    if (therapyVoice.getIsFadeInAvailable() == 1) {
                        if (therapyVoice.getFadeInDuration() != 0) {
                            if (!primaryFadeInDone) {
                                if (primaryFadeInPaused) {
                                    resumeTimer(fadeInTimerPrimary);
                                } else {
                                    startFadeInPrimary(mediaPlayerPrimary, AppManager.getInstance().getSelectedPrimaryVoiceVolume(), therapyVoice.getFadeInDuration());
                                }
                            } else {
                                mediaPlayerPrimary.setVolume(AppManager.getInstance().getSelectedPrimaryVoiceVolume(), AppManager.getInstance().getSelectedPrimaryVoiceVolume());
                            }
                        }
                    } else {
                        // Seekbars are enabled again only if no fade-out was paused; a resumed
                        // fade-out keeps them disabled until its own finish.
                        if (!primaryFadeOutPaused && !secondaryFadeOutPaused) {
                            handleSeekBar(true);
                        }
                        mediaPlayerPrimary.setVolume(AppManager.getInstance().getSelectedPrimaryVoiceVolume(),
                                AppManager.getInstance().getSelectedPrimaryVoiceVolume());
                    }
                    mediaPlayerPrimary.setLooping(false);

                    // After a restart from stop the volume seekbars are rebound so their thumbs
                    // match the restored volumes.
                    if (mediaPlayerPrimary != null && restartedFromStop) {
                        primaryVolumeControl(volumePrimary);
                        secondaryVolumeControl(volumeSecondary);
                    }

                    // The background track always starts with the primary; its fade-in rules are
                    // in playBackgroundMusic.
                    playBackgroundMusic(playBackgroundNow, mediaPlayerPrimary, mediaPlayerBackground, AppManager.getInstance().getSelectedBgVoiceVolume());
                    updateProgressBar();
                    updatePlayerView();
                    ((MainActivity) Objects.requireNonNull(activity)).showMediaNotification();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void prepareMediaPlayer(Voice firstVoice, Voice secondVoice) {
        // The flag is set before any work and cleared again only by an IOException, stop or
        // completion; other players referenced by AppManager are replaced, not released.
        AppManager.getInstance().setPlayerPrepared(true);
        therapyVoice = firstVoice;
        backgroundVoice = secondVoice;
        mediaPlayerPrimary = new MediaPlayer();
        mediaPlayerBackground = new MediaPlayer();


        // Publishing the players lets later fragment instances adopt them in initController.
        AppManager.getInstance().setMpPrimary(mediaPlayerPrimary);
        AppManager.getInstance().setMpSecondary(mediaPlayerBackground);

        // Only the primary track has a completion listener, so the background track, looping or
        // not, is stopped when the primary ends.
        mediaPlayerPrimary.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Completion resets the players but does not null them, and sets the playing flag
                // to null, unlike stop, which sets it to false.
                playerState = PlayerStates.STOPPED;
                AppManager.getInstance().setPlayerPrepared(false);
                mediaPlayerPrimary.stop();
                mediaPlayerBackground.stop();
                AppManager.getInstance().getMpPrimary().stop();
                AppManager.getInstance().getMpSecondary().stop();

                mediaPlayerPrimary.reset();
                mediaPlayerBackground.reset();


                AppManager.getInstance().setPlaying(null);
                playBtn.setImageResource(R.drawable.ic_play_btn);
                lineBarVisualizer.setVisibility(View.INVISIBLE);

                if (lineBarVisualizer.getVisualizer() != null) {
                    lineBarVisualizer.setEnabled(false);
                    lineBarVisualizer.release();
                }
                lineView.setVisibility(View.VISIBLE);

                tvStart.setText("0:00");
                seekBarPlayer.setProgress(0);
                seekBarPlayer.setMax(100);
                // Clears the fade timers and flags so the next play fades in from scratch.
                updateStopValues();
                if (isAdded()) {
                    MediaNotificationUtil.buildNotification(MediaNotificationUtil.generateAction(getContext(), R.drawable.ic_play_circle, "Play", "action_play"), mediaPlayerPrimary, getContext());
                }


            }
        });

        // prepare() is synchronous and blocks until each source is ready; on an IOException the
        // prepared flag is cleared so the next play tries again.
        try {
            mediaPlayerPrimary.setDataSource(getContext(), Uri.parse(therapyVoice.getAudioFile()));
            mediaPlayerPrimary.prepare();
            mediaPlayerPrimary.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mediaPlayerBackground.setDataSource(getContext(), Uri.parse(backgroundVoice.getAudioFile()));
            mediaPlayerBackground.prepare();

            mediaPlayerBackground.setAudioStreamType(AudioManager.STREAM_MUSIC);

        } catch (IOException e) {
            e.printStackTrace();
            AppManager.getInstance().setPlayerPrepared(false);
        }
    }

    /**
     * Places the thumb at the stored primary volume and listens for changes; progress is divided
     * by 100, so 35 becomes 0.35, and the result is written to the player, to AppManager and to
     * the therapy voice.
     */
    public void primaryVolumeControl(SeekBar volumeControl) {

        try {
            volumeControl.setMax(100);
            // The old listener, if any, is still attached when this setProgress runs, and the new
            // one replaces it right after.
            volumeControl.setProgress(PlayerUtil.getVolProgressSeekbar(AppManager.getInstance().getSelectedPrimaryVoiceVolume()));
            /*Don't Change Volume, if current voice has fadein enabled*/
            if (AppManager.getInstance().getSelectedPrimaryVoice().getIsFadeInAvailable() != 1) {
                mediaPlayerPrimary.setVolume(AppManager.getInstance().getSelectedPrimaryVoiceVolume(),
                        AppManager.getInstance().getSelectedPrimaryVoiceVolume());
            }
            volumeControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The listener ignores fromUser, so programmatic progress changes also set the
                    // volume.
                    float volume = (float) progress / 100;
                    if (mediaPlayerPrimary != null) {
                        mediaPlayerPrimary.setVolume(volume, volume);
                    }

                    AppManager.getInstance().setSelectedPrimaryVoiceVolume(volume);
                    therapyVoice.setDefaultVolume(volume);

                    // When the primary is muted, the visualizer is moved to the background
                    // player's session.
                    if (volume == 0) {
                        changeVisualizerAudioSession(1);
                    }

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

    public void resumeTimer(CountDownTimer fadeObject) {
        if (fadeObject != null) {
            fadeObject.resume();
        }
    }

    public void saveMyMix(String mixId, String mixTitle, String voiceTherapy, String voiceBg) {
        MyMixData myMixData = new MyMixData(mixId, mixTitle, voiceTherapy, voiceBg);
        DbFactory.getInstance(getContext()).saveMyMixData(myMixData);
    }

    /**
     * Same as primaryVolumeControl for the background track; a muted background moves the
     * visualizer to the primary session.
     */
    public void secondaryVolumeControl(SeekBar volumeControl) {
        try {
            volumeControl.setMax(100);
            volumeControl.setProgress(PlayerUtil.getVolProgressSeekbar(AppManager.getInstance().getSelectedBgVoiceVolume()));
            /*Don't Change Volume, if current voice has fadein enabled*/
            if (backgroundVoice.getIsFadeInAvailable() != 1) {
                // The left channel takes the voice's default volume and the right takes the stored
                // selection; playPrimaryVoice sets the selection from that default, and the
                // listener writes both.
                mediaPlayerBackground.setVolume(backgroundVoice.getDefaultVolume(),
                        AppManager.getInstance().getSelectedBgVoiceVolume());
            }
            volumeControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    float volume = (float) progress / 100;
                    if (mediaPlayerBackground != null) {
                        mediaPlayerBackground.setVolume(volume, volume);
                    }

                    AppManager.getInstance().setSelectedBgVoiceVolume(volume);
                    backgroundVoice.setDefaultVolume(volume);
                    if (volume == 0) {
                        changeVisualizerAudioSession(2);
                    }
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
     * Tints the primary volume bar blue, the background volume bar green and the position bar
     * white, with white thumbs on all three.
     */
    public void setSeekbarUI(SeekBar seekbar1, SeekBar seekbar2, SeekBar seekbar3) {

        // seekbar1 PColor
        seekbar1.getProgressDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);
        seekbar1.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // seekbar2 SColor
        seekbar2.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
        seekbar2.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        // seekbar3 SColor
        seekbar3.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        seekbar3.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

    }

    /**
     * Works out where each fade-out starts from the primary track's length, then splits the
     * position listener in two: drags by the user seek the players and may start a shortened fade,
     * while progress set by the poll starts a fade at the start percentage or resumes a paused
     * fade-out past it.
     */
    public void setupSeekbar(SeekBar seekBar) {
        //perform logic based on full audio duration
        if (AppManager.getInstance().getSelectedBgVoice() != null) {
            // Uses the voices held by AppManager, which may differ from this fragment's fields if
            // AppManager was updated elsewhere.
            secondaryFadeOutDuration = AppManager.getInstance().getSelectedBgVoice().getFadeOutDuration();
            secondaryFadeOutStartPercent = PlayerUtil.getFadeOutStartingProgressPercentage(secondaryFadeOutDuration, mediaPlayerPrimary.getDuration());
        }
        if (AppManager.getInstance().getSelectedPrimaryVoice() != null) {
            primaryFadeOutDuration = AppManager.getInstance().getSelectedPrimaryVoice().getFadeOutDuration();
            primaryFadeOutStartPercent = PlayerUtil.getFadeOutStartingProgressPercentage(primaryFadeOutDuration, mediaPlayerPrimary.getDuration());
        }
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int userSeekProgress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A user drag seeks both players on every change; initFadeOut then decides from
                // the new position whether a fade-out must run.
                if (fromUser) {
                    userSeekProgress = progress;
                    if (AppManager.getInstance().getSelectedBgVoice() != null
                            && AppManager.getInstance().getSelectedBgVoice().getIsFadeOutAvailable() == 1) {
                        stopTrackingEvents(seekBar);
                        initFadeOut(mediaPlayerBackground, progress, secondaryFadeOutStartPercent,
                                secondaryFadeOutDuration,
                                AppManager.getInstance().getSelectedBgVoiceVolume());
                    }
                    if (AppManager.getInstance().getSelectedPrimaryVoice() != null
                            && AppManager.getInstance().getSelectedPrimaryVoice().getIsFadeOutAvailable() == 1) {
                        stopTrackingEvents(seekBar);
                        initFadeOut(mediaPlayerPrimary, progress, primaryFadeOutStartPercent,
                                primaryFadeOutDuration,
                                AppManager.getInstance().getSelectedPrimaryVoiceVolume());
                    }
                } else {
                    // Poll-driven changes: since progress is a whole percentage and the poll runs
                    // every 100 ms, any track longer than about 10 s shows each percentage at
                    // least once, so the equality test reaches the start point.
                    if (AppManager.getInstance().getSelectedBgVoice() != null
                            && AppManager.getInstance().getSelectedBgVoice().getIsFadeOutAvailable() == 1) {
                        if (progress == secondaryFadeOutStartPercent) {
                            startFadeOutSecondary(mediaPlayerBackground, AppManager.getInstance().getSelectedBgVoiceVolume(),
                                    secondaryFadeOutDuration * 1000);
                        } else if (progress > secondaryFadeOutStartPercent) {
                            // Past the start point, a fade-out paused by pauseMediaPlayer
                            // continues from the volume it had reached when it was paused.
                            if (secondaryFadeOutPaused) {
                                mediaPlayerBackground.setVolume(fadeOutVolumeSecondary, fadeOutVolumeSecondary);
                                resumeTimer(fadeOutTimerSecondary);
                            }
                        }
                    }
                    if (AppManager.getInstance().getSelectedPrimaryVoice() != null
                            && AppManager.getInstance().getSelectedPrimaryVoice().getIsFadeOutAvailable() == 1) {
                        if (progress == primaryFadeOutStartPercent) {
                            startFadeOutPrimary(mediaPlayerPrimary, AppManager.getInstance().getSelectedPrimaryVoiceVolume(),
                                    primaryFadeOutDuration * 1000);
                        } else if (progress > primaryFadeOutStartPercent) {
                            if (primaryFadeOutPaused) {
                                mediaPlayerPrimary.setVolume(fadeOutVolumePrimary, fadeOutVolumePrimary);
                                resumeTimer(fadeOutTimerPrimary);
                            }
                        }
                    }
                }
                lastSeekProgress = progress;
            }

            // The poll stops while the thumb is held so it does not move the thumb away from the
            // user.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // remove message Handler from updating progress bar
                mHandler.removeCallbacks(mUpdateTimeTask);
            }

            // On release both players seek to the chosen position and the poll restarts.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                stopTrackingEvents(seekBar);
            }
        });
    }

    /**
     * Converts the percentage on the seekbar to milliseconds of the primary track with PlayerUtil
     * and seeks both players to that same offset.
     */
    private void stopTrackingEvents(SeekBar seekBar) {
        if (mediaPlayerPrimary != null) {
            mHandler.removeCallbacks(mUpdateTimeTask);
            int totalDuration = mediaPlayerPrimary.getDuration();
            int currentPosition = PlayerUtil.progressToTimer(seekBar.getProgress(), totalDuration);
            mediaPlayerPrimary.seekTo(currentPosition);
            mediaPlayerBackground.seekTo(currentPosition);
            /*update timer progress again */
            updateProgressBar();
        }
    }

    /**
     * Builds an indefinite snackbar with a custom layout in place of the default text; the title
     * defaults to the hint, the save button stores both voices as Gson JSON, and after 500 ms asks
     * MainActivity to highlight the mix.
     */
    public void showSaveSnackBar(Activity activity, View parent, String uniqueMixId, Voice voiceTherapy, Voice voiceBg) {
        Snackbar snackbar = Snackbar.make(parent, "", Snackbar.LENGTH_INDEFINITE);

        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView textView = snackbarLayout.findViewById(R.id.snackbar_text);
        // The default text view is hidden, not removed, so the custom view at index 0 is what
        // shows.
        textView.setVisibility(View.INVISIBLE);
        View snackView = activity.getLayoutInflater().inflate(R.layout.layout_save_mix, null);
        SimpleDraweeView voiceTherapyImage = snackView.findViewById(R.id.img_primary_voice);
        voiceTherapyImage.setImageURI(voiceTherapy.getImage());
        SimpleDraweeView voiceBgImage = snackView.findViewById(R.id.img_background_voice);
        CommonUtil.setImage(getContext(), voiceBgImage, voiceBg.getImage());
        // Pattern day/month/year_hour:minute:second, used to give each unnamed mix a distinct
        // default title.
        String timeStampStr = new SimpleDateFormat("dd/MM/yyyy_HH:mm:ss").format(new Date());

        EditText titleInput = snackView.findViewById(R.id.et_my_mix_title);
        titleInput.setHint(activity.getString(R.string.new_mix) + " " + timeStampStr);
        Button saveBtn = snackView.findViewById(R.id.btn_save);
        ImageButton closeBtn = snackView.findViewById(R.id.ib_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Gson gson = new Gson();
                // An empty input falls back to the hint, so the saved title is never empty.
                String enteredVal = TextUtils.isEmpty(titleInput.getText().toString()) ? titleInput.getHint().toString() : titleInput.getText().toString();
                saveMyMix(uniqueMixId, enteredVal, gson.toJson(voiceTherapy), gson.toJson(voiceBg));
                snackbar.dismiss();

                if (getActivity() instanceof MainActivity) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity) getActivity()).highlightMix();
                        }
                    }, 500);
                }
            }
        });

        snackbarLayout.setPadding(0, 0, 0, 0);
        snackbarLayout.addView(snackView, 0);

        snackbar.show();
        //disable swipe gesture, allow dismissing only on click of close icon
        snackbarLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The layout params are read only after a layout pass, when they are
                // CoordinatorLayout params; the listener removes itself so the behavior is set
                // once.
                ViewGroup.LayoutParams params = snackbarLayout.getLayoutParams();
                if (params instanceof CoordinatorLayout.LayoutParams) {
                    SwipeDismissBehavior behavior = new DisableSwipeBehavior();
                    ((CoordinatorLayout.LayoutParams) params).setBehavior(behavior);
                    snackbarLayout.setLayoutParams(params);
                }

                snackbarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Stops and resets both players, then nulls the fields; clears the prepared flag so the next
     * play builds new players; resets the UI; cancels the notification; stops MediaPlayerService;
     * and clears the fade state.
     */
    public void stopMediaPlayer() {
        playerState = PlayerStates.STOPPED;
        // The state becomes STOPPED even when there are no players to stop.
        if (mediaPlayerPrimary != null && mediaPlayerBackground != null) {

            tvStart.setText("0:00");
            tvEndTime.setText(String.format("%s", PlayerUtil.milliSecondsToTimer(finalTime)));


            AppManager.getInstance().setPlayerPrepared(false);

            mediaPlayerPrimary.stop();
            mediaPlayerBackground.stop();

            mediaPlayerPrimary.reset();
            mediaPlayerBackground.reset();

            mediaPlayerPrimary = null;
            mediaPlayerBackground = null;

            // The flag is false, not null, so a later initController restores the paused UI
            // instead of starting playback.
            AppManager.getInstance().setPlaying(false);

            lineView.setVisibility(View.VISIBLE);
            lineBarVisualizer.setVisibility(View.INVISIBLE);

            if (lineBarVisualizer.getVisualizer() != null) {
                lineBarVisualizer.setEnabled(false);
                lineBarVisualizer.release();
            }
            playBtn.setImageResource(R.drawable.ic_play_btn);

            // The position seekbar stays disabled until a play path calls handleSeekBar(true).
            seekBarPlayer.setProgress(0);
            seekBarPlayer.setEnabled(false);

            NotificationManager notificationManager = (NotificationManager) Objects.requireNonNull(getActivity()).getSystemService(Context.NOTIFICATION_SERVICE);
            Objects.requireNonNull(notificationManager).cancel(MediaNotificationUtil.NOTIFICATION_ID);
            Intent intent = new Intent(getContext(), MediaPlayerService.class);
            getContext().stopService(intent);

            updateStopValues();
        }
    }

    /**
     * Cancels the timer rather than pausing it; a null timer is ignored.
     */
    public void stopTimer(CountDownTimer fadeObject) {
        if (fadeObject != null) {
            fadeObject.cancel();
        }
    }

    /**
     * Casts the activity to MainActivity, so any other host throws ClassCastException.
     */
    public void updateActionBar(Activity act) {
        MainActivity mainActivity = (MainActivity) act;
        mainActivity.setToolbarTitle(act.getResources().getString(R.string.player));
        mainActivity.handleToolBar(false, true, false);
        mainActivity.setBottomHighLighted(R.id.navigation_player);
    }

    /**
     * Schedules the first poll; the task keeps rescheduling itself while playback continues.
     */
    private void updateProgressBar() {
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * The fade timers call this instead of handleSeekBar so the seekbar change is posted to the UI
     * thread; it does nothing once the fragment is detached.
     */
    private void updateSeekBar(boolean enable) {
        try {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleSeekBar(enable);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception", e.getMessage());
        }
    }

    /**
     * Resets everything the fades use so a later play behaves like a first play; fade-out volumes
     * are not reset because each fade-out start sets them again.
     */
    private void updateStopValues() {
        stopTimer(fadeInTimerPrimary);
        stopTimer(fadeOutTimerPrimary);
        stopTimer(fadeOutTimerSecondary);
        stopTimer(fadeInTimerSecondary);
        primaryFadeInDone = false;
        primaryFadeInPaused = false;
        secondaryFadeInDone = false;
        secondaryFadeInPaused = false;
        primaryFadeOutPaused = false;
        secondaryFadeOutPaused = false;
        fadeInVolumePrimary = 0;
        fadeInVolumeSecondary = 0;
    }

    /**
     * Looks the voice up in the cached settings for the current language, returning the category
     * title at index 0 and the track title at index 1; either is null when the ID is not found,
     * and index 2 is never set.
     */
    private String[] getTitles(Voice currentVoice, boolean isPrimary) {
        ArrayList<Category> categories = new ArrayList<>();
        ArrayList<Voice> voices;
        VoiceLibrary voiceLibrary;

        String[] titles = new String[3];

        // Language entry 0 is used for English and entry 1 for any other language, so the cache
        // must hold at least two entries whenever another language is selected.
        if (AppClass.getContext().getSelectedLanguage().equals(KeyConstant.LANGUAGE_EN)) {
            SettingsResponse settingsResponse = AppManager.getInstance().getSettingsResponseCache();
            categories = new ArrayList<>(settingsResponse.getLanguages().get(0).getSettings().getCategories());
            voiceLibrary = settingsResponse.getLanguages().get(0).getSettings().getVoiceLibrary();
        } else {
            SettingsResponse settingsResponse = AppManager.getInstance().getSettingsResponseCache();
            categories = new ArrayList<>(settingsResponse.getLanguages().get(1).getSettings().getCategories());
            voiceLibrary = settingsResponse.getLanguages().get(1).getSettings().getVoiceLibrary();
        }

        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).getId().equals(currentVoice.getCategoryId())) {
                titles[0] = categories.get(i).getTitle();
                break;
            }
        }
        // The title comes from the primary voice list or the background music list, depending on
        // which track the voice is for.
        if (isPrimary) {
            voices = new ArrayList<>(voiceLibrary.getPrimaryVoice());
            titles[1] = null;
            for (int i = 0; i < voices.size(); i++) {
                if (voices.get(i).getId().equals(currentVoice.getId())) {
                    titles[1] = voices.get(i).getTitle();
                    break;
                }
            }
        } else {
            voices = new ArrayList<>(voiceLibrary.getBackgroundMusic());
            titles[1] = null;
            for (int i = 0; i < voices.size(); i++) {
                if (voices.get(i).getId().equals(currentVoice.getId())) {
                    titles[1] = voices.get(i).getTitle();
                    break;
                }
            }
        }
        return titles;
    }

    /**
     * Attaches the visualizer to the background session when the primary default volume is 0 and
     * to the primary session otherwise; any failure, such as a null player, is printed and
     * ignored.
     */
    private void updateVisualizerView() {
        try {
            visualizerActive = true;
            lineBarVisualizer.setColor(ContextCompat.getColor(getActivity(), R.color.white));
            lineBarVisualizer.setDensity(90);
            lineBarVisualizer.setEnabled(false);
            if (primaryDefaultVolume == 0) {
                lineBarVisualizer.setPlayer(mediaPlayerBackground.getAudioSessionId());
            } else {
                lineBarVisualizer.setPlayer(mediaPlayerPrimary.getAudioSessionId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refuses swipe dismissal, so only the close or save button removes the save snackbar.
     */
    public class DisableSwipeBehavior extends SwipeDismissBehavior<Snackbar.SnackbarLayout> {
        @Override
        public boolean canSwipeDismissView(@NonNull View child) {
            return false;
        }
    }

    public enum PlayerStatus {
        PLAYING,
        PAUSED,
        COMPLETED,
        RESET
    }

    /**
     * The values held in playerState.
     */
    public enum PlayerStates {
        PAUSED,
        STOPPED,
        PLAYING
    }

    /**
     * Track ID 1 moves the visualizer to the background session and 2 to the primary; any other
     * value leaves it released and not attached.
     */
    private void changeVisualizerAudioSession(int trackId) {
        try {
            visualizerActive = true;
            lineBarVisualizer.release();
            lineBarVisualizer.setEnabled(false);
            if (trackId == 1) {
                lineBarVisualizer.setPlayer(mediaPlayerBackground.getAudioSessionId());
            } else if (trackId == 2) {
                lineBarVisualizer.setPlayer(mediaPlayerPrimary.getAudioSessionId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*Fadein play methods starts*/
    private void playBackgroundMusic(Boolean isNewPlay, MediaPlayer primaryPlayer, MediaPlayer backgroundPlayer, float volume) {
        // The background player starts silent and then fades in or jumps to the given volume under
        // the same rules as the primary.
        try {
            backgroundPlayer.setVolume(0, 0);
            backgroundPlayer.start();

            // Fade-in and fade-out are flagged with 1 on the Voice, and a zero fade-in length
            // leaves the volume unchanged here.
            if (backgroundVoice.getIsFadeInAvailable() == 1) {
                if (backgroundVoice.getFadeInDuration() != 0) {
                    if (!secondaryFadeInDone) {
                        if (secondaryFadeInPaused) {
                            resumeTimer(fadeInTimerSecondary);
                        } else {
                            startFadeInSecondary(backgroundPlayer, volume, backgroundVoice.getFadeInDuration());
                        }
                    } else {
                        backgroundPlayer.setVolume(volume, volume);
                    }
                }
            } else {
                backgroundPlayer.setVolume(volume, volume);
            }
            // Loops only when shorter than the primary, for example a 180 s background under a
            // 1200 s primary, so it keeps playing until the primary's completion stops it.
            backgroundPlayer.setLooping(backgroundPlayer.getDuration() < primaryPlayer.getDuration());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Start Fade Methods Primary...
    private void startFadeInPrimary(MediaPlayer mp, float maxVol, int duration) {
        // duration is in seconds and the timer gets milliseconds with a 1000 ms interval. The step
        // is maxVol divided by the whole seconds: 0.8 over 20 s gives 20000 ms and a step of 0.04.
        // Seekbars stay disabled until the timer finishes or the volume reaches maxVol.
        primaryFadeInDone = false;
        primaryFadeInPaused = false;
        handleSeekBar(false);
        int timeDuration = duration * 1000;
        fadeInVolumePrimary = 0;


        // A zero duration would divide by an integer 0 here; playPrimaryVoice calls this only with
        // a non-zero fade-in length.
        float vol_tick = maxVol / (timeDuration / 1000);
        fadeInTimerPrimary = new CountDownTimer(timeDuration, 1000) {
            @Override
            public void onFinish() {
                primaryFadeInDone = true;
                updateSeekBar(true);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                //mp fade in by vol_tick each step
                fadeInStepPrimary(mp, vol_tick);
                //mp finished if volume greater than or equal to maxVol
                if (fadeInVolumePrimary >= maxVol) {
                    // Stops early once the counted volume reaches the target, so a finish without
                    // onFinish still sets the done flag and re-enables the seekbars.
                    primaryFadeInDone = true;
                    stopTimer(fadeInTimerPrimary);
                    updateSeekBar(true);
                }
            }
        };
        fadeInTimerPrimary.start();
    }

    /**
     * timeDuration is already in milliseconds, and steps come every 50 ms. For example, 0.6 over
     * 30000 ms gives 600 steps of 0.001, counting down from maxVol. The timer stops once the
     * counted volume reaches 0, and onFinish re-enables the seekbars.
     */
    private void startFadeOutPrimary(MediaPlayer mp, float maxVol, int timeDuration) {
        handleSeekBar(false);
        primaryFadeOutPaused = false;
        int fadeoutTime = 50;
        fadeOutVolumePrimary = maxVol;

        float vol_tick = maxVol / (timeDuration / fadeoutTime);
        fadeOutTimerPrimary = new CountDownTimer(timeDuration, fadeoutTime) {
            @Override
            public void onFinish() {
                updateSeekBar(true);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                //mp fade out by vol_tick
                fadeOutStepPrimary(mp, vol_tick);
                // Cancelling on reaching 0 skips onFinish, so the seekbars stay disabled until
                // some other path enables them.
                if (fadeOutVolumePrimary <= 0) {
                    stopTimer(fadeOutTimerPrimary);
                }
            }
        };
        fadeOutTimerPrimary.start();
    }

    /**
     * Applies the current value and then adds the step, so the first tick sets 0 and each tick's
     * volume trails the counter by one step; an IllegalStateException from setVolume skips the
     * step.
     */
    private void fadeInStepPrimary(MediaPlayer mp, float vol_tick) {
        try {
            if (mp != null) {
                mp.setVolume(fadeInVolumePrimary, fadeInVolumePrimary);
                fadeInVolumePrimary = fadeInVolumePrimary + vol_tick;
                Log.d(mp == mediaPlayerBackground ? "VolumeBG" : "VolumePrimary", String.valueOf(fadeInVolumePrimary));
            }
        } catch (IllegalStateException ignored) {

        }
    }

    /**
     * Same order as the fade-in step, counting down, without the IllegalStateException guard.
     */
    private void fadeOutStepPrimary(MediaPlayer mp, float vol_tick) {
        if (mp != null) {
            mp.setVolume(fadeOutVolumePrimary, fadeOutVolumePrimary);
            fadeOutVolumePrimary = fadeOutVolumePrimary - vol_tick;
            Log.d(mp == mediaPlayerBackground ? "VolumeBG" : "VolumePrimary", String.valueOf(fadeOutVolumePrimary));
        }
    }
    //Fade Methods PrimaryEnd ...

    //Start Fade Methods Secondary....
    private void startFadeInSecondary(MediaPlayer mp, float maxVol, int duration) {
        // Mirrors startFadeInPrimary with its own timer, flags and volume, so the two tracks can
        // fade on separate schedules at the same time.
        secondaryFadeInDone = false;
        secondaryFadeInPaused = false;
        handleSeekBar(false);
        int timeDuration = duration * 1000;
        fadeInVolumeSecondary = 0;

        float vol_tick = maxVol / (timeDuration / 1000);
        fadeInTimerSecondary = new CountDownTimer(timeDuration, 1000) {
            @Override
            public void onFinish() {
                secondaryFadeInDone = true;
                updateSeekBar(true);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                //mp fade in by vol_tick each step
                fadeInStepSecondary(mp, vol_tick);
                //mp finished if volume greater than or equal to maxVol
                if (fadeInVolumeSecondary >= maxVol) {
                    secondaryFadeInDone = true;
                    stopTimer(fadeInTimerSecondary);
                    updateSeekBar(true);
                }
            }
        };
        fadeInTimerSecondary.start();
    }

    private void startFadeOutSecondary(MediaPlayer mp, float maxVol, int timeDuration) {
        // Mirrors startFadeOutPrimary for the background track, using the secondary paused flag
        // and volume.
        handleSeekBar(false);
        secondaryFadeOutPaused = false;
        int fadeoutTime = 50;
        fadeOutVolumeSecondary = maxVol;

        float vol_tick = maxVol / (timeDuration / fadeoutTime);

        fadeOutTimerSecondary = new CountDownTimer(timeDuration, fadeoutTime) {
            @Override
            public void onFinish() {
                updateSeekBar(true);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                //mp fade out by vol_tick
                fadeOutStepSecondary(mp, vol_tick);
                if (fadeOutVolumeSecondary <= 0) {
                    stopTimer(fadeOutTimerSecondary);
                }
            }
        };
        fadeOutTimerSecondary.start();
    }

    /**
     * Background counterpart of fadeInStepPrimary, using fadeInVolumeSecondary.
     */
    private void fadeInStepSecondary(MediaPlayer mp, float vol_tick) {
        try {
            if (mp != null) {
                mp.setVolume(fadeInVolumeSecondary, fadeInVolumeSecondary);
                fadeInVolumeSecondary = fadeInVolumeSecondary + vol_tick;
                Log.d(mp == mediaPlayerBackground ? "VolumeBG" : "VolumePrimary", String.valueOf(fadeInVolumeSecondary));
            }
        } catch (IllegalStateException ignored) {

        }
    }

    /**
     * Background counterpart of fadeOutStepPrimary, counting fadeOutVolumeSecondary down.
     */
    private void fadeOutStepSecondary(MediaPlayer mp, float vol_tick) {
        if (mp != null) {
            mp.setVolume(fadeOutVolumeSecondary, fadeOutVolumeSecondary);
            fadeOutVolumeSecondary = fadeOutVolumeSecondary - vol_tick;
            Log.d(mp == mediaPlayerBackground ? "VolumeBG" : "VolumePrimary", String.valueOf(fadeOutVolumeSecondary));
        }
    }
    //Fade Methods Secondary End...
}
