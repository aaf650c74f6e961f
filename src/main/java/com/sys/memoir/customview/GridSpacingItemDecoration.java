package com.sys.memoir.customview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evnorix.mediacontroller.audioplayer.AudioPlayer;

/**
 * RecyclerView's item decoration.
 * This deo set spacing for each item in the recycler view grid.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private int spacing;
    private boolean includeEdge;
    private boolean headerHandled = false;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position
        // an AudioPlayer header spans a whole row: it and every later item shift by spanCount - 1
        if (view instanceof AudioPlayer) {
            headerHandled = true;
        }
        if (headerHandled) {
            position = spanCount - 1 + position;
        }

        // Position modulo span, e.g. position 5 with spanCount 3 is column 2.
        int column = position % spanCount; // item column

        if (includeEdge) {
            // Each cell gets the same total horizontal inset, and the outer edges get the full
            // spacing. E.g. spanCount 3 and spacing 30 give left/right of 30/10, 20/20 and 10/30
            // (integer division).
            outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
            outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

            if (position < spanCount) { // top edge
                outRect.top = spacing;
            }
            outRect.bottom = spacing; // item bottom
        } else {
            // Outer edges get no inset and the gap between neighbours sums to spacing. E.g.
            // spanCount 3 and spacing 30 give 0/20, 10/10 and 20/0.
            outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
            outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
            if (position >= spanCount) {
                outRect.top = spacing; // item top
            }
        }
    }
}
