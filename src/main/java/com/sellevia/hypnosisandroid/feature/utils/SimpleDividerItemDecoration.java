/*
 * Paints the divider in the platform's darker gray, spanning the RecyclerView's width inside its
 * left and right padding.
 */
package com.sellevia.hypnosisandroid.feature.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a 1px line under every row but the last.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Paint mPaint;

    public SimpleDividerItemDecoration(Context context) {
        mPaint = new Paint();
        mPaint.setColor(ContextCompat.getColor(context, android.R.color.darker_gray));
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        // Subtracting the right padding keeps the line inside the content area; a width of 1080
        // with 16 px padding on each side draws from x 16 to x 1064.
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        // Stopping at childCount - 1 skips the last visible child, so with 0 or 1 children nothing
        // is drawn.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line sits just below the child's bottom margin; onDraw paints before the
            // children, so an item covering that pixel hides it.
            int top = child.getBottom() + params.bottomMargin;
            c.drawRect(left, top, right, top + 1, mPaint);
        }
    }
}
