/*
 * Lists saved mixes, each stored with its primary and background voices as JSON strings. setData
 * parses both voices with Gson, shows their images and a "category - voice" caption, and wires two
 * clicks that both go through the single ItemListener. The caption comes from getCategoryData,
 * which looks up titles in the cached settings response for the selected language. If that lookup
 * is incomplete, the caption falls back to names carried in the parsed primary voice.
 */
package com.sellevia.hypnosisandroid.feature.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.AppClass;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;
import com.sellevia.hypnosisandroid.feature.model.Category;
import com.sellevia.hypnosisandroid.feature.model.Language;
import com.sellevia.hypnosisandroid.feature.model.MyMixData;
import com.sellevia.hypnosisandroid.feature.model.SettingsResponse;
import com.sellevia.hypnosisandroid.feature.model.Voice;
import com.sellevia.hypnosisandroid.feature.model.VoiceLibrary;
import com.sellevia.hypnosisandroid.feature.utils.CommonUtil;
import com.sellevia.hypnosisandroid.feature.utils.KeyConstant;

import java.util.ArrayList;
import java.util.List;

public class MyMixAdapter extends RecyclerView.Adapter<MyMixAdapter.ViewHolder> {

    public interface ItemListener {
        /**
         * shouldDelete is true with the mix id for the delete button and false with an empty id
         * for a row tap. Both pass the parsed voices.
         */
        void onItemClick(boolean shouldDelete, String id, Voice primaryVoice, Voice backgroundVoice);
    }

    protected ItemListener itemListener;
    Context context;
    List<MyMixData> myMixes;

    public MyMixAdapter(Context context, List<MyMixData> myMixes, ItemListener itemListener) {
        this.myMixes = myMixes;
        this.context = context;
        this.itemListener = itemListener;
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty list on screen instead of an exception.
        if (myMixes == null) {
            return 0;
        }
        return myMixes.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setData(myMixes.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.my_mixes_item, parent, false);
        return new ViewHolder(v);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView txtTitle;
        public TextView tvCategory;
        public SimpleDraweeView imgPrimaryVoice;
        public SimpleDraweeView imgBackgroundVoice;
        public ConstraintLayout parentView;
        public ImageButton ibDelete;

        MyMixData myMixData;

        public ViewHolder(View itemView) {
            super(itemView);
            txtTitle = itemView.findViewById(R.id.txt_title);
            tvCategory = itemView.findViewById(R.id.txt_category);
            imgBackgroundVoice = itemView.findViewById(R.id.img_background_voice);
            imgPrimaryVoice = itemView.findViewById(R.id.img_primary_voice);
            parentView = itemView.findViewById(R.id.cl_my_mix);
            ibDelete = itemView.findViewById(R.id.ib_delete);
        }

        public void setData(MyMixData myMixData) {
            this.myMixData = myMixData;

            txtTitle.setText(myMixData.getTitle());
            // Each bind parses both JSON strings again, so the listeners below get new Voice
            // objects every time.
            Voice primaryVoice = new Gson().fromJson(myMixData.getPrimaryVoice(), Voice.class);
            Voice backgroundVoice = new Gson().fromJson(myMixData.getBackgroundVoice(), Voice.class);

            imgPrimaryVoice.setImageURI(primaryVoice.getImage());
            CommonUtil.setImage(context, imgBackgroundVoice, backgroundVoice.getImage());
            // When the background image equals the default silent-background constant, only the
            // placeholder drawable is set on the view's hierarchy. Any other URL is set directly
            // on the view after the CommonUtil.setImage call above.
            if (backgroundVoice.getImage().equals(KeyConstant.DEFAULT_SILENT_BG_VOICE_IMAGE_URL)) {
                imgBackgroundVoice.getHierarchy().setPlaceholderImage(R.drawable.placeholder);
            } else {
                imgBackgroundVoice.setImageURI(backgroundVoice.getImage());
            }

            String[] categoryData = getCategoryData(primaryVoice);
            // A slot that no id matched stays null, and TextUtils.isEmpty treats null as empty.
            // For example, if the category is found but the voice id is missing from the library,
            // the array holds a title and a null. The caption then falls back to the voice's own
            // category name and title.
            if (categoryData == null || categoryData.length != 2 ||  TextUtils.isEmpty(categoryData[0]) || TextUtils.isEmpty(categoryData[1])) {
                tvCategory.setText(String.format("%s - %s", primaryVoice.getCategoryName(), primaryVoice.getTitle()));
            } else {
                tvCategory.setText(String.format("%s - %s", categoryData[0], categoryData[1]));
            }

            // Both listeners capture this bind's parsed voices and mix, and a later bind of the
            // holder replaces them.
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row tap sends no id, so the listener must use the voices to open the mix.
                    itemListener.onItemClick(false, "", primaryVoice, backgroundVoice);
                }
            });
            ibDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemListener.onItemClick(true, myMixData.getId(), primaryVoice, backgroundVoice);
                }
            });
        }
    }

    /**
     * Returns a two-slot array holding the category title and the voice title, found by matching
     * ids in the cached settings. A slot stays null when no id matches. English reads the cache's
     * languages entry 0, and any other selected language reads entry 1. So entry 0 must be
     * English, and at least two entries must exist when another language is selected.
     */
    private String[] getCategoryData(Voice voice) {
        String[] categoryData = new String[2];
        List<Category> categories = new ArrayList<>();
        VoiceLibrary voiceLibrary;
        if (AppClass.getContext().getSelectedLanguage().equals(KeyConstant.LANGUAGE_EN)) {
            SettingsResponse settingsResponseCache = AppManager.getInstance().getSettingsResponseCache();
            categories = settingsResponseCache.getLanguages().get(0).getSettings().getCategories();
            voiceLibrary = settingsResponseCache.getLanguages().get(0).getSettings().getVoiceLibrary();
        } else {
            SettingsResponse settingsResponseCache = AppManager.getInstance().getSettingsResponseCache();
            categories = settingsResponseCache.getLanguages().get(1).getSettings().getCategories();
            voiceLibrary = settingsResponseCache.getLanguages().get(1).getSettings().getVoiceLibrary();
        }

        // Get category by id
        for (int j = 0; j < categories.size(); j++) {
            if (categories.get(j).getId().equals(voice.getCategoryId())) {
                categoryData[0] = categories.get(j).getTitle();
                break;
            }
        }

        // Only the library's primary voices are searched, matched by the parsed voice's id.
        List<Voice> primaryVoice = voiceLibrary.getPrimaryVoice();
        // Get voice by id
        for (int j = 0; j < primaryVoice.size(); j++) {
            if (primaryVoice.get(j).getId().equals(voice.getId())) {
                categoryData[1] = primaryVoice.get(j).getTitle();
                break;
            }
        }
        return categoryData;
    }
}
