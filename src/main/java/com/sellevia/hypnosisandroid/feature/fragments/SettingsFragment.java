/*
 * Settings screen whose labels each hand their action to a matching MainActivity method, with the
 * review label alone acting by itself through a rating dialog. onCreateView binds the views, and
 * onViewCreated, which relies on them, sets the bottom navigation highlight, toolbar state and
 * title, fills in the app version and attaches the click listeners. The two URLs given to
 * newInstance travel in the fragment arguments.
 */
package com.sellevia.hypnosisandroid.feature.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.kobakei.ratethisapp.RateThisApp;
import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.MainActivity;
import com.sellevia.hypnosisandroid.feature.analytics.EventTracker;
import com.sellevia.hypnosisandroid.feature.utils.KeyConstant;

import java.util.Objects;

public class SettingsFragment extends Fragment {

    TextView changeLanguageText, aboutLabel, privacyPolicyText, termsConditionsText,versionText;
    TextView restorePurchaseText, appReviewLabel, supportLabel, referLabel;
    TextView tutorialLabel;
    ImageView logoImage;
    ConstraintLayout contentLayout;


    /**
     * Kept public and empty because the framework recreates fragments through the no-argument
     * constructor; values come in through newInstance arguments.
     */
    public SettingsFragment() {
        // Required empty public constructor
    }


    /**
     * Both URLs are stored in the arguments under KeyConstant keys, so they survive the fragment
     * being recreated.
     */
    public static SettingsFragment newInstance(String termsAndConditionsUrl, String privacyPolicyUrl) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle bdl = new Bundle();
        bdl.putString(KeyConstant.TERMS_CONDITIONS_URL,termsAndConditionsUrl);
        bdl.putString(KeyConstant.PRIVACY_POLICY_URL,privacyPolicyUrl);
        fragment.setArguments(bdl);
        return fragment;
    }

    /**
     * Only looks up views; each field here must be set before onViewCreated attaches listeners to
     * it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        changeLanguageText = view.findViewById(R.id.txt_change_language);
        aboutLabel = view.findViewById(R.id.txt_about_label);
        supportLabel = view.findViewById(R.id.txt_support_label);
        privacyPolicyText = view.findViewById(R.id.txt_privacy_policy);
        termsConditionsText = view.findViewById(R.id.txt_terms_conditions);
        restorePurchaseText = view.findViewById(R.id.txt_restore_purchase);
        referLabel = view.findViewById(R.id.txt_refer_frnd_label);
        tutorialLabel = view.findViewById(R.id.txt_tutorial_label);
        logoImage = view.findViewById(R.id.iv_logo);
        versionText = view.findViewById(R.id.txt_version);
        contentLayout = view.findViewById(R.id.clLayout);
        appReviewLabel = view.findViewById(R.id.txt_app_review_label);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The calls that follow require the host to be a MainActivity: requireNonNull throws when
        // detached and the cast throws for any other activity.
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) Objects.requireNonNull(getActivity())).setBottomHighLighted(R.id.navigation_settings);
        ((MainActivity) Objects.requireNonNull(getActivity())).handleToolBar(false, true, false);
        ((MainActivity) Objects.requireNonNull(getActivity())).setToolbarTitle( getResources().getString(R.string.settings));
        // Shows "V " followed by the package's versionName; a NameNotFoundException is only logged
        // and leaves the text as laid out.
        try {
            versionText.setText("V "+ getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Each listener checks instanceof MainActivity at click time, which is false for a null
        // activity, so clicks after detaching do nothing.
        changeLanguageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).loadChangeLanguageFragment();
                }
            }
        });

        aboutLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).loadAbout();
                }
            }
        });

        privacyPolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This listener and the terms one also require isAdded before delegating.
                if(getActivity() != null && isAdded()){
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).loadPrivacyPolicy();
                    }
                }
            }
        });

        termsConditionsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null && isAdded()){
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).loadTermsNConditions();
                    }
                }
            }
        });

        restorePurchaseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).restorePurchase();
                }
            }
        });
        // Opens the rating dialog with the fragment's context instead of going through
        // MainActivity.
        appReviewLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RateThisApp.showRateDialog(getContext());
            }
        });
        supportLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).openWhatsApp();
                }
            }
        });
        referLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).referApp();
                }
            }
        });
        tutorialLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click event is logged before delegating, even when no MainActivity is
                // attached.
                EventTracker.addUserClick("Settings-Show Tutorial Video");
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).callTutorial();
                }
            }
        });
    }
}
