/*
 * Stand-in for com.aspsine.swipetoloadlayout.SwipeLoadMoreFooterLayout (Aspsine's SwipeToLoadLayout 1.0.x, which
 * no registry serves): the base of a load-more footer (the child with id swipe_load_more_footer). SwipeToLoadLayout
 * calls these in the order of a load: onPrepare, onMove (while it shows), onRelease (after a pull), onLoadMore,
 * onComplete, onReset.
 */
package com.aspsine.swipetoloadlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class SwipeLoadMoreFooterLayout extends FrameLayout {

    public SwipeLoadMoreFooterLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The listener has been asked for the next page. */
    public abstract void onLoadMore();

    /** The footer starts to show. */
    public abstract void onPrepare();

    /**
     * @param y          the footer's offset, negative upwards (minus the pixels of it that show)
     * @param isComplete true while it hides after the load completed
     * @param automatic  true when the layout moves it, false when the user's finger does
     */
    public abstract void onMove(int y, boolean isComplete, boolean automatic);

    /** The user let go of a pull. */
    public abstract void onRelease();

    /** The load has finished. */
    public abstract void onComplete();

    /** The footer is hidden again. */
    public abstract void onReset();
}
