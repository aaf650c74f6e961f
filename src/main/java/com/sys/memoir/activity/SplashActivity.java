/*
 * Chooses the first screen at launch. On first start it clears the isFirstStart flag and opens the
 * guide straight away. Otherwise it shows the splash layout, and after 2 seconds the handler reads
 * the stored token: an empty one opens login, and any other is checked with the server by
 * checkLogin. A successful check opens the main screen with that token; a failed answer or error
 * opens login. onDestroy removes the pending message and disposes the check, so neither opens a
 * screen after this one is gone.
 */
package com.sys.memoir.activity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.sys.memoir.R;
import com.sys.memoir.data.bean.UserInfo;
import com.sys.memoir.http.RxHelper;
import com.sys.memoir.main.MainActivity;

import java.lang.ref.WeakReference;

/**
 * 闪屏页
 */
public class SplashActivity extends BaseActivity {
    private final SplashHandler handler = new SplashHandler(this);

    /**
     * Static, and assigned in onCreate before the delayed message can read it.
     */
    private static SharedPreferences preferences;
    /**
     * The running token check; onDestroy disposes it so its answer opens no screen afterwards.
     */
    private Disposable tokenCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // true代表用户是第一次使用，false代表非第一次使用
        preferences = getSharedPreferences("sysMemoirs", Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install with no stored key counts as a first start.
        boolean isFirstStart = preferences.getBoolean("isFirstStart", true);
        if (isFirstStart) {
            openGuideActivity();
        } else {
            setContentView(R.layout.activity_splash);
            // Message 1 is the only one the handler acts on; it fires 2000 ms later unless
            // onDestroy removes it first.
            handler.sendEmptyMessageDelayed(1, 2000L);
            // 使之Activity全屏
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * 使用这个验证用户之前登录过吗？
     */
    private void checkLogin(final String token) {
        // The token is sent with the "Bearer " prefix. The Disposable is kept so onDestroy can
        // drop a check that is still in flight.
        tokenCheck = RxHelper.getDefault().findUser("Bearer " + token).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<UserInfo>() {
                    @Override
                    public void accept(UserInfo userInfo) throws Exception {
                        // On success, phone and bindWeChat are refreshed under the same keys the
                        // login screen writes, then the same token is passed on.
                        if (userInfo.success) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("phone", userInfo.data.phone);
                            editor.putString("bindWeChat", userInfo.data.haveUnionId);
                            editor.apply();
                            openMainActivity(token);
                        } else {
                            openLoginActivity();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable ex) throws Exception {
                        openLoginActivity();
                    }
                });
    }

    private void openLoginActivity() {
        startActivity(new Intent(SplashActivity.this, LoginActivity.class));
        finish();
    }

    private void openMainActivity(String token) {
        MainActivity.launch(SplashActivity.this, token);
        finish();
    }

    private void openGuideActivity() {
        SharedPreferences.Editor editor = preferences.edit();
        // 存入数据
        editor.putBoolean("isFirstStart", false);
        // 提交修改
        editor.apply();
        startActivity(new Intent(SplashActivity.this, GuideActivity.class));
        finish();
    }

    /**
     * 持有Activity弱引用的Handler
     */
    private class SplashHandler extends Handler {
        private final WeakReference<SplashActivity> activityRef;

        private SplashHandler(SplashActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SplashActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 1:
                        // Reads the token the login screen stores; the blank value written on
                        // logout counts as empty here and leads to login.
                        String token = preferences.getString("accessToken", "");
                        if (!TextUtils.isEmpty(token)) {
                            checkLogin(token);
                        } else {
                            activity.openLoginActivity();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the pending message-1 so the timer cannot start a screen after this one is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        if (tokenCheck != null) {
            tokenCheck.dispose();
        }
    }
}
