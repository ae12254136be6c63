/*
 * Shows a list of Category items as cells, each with an image loaded from the category's URI and a
 * title, and reports a tapped cell's category to a listener. RecyclerView inflates sample_item in
 * onCreateViewHolder, then onBindViewHolder hands the category at that position to the holder's
 * setData. The holder keeps that category so its own click handler can pass it back. The adapter
 * stores the caller's list itself, so changes to that list appear only after a notify call.
 */
package com.sellevia.hypnosisandroid.feature.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.model.Category;
import com.sellevia.hypnosisandroid.feature.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class HomeCategoryAdapter extends RecyclerView.Adapter<HomeCategoryAdapter.ViewHolder> {

    /**
     * Receives the category bound to the cell that was tapped.
     */
    public interface ItemListener {
        void onItemClick(Category item);
    }
    protected ItemListener itemListener;
    /**
     * The empty list here is replaced by the constructor argument, so a null list passed in makes
     * getItemCount throw.
     */
    private List<Category> mCategory = new ArrayList<Category>();
    private Context mContext;

    public HomeCategoryAdapter(Context context, ArrayList<Category> categories, ItemListener itemListener) {
        mCategory = categories;
        mContext = context;
        this.itemListener = itemListener;
    }

    @Override
    public int getItemCount() {
        return mCategory.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setData(mCategory.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.sample_item, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Width is MATCH_PARENT, so the computed item width only drives the height. If the screen is
     * 1080px wide and dpTopx(10), dpTopx(32) and dpTopx(6) return 30, 96 and 18, then itemWidth is
     * 540 - 30 = 510 and height is 510 / 1.77 + 96 ≈ 384.1, cast to 384. An 18px margin goes on
     * every side.
     */
    public void setWidthAndHeightFor2Column(Activity activity, View draweeView){
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int itemWidth = (widthPixels / 2 - CommonUtil.dpTopx(10));
        double aspectRatio = 1.77;
        double itemHeight = itemWidth / aspectRatio + CommonUtil.dpTopx(32);
        int margin = CommonUtil.dpTopx(6);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,(int)itemHeight);
        layoutParams.setMargins(margin, margin, margin, margin);
        draweeView.setLayoutParams(layoutParams); //Can be layoutParams of any layout
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public SimpleDraweeView draweeView;
        public TextView tvCategoryName;
        public RelativeLayout relativeLayout;
        Category category;
        private ViewGroup.LayoutParams draweeViewLayoutParams;


        /**
         * The holder itself listens for clicks on the whole item view, so a tap anywhere in the
         * cell reaches onClick.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            tvCategoryName = itemView.findViewById(R.id.tv_category_name);
            draweeView = (SimpleDraweeView) itemView
                    .findViewById(R.id.iv_category);
        }

        private void setLayoutWithTitle(Category category) {
            // Only a value of 0 shows the title; any other value uses GONE, so the text takes no
            // space.
            int visibility = (category.getIsHideTitle() == 0) ? View.VISIBLE : View.GONE;
            tvCategoryName.setVisibility(visibility);
        }

        @Override
        public void onClick(View v) {
            // The listener may be null, and then taps are ignored.
            if (null != itemListener) {
                itemListener.onItemClick(category);
            }
        }

        public void setData(Category category) {
            // Holders are reused across positions, so the bound category is stored here, letting
            // onClick report the item now shown.
            this.category = category;
            tvCategoryName.setText(category.getTitle());
            draweeView.setImageURI(category.getImage());

            setLayoutWithTitle(category);

        }
    }
}
