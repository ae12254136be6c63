/*
 * Shows the selected language's categories in a two-column grid. It keeps only active categories
 * that have at least one active primary voice or background music track. onCreateView inflates the
 * layout and sets up the grid, and onViewCreated then reads the cached settings, filters the
 * categories, switches between the list and the empty-state text, and attaches the adapter with
 * this fragment as its click listener. If no settings are cached, onViewCreated does nothing and
 * the grid never gets an adapter. A tap logs an event and asks a hosting MainActivity to open that
 * category's voice list.
 */
package com.sellevia.hypnosisandroid.feature.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.AppClass;
import com.sellevia.hypnosisandroid.feature.MainActivity;
import com.sellevia.hypnosisandroid.feature.adapter.HomeCategoryAdapter;
import com.sellevia.hypnosisandroid.feature.analytics.EventTracker;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;
import com.sellevia.hypnosisandroid.feature.model.Category;
import com.sellevia.hypnosisandroid.feature.model.Language;
import com.sellevia.hypnosisandroid.feature.model.SettingsResponse;
import com.sellevia.hypnosisandroid.feature.model.Voice;
import com.sellevia.hypnosisandroid.feature.model.VoiceLibrary;
import com.sellevia.hypnosisandroid.feature.utils.KeyConstant;

import java.util.ArrayList;
import java.util.Objects;

public class CategoryFragment extends Fragment implements HomeCategoryAdapter.ItemListener {

    public SettingsResponse appSettings;
    private RecyclerView recyclerViewMain;
    private ArrayList<Category> categoryArrayList;
    private VoiceLibrary voiceLibrary;
    TextView emptyCategoriesText;
    TextView selectCategoryText;
    /**
     * Needs categoryArrayList and voiceLibrary to be set first. The first pass keeps status 1
     * categories, and the second keeps those referenced by an active voice of either kind, in
     * category order. Example: with categories A (1), B (0) and C (1), two active voices on A and
     * only an inactive track on C, the result is [A]. It returns an empty list, not null, when
     * nothing matches.
     */
    private ArrayList<Category> filterCategoryData() {
        ArrayList<Category> updated = new ArrayList<>();
        // Filter Categories With Active_status
        for (Category category : categoryArrayList) {
            if (category.getStatus() == 1) {
                updated.add(category);
            }
        }

        // Filter Categories With Active_status With Attached Voices
        ArrayList<Category> tempCategoryArrayList = new ArrayList<>();
        for (Category updatedCategory : updated) {
            for (Voice voice : voiceLibrary.getPrimaryVoice()) {
                if (voice.getStatus() == 1) {
                    // The contains check stops a category being added once per matching voice, and
                    // it also skips the background loop's add once a primary voice has matched.
                    if (voice.getCategoryId().equals(updatedCategory.getId()) && !tempCategoryArrayList.contains(updatedCategory)) {
                        tempCategoryArrayList.add(updatedCategory);
                    }
                }
            }
            for (Voice backGroundMusic : voiceLibrary.getBackgroundMusic()) {
                if (backGroundMusic.getStatus() == 1) {
                    if (backGroundMusic.getCategoryId().equals(updatedCategory.getId()) && !tempCategoryArrayList.contains(updatedCategory)) {
                        tempCategoryArrayList.add(updatedCategory);
                    }
                }
            }
        }
        return tempCategoryArrayList;
    }

    public static CategoryFragment newInstance() {
        return new CategoryFragment();

    }

    /**
     * Only changes the view when Arabic is selected. getDimension returns pixels, hence
     * COMPLEX_UNIT_PX. The cast needs the view's parent to be a RelativeLayout, or it throws
     * ClassCastException. Margin and padding values are raw pixels.
     */
    private void setFontSizeAccordingToLanguage(TextView textView){
        if (AppClass.getContext().getSelectedLanguage().equals(KeyConstant.LANGUAGE_AR)) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.large_text));
            RelativeLayout.LayoutParams layoutParams= (RelativeLayout.LayoutParams) textView.getLayoutParams();
            layoutParams.setMargins(0,3,0,0);
            textView.setPadding(0,3,0,2);
            textView.setLayoutParams(layoutParams);

        }
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category, null);
        recyclerViewMain = view.findViewById(R.id.rv_shimmer);
        emptyCategoriesText = view.findViewById(R.id.tv_no_categories);
        selectCategoryText = view.findViewById(R.id.tvSelectCategory);
        // Two columns, scrolling vertically, not reversed.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL ,false);
        recyclerViewMain.setLayoutManager(gridLayoutManager);
        return view;
    }

    @Override
    public void onItemClick(Category category) {
        // A null category is ignored entirely. The event is logged before navigation, even when
        // the host is not a MainActivity.
        if (category != null) {
            EventTracker.categorySelection(category);

            if (getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).loadVoiceListingFragment(category);
            }
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // When the cache is null, no fields are set and the view keeps whatever the layout shows
        // by default.
        appSettings = AppManager.getInstance().getSettingsResponseCache();
        if (appSettings != null) {
            ((MainActivity) Objects.requireNonNull(getActivity())).handleToolBar(true, false, false);
            ((MainActivity) Objects.requireNonNull(getActivity())).setBottomHighLighted(R.id.navigation_category);
            // The language entries are read by position: index 0 for English and index 1 for
            // Arabic.
            if (AppClass.getContext().getSelectedLanguage().equals(KeyConstant.LANGUAGE_EN)) {
                categoryArrayList = appSettings.getLanguages().get(0).getSettings().getCategories();
                voiceLibrary = appSettings.getLanguages().get(0).getSettings().getVoiceLibrary();
            } else if (AppClass.getContext().getSelectedLanguage().equals(KeyConstant.LANGUAGE_AR)) {
                categoryArrayList = appSettings.getLanguages().get(1).getSettings().getCategories();
                voiceLibrary = appSettings.getLanguages().get(1).getSettings().getVoiceLibrary();
            }
            // Replaces the raw list with the filtered one, so the adapter only ever sees
            // displayable categories.
            categoryArrayList = filterCategoryData();
            if (categoryArrayList == null || categoryArrayList.size() == 0) {
                recyclerViewMain.setVisibility(View.GONE);
                emptyCategoriesText.setVisibility(View.VISIBLE);
            }
            else {
                recyclerViewMain.setVisibility(View.VISIBLE);
                emptyCategoriesText.setVisibility(View.GONE);
            }

            // The adapter is attached even when the list is empty, with this fragment receiving
            // item clicks.
            HomeCategoryAdapter homeCategoryAdapter = new HomeCategoryAdapter(getActivity(), categoryArrayList, CategoryFragment.this);
            recyclerViewMain.setAdapter(homeCategoryAdapter);
        }
    }
}
