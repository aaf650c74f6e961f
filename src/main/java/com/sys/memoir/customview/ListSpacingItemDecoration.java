/*
 * Adds spacing around the items of a vertical RecyclerView list. Position 0 gets special
 * treatment, and so does position 1 in some modes. getItemOffsets is called for each child, and it
 * picks the offsets from the two constructor flags and the item's adapter position.
 */
package com.sys.memoir.customview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ListSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;
    private boolean includeTop;
    private boolean reverseLayout;


    public ListSpacingItemDecoration(int spacing, boolean includeTop, boolean reverseLayout) {
        this.spacing = spacing;
        this.includeTop = includeTop;
        this.reverseLayout = reverseLayout;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        final int position = parent.getChildAdapterPosition(view);

        if (reverseLayout) {
            // In reverse layout, only the top offset is set, and only when includeTop is on.
            // Positions 0 and 1 get none, so spacing starts at position 2.
            if (includeTop && position != 0 && position != 1)
                outRect.top = spacing;
        } else {
            // With includeTop, position 0 gets no offsets at all, position 1 also gets top
            // spacing, and every later item gets spacing on its left, right and bottom.
            if (includeTop) {
                if (position == 1)
                    outRect.top = spacing;
                if (position != 0) {
                    outRect.left = spacing;
                    outRect.right = spacing;
                    outRect.bottom = spacing;
                }
            } else {
                // Without includeTop, the first item gets top spacing and every item gets spacing
                // on its sides and bottom, so the gaps between items are equal.
                if (position == 0)
                    outRect.top = spacing;

                outRect.left = spacing;
                outRect.right = spacing;
                outRect.bottom = spacing;
            }
        }
    }
}
