/*
 * Home screen that hosts the memoir list. launch starts it with an authorization string in the
 * intent. onCreate gives that string to a new MemoirsFragment unless a fragment is already in the
 * content frame, then creates a MemoirsPresenter with the remote data source proxy and that
 * fragment. On first run, tracked by a flag in shared preferences, it shows a beginner guide
 * dialog. Two back presses within 800 ms exit the app, and the toolbar menu opens the settings
 * screen.
 */
package com.sys.memoir.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.sys.memoir.R;
import com.sys.memoir.activity.BaseActivity;
import com.sys.memoir.activity.SettingActivity;
import com.sys.memoir.camera.BeginnerGuideDialog;
import com.sys.memoir.data.net.MemoirSourceProxy;
import com.sys.memoir.data.net.client.RemoteMemoirSource;
import com.sys.memoir.util.AppExitHelper;
import com.sys.memoir.util.FragmentUtils;

public class MainActivity extends BaseActivity
{
    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * always shows the toast.
     */
    private long lastBackPressTime;

    /**
     * 初学者指南
     */
    private void showBeginnerGuide()
    {
        BeginnerGuideDialog beginnerGuideDialog = new BeginnerGuideDialog();
        // Not cancelable, so back presses and outside taps do not dismiss the guide.
        beginnerGuideDialog.setCancelable(false);
        beginnerGuideDialog.show(getSupportFragmentManager(), "BeginnerGuideDialog");
    }

    public static void launch(Context context, String authorization)
    {
        Intent intent = new Intent(context, MainActivity.class);
        // onCreate reads this back under the same "authorization" key.
        intent.putExtra("authorization", authorization);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setTitle("");
        TextView toolbarTitleTv = (TextView) toolbar.findViewById(R.id.my_toolbar_title);
        String appName = getResources().getString(R.string.app_name);
        toolbarTitleTv.setText(appName);
        setSupportActionBar(toolbar);
        String authorization = getIntent().getStringExtra("authorization");
        // After a configuration change the fragment manager restores the fragment, so it is looked
        // up first to avoid adding a second copy.
        MemoirsFragment memoirsFragment = (MemoirsFragment) getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        if (memoirsFragment == null)
        {
            memoirsFragment = MemoirsFragment.newInstance(authorization);
            FragmentUtils.addFragment(getSupportFragmentManager(), memoirsFragment, R.id.contentFrame);
        }
        // Runs on every onCreate, so a restored fragment also gets a newly created presenter.
        MemoirSourceProxy memoirSourceProxy = MemoirSourceProxy.getInstance(RemoteMemoirSource.getInstance());
        new MemoirsPresenter(memoirSourceProxy, memoirsFragment);
        SharedPreferences sharedPreferences = getSharedPreferences("sysMemoirs",
                MODE_PRIVATE);
        // Defaults to true when the key is absent, which is the case on the first launch.
        boolean isNew = sharedPreferences.getBoolean("wasNew", true);
        if (isNew)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Written before the dialog is shown, so the guide appears only once even if the user
            // leaves before closing it.
            editor.putBoolean("wasNew", false);
            editor.apply();
            showBeginnerGuide();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.setting_action_menu, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // 800毫秒内连按两次返回键退出应用
            long currentTimeMillis = System.currentTimeMillis();
            // For example, presses at t=0 and t=500 exit, and exactly 800 apart also exits.
            // Presses at t=0 and t=900 show the toast again and restart the window from 900.
            if (currentTimeMillis - lastBackPressTime > 800)
            {
                Toast.makeText(MainActivity.this, "再按一次退出" + getString(R.string.app_name),
                        Toast.LENGTH_SHORT).show();
                lastBackPressTime = currentTimeMillis;
            }
            else
            {
                // Calls AppExitHelper.exitApp, then System.exit(0) ends the process.
                AppExitHelper.exitApp();
                System.exit(0);
            }
            // Consumes the back key in both branches, so the default back handling never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the setting item is handled here; other items go to the superclass.
        switch (item.getItemId())
        {
            case R.id.setting:
                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
