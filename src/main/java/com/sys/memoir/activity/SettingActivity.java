/*
 * Settings screen that opens the account, agreement, about and guide screens, shows and clears the
 * image disk cache, and logs out. The cache size is summed on an io thread by walking the
 * image_manager_disk_cache folder under the app cache dir, then shown on the main thread. Clearing
 * runs Glide's clearDiskCache on the AsyncTask thread pool and then shows a formatted size of zero
 * without measuring again. Logging out blanks the stored access token, starts LoginActivity and
 * calls AppExitHelper.exitApp().
 */
package com.sys.memoir.activity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sys.memoir.R;
import com.sys.memoir.util.AppExitHelper;

import java.io.File;
import java.lang.ref.WeakReference;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    // Handler
    private final SettingHandler handler = new SettingHandler(SettingActivity.this);
    private TextView cacheSizeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setTitle("");
        TextView textView = (TextView) toolbar.findViewById(R.id.my_toolbar_title);
        textView.setText("\u8bbe\u7f6e");
        toolbar.setNavigationIcon(R.drawable.navigation_icon);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        initViews();
        loadCacheSize();
    }

    /**
     * 填充主视图
     */
    private void initViews() {
        cacheSizeText = (TextView) findViewById(R.id.cacheSize);
        findViewById(R.id.account_safe).setOnClickListener(this);
        findViewById(R.id.user_agreement).setOnClickListener(this);
        findViewById(R.id.about_us).setOnClickListener(this);
        findViewById(R.id.guidance).setOnClickListener(this);
        findViewById(R.id.clear_cache).setOnClickListener(this);
        findViewById(R.id.exit).setOnClickListener(this);
    }

    /**
     * Adds file lengths recursively. listFiles returns null for a missing path or one that is not
     * a directory, so such a folder counts as 0. For example, files of 100 and 200 bytes plus a
     * subfolder holding 50 bytes give 350.
     */
    private static long getDirectorySize(File directory) {
        long size = 0;
        File[] files = directory.listFiles();
        // 目录不存在时没有文件
        if (files == null) {
            return size;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                size += getDirectorySize(file);
            } else {
                size += file.length();
            }
        }
        return size;
    }

    /**
     * Walking the folder may touch many files, so it runs on Schedulers.io(); only the finished
     * text is handed to the main thread to update cacheSizeText.
     */
    private void loadCacheSize() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                // image_manager_disk_cache is the folder name Glide uses by default for its disk
                // cache, which is the cache ClearCacheTask empties.
                File dir = new File(getCacheDir() + File.separator + "image_manager_disk_cache");
                long cacheSize = getDirectorySize(dir);
                // Turns the byte count into a short human-readable size string for the label.
                String cacheSizeFormat = Formatter.formatFileSize(SettingActivity.this,
                        cacheSize);
                e.onNext(cacheSizeFormat);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        cacheSizeText.setText(s);
                    }
                });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_safe:
                startActivity(new Intent(SettingActivity.this, AccountAndSafeActivity.class));
                break;
            case R.id.user_agreement:
                startActivity(new Intent(SettingActivity.this, UserAgreementActivity.class));
                break;
            case R.id.about_us:
                startActivity(new Intent(SettingActivity.this, AboutUsActivity.class));
                break;
            case R.id.guidance:
                startActivity(new Intent(SettingActivity.this, UserGuidanceActivity.class));
                break;
            case R.id.clear_cache:
                // Glide requires clearDiskCache to run off the main thread, hence the task.
                // THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks rather than queueing
                // behind them.
                new ClearCacheTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case R.id.exit:
                // 退出登录
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                builder.setMessage(getResources().getString(R.string.exit_message));
                builder.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Writing an empty accessToken makes SplashActivity treat the user as
                        // logged out on the next start, since it opens login for an empty token.
                        SharedPreferences preferences = getSharedPreferences("sysMemoirs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("accessToken", "");
                        editor.apply();
                        startActivity(new Intent(SettingActivity.this, LoginActivity.class));
                        AppExitHelper.exitApp();
                    }
                });
                builder.setNegativeButton("\u53d6\u6d88", null);
                builder.create().show();
                break;
            default:
                break;
        }
    }

    /**
     * 持有Activity弱引用的Handler
     */
    private class SettingHandler extends Handler {
        private final WeakReference<SettingActivity> activityRef;

        public SettingHandler(SettingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SettingActivity activity = activityRef.get();
            if (activity != null) {

            }
        }
    }

    /**
     * doInBackground does the clearing off the main thread; onPostExecute runs on the main thread,
     * where the label can be updated.
     */
    public class ClearCacheTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return clearImageCache(params);
        }

        protected Void clearImageCache(Void... params) {
            Glide.get(SettingActivity.this).clearDiskCache();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onCacheCleared(result);
        }

        protected void onCacheCleared(Void result) {
            // Shows 0 bytes right away instead of walking the folder again.
            String cacheSizeFormat = Formatter.formatFileSize(SettingActivity.this, 0);
            cacheSizeText.setText(cacheSizeFormat);
        }
    }

    /**
     * The up arrow enabled in onCreate arrives as android.R.id.home and closes this screen; other
     * items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
