/*
 * Robolectric test of the guide pager. It has three pages and one dot per page in the ll layout;
 * the dot of the current page is drawn big and the others small, and the enter button leads to
 * LoginActivity.
 */
package com.sys.memoir.activity;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sys.memoir.AppHost;
import com.sys.memoir.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Test
    public void theDotsFollowThePagesAndTheLastPageLeadsToLogin() {
        AppHost host = AppHost.launch();
        GuideActivity guide = host.top(GuideActivity.class);
        ViewPager pager = guide.findViewById(R.id.my_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertDots(guide, 0);
        // The order visits every page, jumps back from 2 to 0 and forward from 0 to 2, so the dots
        // must be redrawn and not only moved forward.
        for (int page : new int[]{1, 2, 0, 2}) {
            pager.setCurrentItem(page);
            // settle lets the pager's page-change handling run before the dots are read.
            host.settle();
            assertDots(guide, page);
        }
        host.open(R.id.guide_enter_btn, LoginActivity.class);
    }

    private static void assertDots(GuideActivity guide, int page) {
        LinearLayout dots = guide.findViewById(R.id.ll);
        for (int i = 0; i < 3; i++) {
            ImageView dot = (ImageView) dots.getChildAt(i);
            // getCreatedFromResId names the drawable resource each dot was set from; on page 1,
            // for example, dot 1 must be big_circle and dots 0 and 2 small_circle.
            assertEquals("dot " + i + " on page " + page, i == page ? R.drawable.big_circle : R.drawable.small_circle,
                    shadowOf(dot.getDrawable()).getCreatedFromResId());
        }
    }
}
