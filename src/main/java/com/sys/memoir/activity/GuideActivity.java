/*
 * Shows a three-page introduction in a ViewPager with a row of dot indicators. initPages builds
 * the fragment list and binds one dot to each page from the children of the ll layout, marking the
 * first dot large. onCreate must call it before setting the adapter, because the adapter receives
 * that list. Each page change goes through onPageSelected to showPage, which moves the large dot
 * from the page stored in currentPage to the new one.
 */
package com.sys.memoir.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sys.memoir.R;
import com.sys.memoir.adapter.FragmentPagerListAdapter;
import com.sys.memoir.camera.GuideOneFragment;
import com.sys.memoir.camera.GuideThreeFragment;
import com.sys.memoir.camera.GuideTwoFragment;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private List<Fragment> pages = new ArrayList<>();
    private ImageView[] tips;               //tips 小圆点
    private int currentPage;        //当前页码

    /**
     * 添加页面及加载小圆点
     */
    private void initPages() {
        GuideOneFragment oneFragment = new GuideOneFragment();
        GuideTwoFragment twoFragment = new GuideTwoFragment();
        GuideThreeFragment threeFragment = new GuideThreeFragment();

        pages.add(oneFragment);
        pages.add(twoFragment);
        pages.add(threeFragment);

        LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
        tips = new ImageView[pages.size()];    //以fragment 定义小圆点的数量
        for (int i = 0; i < pages.size(); i++) {
            // The layout must hold at least as many ImageView children as there are pages, and dot
            // i belongs to page i.
            tips[i] = (ImageView) ll.getChildAt(i);
            tips[i].setImageResource(R.drawable.small_circle);    //设置ImageView的图片
        }
        currentPage = 0;
        tips[currentPage].setImageResource(R.drawable.big_circle);   //单独改变当前选识别页的圆点
    }
    
    /**
     * @Description 当前页面，滑动到第几页,控制小圆点的顺序
     * @param page 当前页
     */
    public void showPage(int page) {
        // For example, moving from page 0 to page 2 enlarges tips[2], shrinks tips[0] and stores
        // 2.
        tips[page].setImageResource(R.drawable.big_circle);
        tips[currentPage].setImageResource(R.drawable.small_circle);
        //currentPage是一个成员变量，记录之前一个页面的位置
        currentPage = page;
    }
    
    /**
     * @Description page滑动后处理小圆点
     * 切换当前显示的页面
     *
     * @param position 哪个页面被选中
     */
    @Override
    public void onPageSelected(int position) {
        showPage(position);         //显示小圆点
    }
    
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }
    
    @Override
    public void onPageScrollStateChanged(int state) {

    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide);

        // 当系统版本为Android 5.0或以上的时候，让布局延伸到状态栏下并且改变状态栏颜色为透明，否则隐藏状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        initPages();         //在滑动的三个页面中添加页面和小圆点

        ViewPager viewPager = (ViewPager) findViewById(R.id.my_viewpager);
        //实例化FragmentPagerListAdapter的适配器
        viewPager.setAdapter(new FragmentPagerListAdapter(getSupportFragmentManager(), pages));
        viewPager.addOnPageChangeListener(GuideActivity.this);
    }


}
