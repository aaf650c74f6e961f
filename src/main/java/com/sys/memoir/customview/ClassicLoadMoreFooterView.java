/*
 * Load-more footer for SwipeToLoadLayout that swaps its tip text, progress bar and success icon as
 * the layout calls its callbacks: onMove while dragging, onLoadMore while loading, onComplete when
 * done, and onPrepare or onReset to hide the success icon.
 */
package com.sys.memoir.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sys.memoir.R;

/**
 * @description：显示在最下面的加载更多
 */
public class ClassicLoadMoreFooterView extends com.aspsine.swipetoloadlayout.SwipeLoadMoreFooterLayout {

    private TextView tipText;
    private ImageView successIcon;
    private ProgressBar progressBar;
    /**
     * Pull distance in pixels, from a dimension resource, at which onMove switches to the release
     * text.
     */
    private int loadMoreHeight;

    public ClassicLoadMoreFooterView(Context context) {
        this(context, null);
    }

    public ClassicLoadMoreFooterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClassicLoadMoreFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadMoreHeight = getResources().getDimensionPixelOffset(R.dimen.load_more_footer_height_classic);
    }

    @Override
    public void onLoadMore() {
        // Loading state shows the tip text and spinner; onComplete later hides the spinner and
        // shows the success icon.
        tipText.setText("加载更多");
        progressBar.setVisibility(VISIBLE);
    }

    @Override
    public void onMove(int y, boolean isComplete, boolean automatic) {
        // When isComplete is true, the texts and icons are left as they are.
        if (!isComplete) {
            successIcon.setVisibility(GONE);
            progressBar.setVisibility(GONE);
            // Only a negative y can reach the threshold. With loadMoreHeight 100, y = -120 shows
            // the release text and y = -80 the pull text.
            if (-y >= loadMoreHeight) {
                tipText.setText("松开立即加载更多");
            } else {
                tipText.setText("上拉加载更多");
            }
        }
    }

    @Override
    public void onPrepare() {
        successIcon.setVisibility(GONE);
    }

    @Override
    public void onRelease() {

    }

    @Override
    public void onComplete() {
        progressBar.setVisibility(GONE);
        successIcon.setVisibility(VISIBLE);
    }

    @Override
    public void onReset() {
        successIcon.setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        // Child views are looked up only after inflation from XML finishes, so every callback
        // assumes the layout holds these three ids and was inflated before use.
        super.onFinishInflate();
        tipText = (TextView) findViewById(R.id.tvLoadMore);
        successIcon = (ImageView) findViewById(R.id.ivSuccess);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
    }
}
