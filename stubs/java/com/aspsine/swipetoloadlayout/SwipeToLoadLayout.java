/*
 * Stand-in for com.aspsine.swipetoloadlayout.SwipeToLoadLayout (Aspsine's SwipeToLoadLayout 1.0.x, which no
 * registry serves): pull down to refresh, pull up (or scroll to the end) to load more.
 * Its children are found by id: swipe_target (the list) and swipe_load_more_footer (a SwipeLoadMoreFooterLayout,
 * optional). The target is moved into a support SwipeRefreshLayout, which does the refresh and shows its
 * spinner; the footer is laid out below the target and slides in over the list's end while loading more.
 */
package com.aspsine.swipetoloadlayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.sys.memoir.R;

public class SwipeToLoadLayout extends ViewGroup {

    private static final float DRAG_RATIO = 0.5f;
    private static final int SCROLL_DURATION = 200;
    private static final int COMPLETE_DELAY = 300;

    private final int touchSlop;
    private SwipeRefreshLayout refreshLayout;
    private View target;
    private SwipeLoadMoreFooterLayout footer;
    private OnRefreshListener onRefreshListener;
    private OnLoadMoreListener onLoadMoreListener;
    private boolean loadingMore;
    private boolean pulling;
    private float downY;
    private ValueAnimator animator;

    public SwipeToLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the target and the footer are looked up. The library's SwipeToLoadLayout also finds
        // a refresh header by the id swipe_refresh_header. Here such a child is neither used nor
        // laid out, and the SwipeRefreshLayout's spinner shows the refresh instead.
        footer = (SwipeLoadMoreFooterLayout) findViewById(R.id.swipe_load_more_footer);
        target = findViewById(R.id.swipe_target);
        int index = indexOfChild(target);
        removeViewAt(index);
        refreshLayout = new SwipeRefreshLayout(getContext());
        refreshLayout.addView(target, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(refreshLayout, index);
        if (target instanceof RecyclerView) {
            ((RecyclerView) target).addOnScrollListener(new RecyclerView.OnScrollListener() {
                private boolean towardsEnd;

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    towardsEnd = dy > 0;
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && towardsEnd && canLoadMore()) {
                        setLoadingMore(true);
                    }
                }
            });
        }
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    public boolean isRefreshing() {
        return refreshLayout.isRefreshing();
    }

    public void setRefreshing(boolean refreshing) {
        refreshLayout.setRefreshing(refreshing);
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    public void setLoadingMore(boolean loading) {
        if (loading == loadingMore || footer == null) {
            return;
        }
        if (loading) {
            footer.onPrepare();
            loadMore();
        } else {
            loadingMore = false;
            refreshLayout.setEnabled(true);
            footer.onComplete();
            hideFooter(true, COMPLETE_DELAY);
        }
    }

    private boolean canLoadMore() {
        return footer != null && onLoadMoreListener != null && !loadingMore && !refreshLayout.isRefreshing()
                && !target.canScrollVertically(1);
    }

    private void loadMore() {
        loadingMore = true;
        refreshLayout.setEnabled(false);
        animateTo(footer.getHeight(), false, 0, null);
        footer.onLoadMore();
        onLoadMoreListener.onLoadMore();
    }

    private void hideFooter(boolean isComplete, int delay) {
        animateTo(0, isComplete, delay, new Runnable() {
            @Override
            public void run() {
                footer.onReset();
            }
        });
    }

    private void animateTo(int y, final boolean isComplete, int delay, final Runnable endAction) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt((int) -footer.getTranslationY(), y);
        animator.setDuration(SCROLL_DURATION);
        animator.setStartDelay(delay);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveTo((Integer) animation.getAnimatedValue(), isComplete, true);
            }
        });
        if (endAction != null) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    endAction.run();
                }
            });
        }
        animator.start();
    }

    /** Shows y pixels of the footer below the list's end, pushing the list up by as much. */
    private void moveTo(int y, boolean isComplete, boolean automatic) {
        refreshLayout.setTranslationY(-y);
        footer.setTranslationY(-y);
        footer.onMove(-y, isComplete, automatic);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean refreshing = refreshLayout.isRefreshing();
        boolean handled = super.dispatchTouchEvent(ev);
        // The user let go far enough down: SwipeRefreshLayout has started refreshing. The listener is told
        // here rather than at the end of its spinner's animation.
        if (!refreshing && refreshLayout.isRefreshing() && onRefreshListener != null) {
            onRefreshListener.onRefresh();
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!pulling && downY - ev.getY() > touchSlop && canLoadMore()) {
                    if (animator != null) {
                        animator.cancel();
                    }
                    pulling = true;
                    footer.onPrepare();
                }
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pulling) {
            return super.onTouchEvent(ev);
        }
        int y = Math.max(0, (int) ((downY - ev.getY()) * DRAG_RATIO));
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveTo(y, false, false);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                footer.onRelease();
                if (y >= footer.getHeight() && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    loadMore();
                } else {
                    hideFooter(false, 0);
                }
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        refreshLayout.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        if (footer != null) {
            measureChild(footer, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        refreshLayout.layout(0, 0, r - l, b - t);
        if (footer != null) {
            footer.layout(0, b - t, footer.getMeasuredWidth(), b - t + footer.getMeasuredHeight());
        }
    }
}
