/*
 * Shows the three guide pages again in a ViewPager, under a toolbar whose up arrow goes back. This
 * host is not GuideActivity, so the last page's button only closes this screen.
 */
package com.sys.memoir.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.sys.memoir.R;
import com.sys.memoir.adapter.FragmentPagerListAdapter;
import com.sys.memoir.camera.GuideOneFragment;
import com.sys.memoir.camera.GuideThreeFragment;
import com.sys.memoir.camera.GuideTwoFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 使用指南：再次显示引导页的三页。
 */
public class UserGuidanceActivity extends BaseActivity {

    /**
     * The list order is the page order; it is filled once in onCreate and handed to the adapter.
     */
    private List<Fragment> pages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guidance);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setTitle("");
        ((TextView) toolbar.findViewById(R.id.my_toolbar_title)).setText("使用指南");
        toolbar.setNavigationIcon(R.drawable.navigation_icon);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        pages.add(new GuideOneFragment());
        pages.add(new GuideTwoFragment());
        pages.add(new GuideThreeFragment());

        ViewPager viewPager = (ViewPager) findViewById(R.id.guidance_viewpager);
        viewPager.setAdapter(new FragmentPagerListAdapter(getSupportFragmentManager(), pages));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        // Every item counts as handled, including ones that reach the default branch.
        return true;
    }
}
