/*
 * Shows one category's therapy voices and background music in two tabs, lets the user pick one of
 * each, and opens the player with that pair. onCreate filters the cached settings' voice library
 * by the selected language and by the category id from the arguments. onViewCreated builds the
 * pager, tab styling and click handlers, then applies a default background voice.
 * onPrimaryVoiceSelection and onSecondaryVoiceSelection update the header and the play button. The
 * play button stores both voices in AppManager and opens PlayerFragment with request code 1510,
 * and onActivityResult later restores the selection from AppManager.
 */
package com.sellevia.hypnosisandroid.feature.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.tabs.TabLayout;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.AppClass;
import com.sellevia.hypnosisandroid.feature.MainActivity;
import com.sellevia.hypnosisandroid.feature.adapter.ViewPagerAdapter;
import com.sellevia.hypnosisandroid.feature.analytics.EventTracker;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;
import com.sellevia.hypnosisandroid.feature.model.Category;
import com.sellevia.hypnosisandroid.feature.model.SettingsResponse;
import com.sellevia.hypnosisandroid.feature.model.Voice;
import com.sellevia.hypnosisandroid.feature.model.VoiceLibrary;
import com.sellevia.hypnosisandroid.feature.utils.CommonUtil;
import com.sellevia.hypnosisandroid.feature.utils.KeyConstant;

import java.util.ArrayList;

public class VoiceListingFragment extends Fragment {
    private ViewPagerAdapter adapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private String title;
    SettingsResponse settingsResponse;
    VoiceLibrary voiceLibrary = null;
    private Toolbar mToolbar;
    private static String mItem;
    private SimpleDraweeView iv_primary_track, iv_secondary_track;
    private ImageButton imPlayButton;
    private TextView tvPrimaryTrack;
    private TextView tvSecondaryTrack;
    /**
     * Filled once in onCreate, before any view exists, and handed to the two tab fragments when
     * the pager is built.
     */
    private ArrayList<Voice> backgroundMusics = new ArrayList<>();
    private ArrayList<Voice> primaryVoices = new ArrayList<>();
    /**
     * Stays 0 when there are no arguments or no cached settings; 0 means no voices are collected
     * for either tab.
     */
    private Integer categoryId = 0;
    /**
     * The play button is enabled only while both of these are non-null.
     */
    private Voice primaryVoice, secondaryVoice;
    private SimpleDraweeView primaryImage_overlay, secondaryImage_overlay;


    /**
     * Storing the pair in AppManager first lets updateViewIfHaveSelection restore the same headers
     * when the player returns. Request code 1510 is what onActivityResult checks. Adding to the
     * back stack lets back navigation return here. commitAllowingStateLoss lets the transaction
     * run even if the activity has already saved its state, for example when a permission dialog
     * is closed.
     */
    private void callPlayerPage() {
        AppManager.getInstance().setSelectedPrimaryVoice(primaryVoice);
        AppManager.getInstance().setSelectedBgVoice(secondaryVoice);
        stopIfPlayerRunning();
        Fragment fragment = PlayerFragment.newInstance(false, true, primaryVoice, secondaryVoice);
        fragment.setTargetFragment(this, 1510);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frame_container, fragment, MainActivity.PLAYERFRAGMENT_TAG);
        fragmentTransaction.addToBackStack(MainActivity.PLAYERFRAGMENT_TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * The keys "title" and "ID" must match the ones read back in onCreate.
     */
    public static VoiceListingFragment newInstance(Category category) {
        VoiceListingFragment fragment = new VoiceListingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", category.getTitle());
        bundle.putInt("ID", category.getId());
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Passes the voice to the pager adapter so the tab lists can redraw their selected state.
     */
    private void refreshAdapter(Voice voice) {
        adapter.update(voice);
    }

    /**
     * A TabLayout's first child is the strip that holds the tab views, so indexes 0 and 1 are the
     * two tabs. The null checks cover a strip with fewer than two tabs.
     */
    private void setTabBG(int backgroundResOne, int backgroundResTwo) {
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        View tabOne = vg.getChildAt(0);
        View tabTwo = vg.getChildAt(1);
        if (tabOne != null) {
            ViewCompat.setBackground(tabOne, AppCompatResources.getDrawable(tabOne.getContext(), backgroundResOne));
        }
        if (tabTwo != null) {
            ViewCompat.setBackground(tabTwo, AppCompatResources.getDrawable(tabTwo.getContext(), backgroundResTwo));
        }
    }

    /**
     * The order of addFragment fixes the page positions: 0 is the therapy voice and 1 is
     * background music. selectCorrectTab and the header image clicks depend on this order. An
     * offscreen limit of 2 keeps both tab fragments alive, so switching tabs does not recreate
     * them.
     */
    private void setupViewPager(ViewPager viewPager) {
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        BackgroundMusicTab musicTab = BackgroundMusicTab.newInstance(backgroundMusics);
        PrimaryVoiceTab primaryVoiceTab = PrimaryVoiceTab.newInstance(primaryVoices);

        adapter.addFragment(primaryVoiceTab, getResources().getString(R.string.terapy_voice));
        adapter.addFragment(musicTab, getResources().getString(R.string.bg_music));
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(2);
    }

    /**
     * isPlaying returns a Boolean, so it is null-checked before unboxing. Both players are stopped
     * and reset only when both exist, but the playing flag is cleared either way. The prepared
     * flag is cleared before the reset, so the player knows it must prepare again.
     */
    private void stopIfPlayerRunning() {
        if (AppManager.getInstance().isPlaying() != null && AppManager.getInstance().isPlaying()) {
            if (AppManager.getInstance().getMpPrimary() != null && AppManager.getInstance().getMpSecondary() != null) {
                AppManager.getInstance().getMpPrimary().stop();
                AppManager.getInstance().getMpSecondary().stop();
                AppManager.getInstance().setPlayerPrepared(false);
                AppManager.getInstance().getMpPrimary().reset();
                AppManager.getInstance().getMpSecondary().reset();
            }
            AppManager.getInstance().setPlaying(false);
        }
    }

    /**
     * Forwards to whichever page is showing. Any page that is not a BackgroundMusicTab is treated
     * as a PrimaryVoiceTab.
     */
    public void changeSelection(Voice item_voice) {
        if (adapter.getCurrentFragment() instanceof BackgroundMusicTab) {
            ((BackgroundMusicTab) adapter.getCurrentFragment()).changeSelection(item_voice);
        } else {
            ((PrimaryVoiceTab) adapter.getCurrentFragment()).changeSelection(item_voice);
        }
    }

    /**
     * Uses the same current-page dispatch as changeSelection, but asks the page to show its
     * download status.
     */
    public void displayDownloadStatus() {
        if (adapter.getCurrentFragment() instanceof BackgroundMusicTab) {
            ((BackgroundMusicTab) adapter.getCurrentFragment()).showDownloadStatus();
        } else {
            ((PrimaryVoiceTab) adapter.getCurrentFragment()).showDownloadStatus();

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the player's result (1510) with RESULT_OK is handled. The "TAB" extra decides which
        // page is shown after the headers are restored.
        if (requestCode == 1510 && resultCode == Activity.RESULT_OK) {
            updateViewIfHaveSelection();
            selectCorrectTab(data.getStringExtra("TAB"));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the cache or the arguments are missing, both lists stay empty and title stays null.
        settingsResponse = AppManager.getInstance().getSettingsResponseCache();

        if (getArguments() != null && settingsResponse != null) {
            title = getArguments().getString("title");
            categoryId = getArguments().getInt("ID");
            // Language entry 0 holds the English library and entry 1 the Arabic one. Any other
            // language leaves voiceLibrary null, so both tabs get no voices.
            if (AppClass.getContext().getSelectedLanguage().equals(KeyConstant.LANGUAGE_EN)) {
                voiceLibrary = settingsResponse.getLanguages().get(0).getSettings().getVoiceLibrary();
            } else if (AppClass.getContext().getSelectedLanguage().equals(KeyConstant.LANGUAGE_AR)) {
                voiceLibrary = settingsResponse.getLanguages().get(1).getSettings().getVoiceLibrary();
            }
            if (voiceLibrary != null) {
                // Each voice is kept only when its category id equals the argument id. For
                // example, with ID 3, a voice with category 3 is added and one with category 5 is
                // skipped.
                if (categoryId != 0) {
                    for (Voice voice : voiceLibrary.getPrimaryVoice()) {
                        if (voice.getCategoryId().equals(categoryId)) {
                            primaryVoices.add(voice);
                        }
                    }
                    for (Voice voice : voiceLibrary.getBackgroundMusic()) {
                        if (voice.getCategoryId().equals(categoryId)) {
                            backgroundMusics.add(voice);
                        }
                    }
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.category_tab_copy, null);
        tabLayout = rootView.findViewById(R.id.homeTabs);
        viewPager = rootView.findViewById(R.id.viewPager);
        iv_primary_track = rootView.findViewById(R.id.ivPrimaryTrack);
        iv_secondary_track = rootView.findViewById(R.id.ivSecondaryTrack);
        tvPrimaryTrack = rootView.findViewById(R.id.tvTherapy);
        tvSecondaryTrack = rootView.findViewById(R.id.tvBackground);
        imPlayButton = rootView.findViewById(R.id.iv_playtrack);
        primaryImage_overlay = rootView.findViewById(R.id.ivPrimaryTrack_overlay);
        secondaryImage_overlay = rootView.findViewById(R.id.ivSecondaryTrack_overlay);
        return rootView;
    }

    /**
     * When isSelected is true, the voice is tagged as primary, shown in the header, stored with
     * this category's title and, if trackEvent is set, logged as a "Therapy Voice" download. When
     * it is false, the header is cleared. checkForSelected controls whether the tab lists are
     * refreshed in either case.
     */
    public void onPrimaryVoiceSelection(boolean isSelected, Voice item_voice, boolean checkForSelected, boolean trackEvent) {
        if (isSelected) {
            item_voice.setVoiceType(KeyConstant.PRIMARY_VOICETYPE);
            iv_primary_track.setImageURI(item_voice.getImage());
            primaryImage_overlay.setBackgroundResource(R.drawable.overlay_background);
            tvPrimaryTrack.setText(item_voice.getTitle());
            primaryVoice = item_voice;
            primaryVoice.setCategoryName(title);
            if (trackEvent) {
                EventTracker.successfulVoiceDownload(item_voice, title, "Therapy Voice");
            }
            if (checkForSelected) {
                refreshAdapter(item_voice);
            }
        } else {
            iv_primary_track.setImageResource(android.R.color.transparent);
            tvPrimaryTrack.setText(R.string.primary_no_selection);
            primaryVoice = null;
            if (checkForSelected) {
                refreshAdapter(item_voice);
            }
        }
        // The play button turns active only when the primary and background voices are both set,
        // whatever the order in which they were chosen.
        if (primaryVoice != null && secondaryVoice != null) {
            imPlayButton.setBackground(getResources().getDrawable(R.drawable.play_btn_active_bg));
        } else {
            imPlayButton.setBackground(getResources().getDrawable(R.drawable.play_btn_disabled_bg));
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 101 opens the player the same way callPlayerPage does, but without storing
        // the pair in AppManager first. Only the first permission and its result are checked.
        switch (requestCode) {
            case 101:
                if (permissions[0].equals(Manifest.permission.RECORD_AUDIO)) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        stopIfPlayerRunning();
                        Fragment fragment = PlayerFragment.newInstance(false, true, primaryVoice, secondaryVoice);
                        fragment.setTargetFragment(this, 1510);
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.frame_container, fragment, MainActivity.PLAYERFRAGMENT_TAG);
                        fragmentTransaction.addToBackStack(MainActivity.PLAYERFRAGMENT_TAG);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                }
                break;
        }
    }

    /**
     * Mirrors onPrimaryVoiceSelection for the background slot. The differences: the image loads
     * through CommonUtil.setImage, no category name is stored, and the event is labelled
     * "Background Music".
     */
    public void onSecondaryVoiceSelection(boolean isSelected, Voice item_voice, boolean checkForSelected, boolean trackEvent) {
        if (isSelected) {
            item_voice.setVoiceType(KeyConstant.SECONDARY_VOICETYPE);
            CommonUtil.setImage(getActivity(), iv_secondary_track, item_voice.getImage());

            secondaryImage_overlay.setBackgroundResource(R.drawable.overlay_background);
            // A voice with id -1 shows its image but an empty title, for example the default voice
            // applied in onViewCreated if it carries that id.
            if (item_voice.getId() == -1) {
                tvSecondaryTrack.setText("");
            } else {
                tvSecondaryTrack.setText(item_voice.getTitle());
            }
            secondaryVoice = item_voice;
            if (trackEvent) {
                EventTracker.successfulVoiceDownload(item_voice, title, "Background Music");
            }
            if (checkForSelected) {
                refreshAdapter(item_voice);
            }
        } else {
            iv_secondary_track.setImageResource(android.R.color.transparent);
            tvSecondaryTrack.setText(R.string.bg_no_selection);
            secondaryVoice = null;
            if (checkForSelected) {
                refreshAdapter(item_voice);
            }
        }
        if (primaryVoice != null && secondaryVoice != null) {
            imPlayButton.setBackground(getResources().getDrawable(R.drawable.play_btn_active_bg));
        } else {
            imPlayButton.setBackground(getResources().getDrawable(R.drawable.play_btn_disabled_bg));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ((MainActivity) getActivity()).setToolbarTitle(title);
        ((MainActivity) getActivity()).handleToolBar(false, false, true);
        // The pager gets an adapter only when at least one list has voices. Both lists are created
        // with the fields, so the null checks never fail.
        if ((backgroundMusics != null && backgroundMusics.size() > 0) || (primaryVoices != null && primaryVoices.size() > 0)) {
            setupViewPager(viewPager);
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The selected tab gets a white background and the other tab gets the app bar
                // colour. The text colours are set only when the first tab is selected.
                ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
                View tabOne = vg.getChildAt(0);
                View tabTwo = vg.getChildAt(1);
                if (tabLayout.getSelectedTabPosition() == 0) {
                    tabLayout.setTabTextColors(ContextCompat.getColor(getContext(), R.color.white),
                            ContextCompat.getColor(getContext(), R.color.colorAppBar));
                    tabOne.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));

                    tabTwo.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorAppBar));
                } else {
                    tabOne.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorAppBar));
                    tabTwo.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));

                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Builds the tabs from the adapter's page titles and keeps the tabs and pages in step.
        tabLayout.setupWithViewPager(viewPager);
        imPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until both voices are chosen, which matches the disabled button
                // background.
                if (primaryVoice != null && secondaryVoice != null) {
                    String[] permissionList = new String[]{Manifest.permission.RECORD_AUDIO};
                    String disclaimerMsg = getResources().getString(R.string.record_audio_disclaimer_msg);
                    Permissions.Options options = new Permissions.Options().setRationaleDialogTitle(getResources().getString(R.string.record_audio_dialog_title)).setSettingsDialogTitle("Warning");
                    // The player opens whether or not the permission is granted
                    Permissions.check(getContext(), permissionList, disclaimerMsg, options, new PermissionHandler() {
                        @Override
                        public void onGranted() {
                            callPlayerPage();
                        }

                        @Override
                        public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                            callPlayerPage();
                        }
                    });
                }
            }
        });
        iv_primary_track.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the primary header image shows the therapy voice page, position 0.
                viewPager.setCurrentItem(0);
            }
        });
        iv_secondary_track.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the background header image shows the background music page, position 1.
                viewPager.setCurrentItem(1);
            }
        });
        // The default voice becomes the background selection without logging an event or
        // refreshing the adapter, so a new view starts with that slot already filled.
        if (CommonUtil.getDefaultVoice(getActivity()) != null) {
            onSecondaryVoiceSelection(true, CommonUtil.getDefaultVoice(getActivity()), false, false);
        }
    }

    public void selectCorrectTab(String selectTab) {
        // "PRIMARY" shows page 0, and any other value shows page 1.
        if (selectTab.equals("PRIMARY")) {
            viewPager.setCurrentItem(0);
        } else {
            viewPager.setCurrentItem(1);
        }
    }

    public void updateViewIfHaveSelection() {
        // The headers change only when AppManager holds both voices. If either is missing, the
        // current view and fields are left as they are.
        if (AppManager.getInstance().getSelectedPrimaryVoice() != null && AppManager.getInstance().getSelectedBgVoice() != null) {
            primaryVoice = AppManager.getInstance().getSelectedPrimaryVoice();
            secondaryVoice = AppManager.getInstance().getSelectedBgVoice();
            imPlayButton.setBackground(getResources().getDrawable(R.drawable.play_btn_active_bg));


            CommonUtil.setImage(getActivity(), iv_secondary_track, secondaryVoice.getImage());
            secondaryImage_overlay.setBackgroundResource(R.drawable.overlay_background);
            tvSecondaryTrack.setText(secondaryVoice.getTitle());

            iv_primary_track.setImageURI(primaryVoice.getImage());
            primaryImage_overlay.setBackgroundResource(R.drawable.overlay_background);
            tvPrimaryTrack.setText(primaryVoice.getTitle());

        }
    }
}
