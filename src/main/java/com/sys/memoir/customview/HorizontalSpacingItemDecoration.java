package com.sys.memoir.customview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * RecyclerView's item decoration.
 * This deo set horizontal margin (i.e., parent to its left and right)
 * for each item of recycler view.
 */
public class HorizontalSpacingItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Applied to both left and right of every item. The field is read on each call, so a change
     * takes effect on the next layout pass.
     */
    public int margin;

    public HorizontalSpacingItemDecoration(int margin) {
        this.margin = margin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.left = margin;
        outRect.right = margin;
    }
}
