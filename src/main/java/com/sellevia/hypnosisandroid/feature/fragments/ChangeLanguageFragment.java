/*
 * Lists the languages from the cached settings with the current one marked, and switches language
 * only after the user confirms in a dialog. onCreateView also sets up the hosting MainActivity's
 * toolbar and syncs each Language's selected flag with the stored choice. Confirming stores the
 * new language and applies its locale. It then stops and resets both shared media players, marks
 * playback stopped, pops the back stack and recreates the activity. The selected flags are set
 * directly on the Language objects returned by the settings cache.
 */
package com.sellevia.hypnosisandroid.feature.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.AppClass;
import com.sellevia.hypnosisandroid.feature.MainActivity;
import com.sellevia.hypnosisandroid.feature.adapter.LanguageAdapter;
import com.sellevia.hypnosisandroid.feature.analytics.EventTracker;
import com.sellevia.hypnosisandroid.feature.locale.LocaleManager;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;
import com.sellevia.hypnosisandroid.feature.model.Language;
import com.sellevia.hypnosisandroid.feature.model.SettingsResponse;
import com.sellevia.hypnosisandroid.feature.utils.KeyConstant;
import com.sellevia.hypnosisandroid.feature.utils.Preferences;

import java.util.List;
import java.util.Objects;

public class ChangeLanguageFragment extends Fragment implements LanguageAdapter.ItemListener {

    RecyclerView languagesRecyclerView;
    LanguageAdapter languageAdapter;
    List<Language> languages;
    public AppManager appManagerInstance;
    public SettingsResponse appSettings;

    public ChangeLanguageFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_language, container, false);
        languagesRecyclerView = view.findViewById(R.id.recyl_languages);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        languagesRecyclerView.setLayoutManager(linearLayoutManager);

        // The casts below need the host to be a MainActivity and the fragment to be attached;
        // otherwise they throw.
        appManagerInstance = AppManager.getInstance();
        ((MainActivity) Objects.requireNonNull(getActivity())).handleToolBar(false, false, true);
        ((MainActivity) Objects.requireNonNull(getActivity())).setToolbarTitle(getString(R.string.change_language_title));

        // When the cache is empty, appSettings stays null, no adapter is set, and an empty list is
        // shown.
        if (appManagerInstance.getSettingsResponseCache() != null) {
            appSettings = appManagerInstance.getSettingsResponseCache();
        }
        if (appSettings != null) {

            languages = appSettings.getLanguages();

            if (languages != null && languages.size() > 0) {
                for (int i = 0; i < languages.size(); i++) {
                    // Uses a case-sensitive comparison here, while the confirm handler compares
                    // with equalsIgnoreCase. Exactly one entry ends up selected when a name
                    // matches, and none when no name matches.
                    if (AppClass.getContext().getSelectedLanguage().equals(languages.get(i).getLanguageName())) {
                        languages.get(i).setSelected(true);
                    } else {
                        languages.get(i).setSelected(false);
                    }
                }
                languageAdapter = new LanguageAdapter(getActivity(), languages, this);
                languagesRecyclerView.setAdapter(languageAdapter);
            }
        }
        return view;
    }

    @Override
    public void onItemClick(Language language, int position) {
        // A tap does not change the selection by itself; flags change only when the dialog is
        // confirmed.
        showLanguageChangeAlert(language, position);
    }


    public void showLanguageChangeAlert(final Language language, final int position) {
        // Any exception while building or showing the dialog is printed and swallowed. For
        // example, getResources on a detached fragment throws IllegalStateException.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(getResources().getString(R.string.change_language_msg));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Marks the entry by the adapter position, not by the Language object, so the
                    // position must index into this same languages list.
                    if (languages != null && languages.size() > 0) {
                        for (int j = 0; j < languages.size(); j++) {
                            if (j == position) {
                                languages.get(j).setSelected(true);
                            } else {
                                languages.get(j).setSelected(false);
                            }
                        }
                        if (languageAdapter != null) {
                            languageAdapter.notifyDataSetChanged();
                        }
                    }
                    FragmentActivity activity;
                    String systemLanguage;
                    // Any language name other than Arabic falls through to English.
                    if (language.getLanguageName().equalsIgnoreCase(KeyConstant.LANGUAGE_AR)) {
                        EventTracker.changeLanguage(KeyConstant.LANGUAGE_AR);
                        // Stores the choice under the "Language" preference key.
                        Preferences.set_value("Language", KeyConstant.LANGUAGE_AR);
                        activity = getActivity();
                        systemLanguage = KeyConstant.SYSTEM_LANGUAGE_AR;
                    } else {
                        EventTracker.changeLanguage(KeyConstant.LANGUAGE_EN);
                        Preferences.set_value("Language", KeyConstant.LANGUAGE_EN);
                        activity = getActivity();
                        systemLanguage = KeyConstant.SYSTEM_LANGUAGE_EN;
                    }
                    // The locale is applied before recreate so that the rebuilt activity picks up
                    // the new configuration.
                    LocaleManager.setNewLocale(activity, systemLanguage);
                    if (getActivity() != null) {
                        // Players are stopped and reset only when both exist. The prepared flag is
                        // cleared between stop and reset.
                        if (AppManager.getInstance().getMpPrimary() != null && AppManager.getInstance().getMpSecondary() != null) {
                            AppManager.getInstance().getMpPrimary().stop();
                            AppManager.getInstance().getMpSecondary().stop();
                            AppManager.getInstance().setPlayerPrepared(false);
                            AppManager.getInstance().getMpPrimary().reset();
                            AppManager.getInstance().getMpSecondary().reset();

                        }
                        // These playback flags and the player state are updated even when the
                        // players were null.
                        AppManager.getInstance().setPlaying(false);
                        AppManager.getInstance().setStopped(true);
                        PlayerFragment.setState(PlayerFragment.PlayerStates.STOPPED);
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        // popBackStack is asynchronous, so the entry count does not shrink during
                        // the loop. One pop is queued per entry; with three entries, three pops
                        // are queued.
                        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
                            fragmentManager.popBackStack();
                        }
                        // Recreating the activity rebuilds its views under the new locale.
                        getActivity().recreate();
                    }
                }
            });
            // Cancel only closes the dialog, leaving the flags, preference and locale unchanged.
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create().show();
        }catch (Exception e){e.printStackTrace();}

    }

}
