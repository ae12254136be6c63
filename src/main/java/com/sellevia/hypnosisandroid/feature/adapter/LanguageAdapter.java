/*
 * Lists languages by name, marking the selected one with a tick, and reports taps on unselected
 * rows with the row's position. onBindViewHolder fills the holder through setData and attaches the
 * click handler. Selection state lives in each Language object, so the caller must update those
 * flags and notify the adapter for the tick to move.
 */
package com.sellevia.hypnosisandroid.feature.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.model.Language;

import java.util.List;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ViewHolder> {

    public interface ItemListener {
        void onItemClick(Language item, int position);
    }

    protected ItemListener itemListener;
    Context context;
    List<Language> languages;

    public LanguageAdapter(Context context, List<Language> languages, ItemListener itemListener) {
        this.languages = languages;
        this.context = context;
        this.itemListener = itemListener;
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setData(languages.get(position));
        // Each bind sets a new listener, replacing the one left from this holder's previous
        // position. The item is read from the list when the tap happens, and the callback fires
        // only if that language is not selected and a listener exists, so tapping the current
        // choice does nothing.
        holder.parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != itemListener) {
                    if (!languages.get(position).isSelected()) {
                        itemListener.onItemClick(languages.get(position), position);
                    }
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.language_item, parent, false);
        return new ViewHolder(v);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView txtLanguage;
        public ImageView imgTick;
        public ConstraintLayout parentView;

        Language language;

        public ViewHolder(View itemView) {
            super(itemView);
            txtLanguage = itemView.findViewById(R.id.txt_language);
            imgTick = itemView.findViewById(R.id.img_tick);
            parentView = itemView.findViewById(R.id.cnl_language);
        }


        public void setData(Language language) {
            this.language = language;
            txtLanguage.setText(language.getLanguageName());
            // INVISIBLE keeps the tick's space in the layout on unselected rows, unlike GONE.
            imgTick.setVisibility(language.isSelected() ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
