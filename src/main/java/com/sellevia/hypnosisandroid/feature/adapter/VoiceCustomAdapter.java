/*
 * RecyclerView adapter that shows each voice's title and image, a lock when the voice cannot be
 * played, a progress bar while its audio downloads, and a check mark on the selected voice. A tap
 * goes to the ItemListener first. For a playable voice, the adapter then keeps at most one voice
 * selected and redraws the list. Playability and download state are read from AppManager on every
 * bind and every click.
 */
package com.sellevia.hypnosisandroid.feature.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;
import com.sellevia.hypnosisandroid.feature.model.Voice;

import java.util.List;

public class VoiceCustomAdapter extends RecyclerView.Adapter<VoiceCustomAdapter.ViewHolder> {

    public interface ItemListener {
        /**
         * Receives the selection state the tap would set, whether the voice may play, and the
         * image view of the tapped row.
         */
        void onItemClick(boolean selected, Voice voice, boolean playable, ImageView imageView);
    }

    /**
     * May be null; onClick then skips the callback but still updates the selection.
     */
    protected ItemListener itemListener;
    private List<Voice> mVoices;
    private Context mContext;

    public VoiceCustomAdapter(Context context, List<Voice> voices, ItemListener itemListener) {
        mVoices = voices;
        mContext = context;
        this.itemListener = itemListener;
    }

    @Override
    public int getItemCount() {
        return mVoices.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setData(mVoices.get(position), position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.voice_list_item, parent, false);
        return new ViewHolder(v);
    }

    /**
     * A free voice always plays; the others need a subscription or a valid free period
     */
    private boolean isPlayable(Voice voice) {
        return "free".equalsIgnoreCase(voice.getSubscriptionType())
                || AppManager.getInstance().getPaymentStatus()
                || AppManager.getInstance().isFreePeriodValid();
    }

    private boolean isDownloading(Voice voice) {
        // Membership uses the list's contains, so it depends on how Voice defines equals.
        return AppManager.getInstance().getDownLoadingList().contains(voice);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public SimpleDraweeView ivVoice;
        public TextView tvTitle;
        public ImageView ivLock;
        public ImageView ivSelected;
        public ProgressBar pbDownload;
        Voice voice;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            ivVoice = itemView.findViewById(R.id.iv_voice);
            tvTitle = itemView.findViewById(R.id.tv_voice_title);
            ivLock = itemView.findViewById(R.id.iv_voice_lock);
            ivSelected = itemView.findViewById(R.id.iv_voice_selected);
            pbDownload = itemView.findViewById(R.id.pb_voice_download);
        }

        @Override
        public void onClick(View v) {
            // a row whose audio is still downloading waits for the download
            if (isDownloading(voice)) {
                return;
            }
            boolean playable = isPlayable(voice);
            // The tap toggles the state, so tapping the already selected voice yields false.
            boolean selected = !voice.isSelected();
            if (null != itemListener) {
                itemListener.onItemClick(selected, voice, playable, ivVoice);
            }
            // Example: with A selected, tapping B clears all voices and then sets B true; tapping
            // B again clears all and sets B false, leaving none selected. A locked voice changes
            // nothing here, although the listener was already told of the tap.
            if (playable) {
                for (Voice item : mVoices) {
                    item.setSelected(false);
                }
                voice.setSelected(selected);
                notifyDataSetChanged();
            }
        }

        public void setData(Voice voice, int position) {
            this.voice = voice;
            // Records the bound position on the Voice itself.
            voice.setSelectedPosition(position);
            tvTitle.setText(voice.getTitle());
            ivVoice.setImageURI(voice.getImage());

            boolean downloading = isDownloading(voice);
            ivLock.setVisibility(isPlayable(voice) ? View.GONE : View.VISIBLE);
            pbDownload.setVisibility(downloading ? View.VISIBLE : View.GONE);
            // The check mark stays hidden while the audio downloads, even if the voice is
            // selected.
            ivSelected.setVisibility(voice.isSelected() && !downloading ? View.VISIBLE : View.GONE);
        }
    }
}
