/*
 * Hosts three forms in one container (login, sign-up with an SMS code, and password reset) and one
 * shared submit button whose action depends on the public mode field. Tab clicks and the
 * fragment's reset action set mode and call switchTab, which hides every fragment created so far
 * and then shows the chosen one, adding it on first use. On submit, onClick reads the fields of
 * the fragment for the current mode and checks them, and only then starts the matching RxHelper
 * request. A successful sign-up or reset returns to login. A successful login stores the token and
 * opens the main screen. Each SMS send is paired with a countdown on the button that asked for it.
 */
package com.sys.memoir.activity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sys.memoir.MyApplication;
import com.sys.memoir.R;
import com.sys.memoir.camera.LoginFragment;
import com.sys.memoir.camera.RegisterFragment;
import com.sys.memoir.camera.RegisterVerifyFragment;
import com.sys.memoir.data.bean.HttpCallBackResult;
import com.sys.memoir.data.bean.LoginInfo;
import com.sys.memoir.data.bean.RegisterInfo;
import com.sys.memoir.http.LoginPara;
import com.sys.memoir.http.RegisterPara;
import com.sys.memoir.http.RxHelper;
import com.sys.memoir.http.SmsCode;
import com.sys.memoir.http.UpdatePassWord;
import com.sys.memoir.main.MainActivity;
import com.sys.memoir.util.PhoneUtils;
import com.sys.memoir.wxapi.WXEntryActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the listener interfaces of the fragments it hosts, so those fragments report
 * code-send clicks and the reset action back to this activity.
 */
public class RegisterAndLoginActivity extends BaseActivity implements View.OnClickListener,
        RegisterFragment.RegisterSendCodeListener, LoginFragment.LoginActionListener, RegisterVerifyFragment.RegisterVerifySendCodeListener {
    private TextView registerTab;
    private TextView loginTab;
    private ImageView loginLine;
    private ImageView registerLine;
    private Button submitButton;
    /**
     * Sign-up form used in mode 2; it is created lazily by switchTab, so it stays null until the
     * register tab is first chosen.
     */
    private RegisterVerifyFragment registerFragment;
    /**
     * Login form used in mode 1; onCreate creates it through switchTab, so it exists before any
     * click arrives.
     */
    private LoginFragment loginFragment;
    /**
     * Holds a RegisterFragment that is shown for the R.id.forgetPw id and read by the submit
     * button in mode 3.
     */
    private RegisterFragment forgetPasswordFragment;
    private FragmentManager fragmentManager;
    /**
     * Only the most recently started countdown is kept here; every one started is also kept in
     * countDownTimers, so onDestroy cancels them all.
     */
    private CountDownTimer countDownTimer;
    private final List<CountDownTimer> countDownTimers = new ArrayList<>();
    // 1:登录 2:注册 3:找回密码
    public int mode = 1;

    /**
     * Assigned only when a login succeeds, just before the token is written.
     */
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registerandlogin);
        setFullScreen();
        registerTab = (TextView) findViewById(R.id.register_textview);
        loginTab = (TextView) findViewById(R.id.login_textview);
        loginLine = (ImageView) findViewById(R.id.login_line);
        registerLine = (ImageView) findViewById(R.id.register_line);
        submitButton = (Button) findViewById(R.id.btn_multi);
        // 设置初始选中状态为登录
        registerTab.setTextColor(ContextCompat.getColor(this, R.color.textColor1));
        loginTab.setTextColor(ContextCompat.getColor(this, R.color.textColor12));
        // switchTab begins a transaction on this manager, so it must be set before the switchTab
        // call below.
        fragmentManager = getSupportFragmentManager();
        mode = 1;
        // Adds the LoginFragment on this first call; with mode 1 the submit button runs the login
        // branch.
        switchTab(R.id.login_textview);
        submitButton.setOnClickListener(this);
        submitButton.setText("\u767b\u5f55");
        registerTab.setOnClickListener(this);
        loginTab.setOnClickListener(this);
        findViewById(R.id.weixin_login).setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Dismisses a progress dialog that is still showing on return, such as the one the WeChat
     * branch of onClick shows before leaving for the authorization request.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * From Lollipop on, content is laid out behind a status bar made transparent. Earlier versions
     * hide the status bar instead.
     */
    private void setFullScreen() {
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

    /**
     * Each fragment is created lazily, so only those that exist can be hidden; null ones are
     * skipped.
     */
    private void hideFragments(FragmentTransaction transaction) {
        if (loginFragment != null) {
            transaction.hide(loginFragment);
        }
        if (registerFragment != null) {
            transaction.hide(registerFragment);
        }
        if (forgetPasswordFragment != null) {
            transaction.hide(forgetPasswordFragment);
        }
    }

    /**
     * timeout is in seconds. Every 100 ms tick disables the button and shows the remaining
     * seconds, cut down to whole numbers (1500 ms left shows 1, 999 ms shows 0). onFinish enables
     * the button again. A new timer is made on each call.
     */
    private void startCountdown(Button identifyButton, long timeout) {
        countDownTimer = new CountDownTimer(timeout * 1000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                //每隔100ms调用
                identifyButton.setEnabled(false);
                identifyButton.setText((millisUntilFinished / 1000) + "\u79d2\u540e\u91cd\u53d1");
            }

            @Override
            public void onFinish() {
                identifyButton.setEnabled(true);
                identifyButton.setText("\u53d1\u9001\u9a8c\u8bc1\u7801");
            }
        };
        countDownTimer.start();
        countDownTimers.add(countDownTimer);
    }

    /**
     * The progress dialog covers the request. After RxHelper.handResult() the stream emits the
     * LoginInfo.DataBean. On error the dialog is dismissed and the exception message is shown.
     */
    private void login(String phoneUserName, String passWord) {
        progressDialog.setMessage(getResources().getString(R.string.login_hint));
        progressDialog.show();
        RxHelper.getDefault().login(new LoginPara(phoneUserName, passWord)).compose(RxHelper.handResult()).subscribe(new Consumer<LoginInfo.DataBean>() {
            @Override
            public void accept(LoginInfo.DataBean loginInfo) throws Exception {
                dismissProgressDialog();
                // Uses the same sysMemoirs file and accessToken key that SplashActivity reads at
                // start-up to skip login. SettingActivity blanks the same key on logout.
                preferences = getSharedPreferences("sysMemoirs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("accessToken", loginInfo.token);
                editor.putString("phone", loginInfo.phone);
                editor.putString("bindWeChat", loginInfo.haveUnionId);
                editor.apply();
                MainActivity.launch(RegisterAndLoginActivity.this, loginInfo.token);
                // Finishing keeps the back key from returning to this form after the main screen
                // opens.
                finish();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable ex) throws Exception {
                dismissProgressDialog();
                Toast.makeText(RegisterAndLoginActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same shape as login. On success, mode goes back to 1 and switchTab shows the login form,
     * which also resets the submit label.
     */
    private void register(String loginPhone, String passWord, String smsCode) {
        progressDialog.setMessage(getResources().getString(R.string.register));
        progressDialog.show();
        RxHelper.getDefault()
                .register(new RegisterPara(loginPhone, passWord, smsCode))
                .compose(RxHelper.handResult())
                .subscribe(new Consumer<RegisterInfo.DataBean>() {
                    @Override
                    public void accept(RegisterInfo.DataBean registerInfo) throws Exception {
                        dismissProgressDialog();
                        mode = 1;
                        switchTab(R.id.login_textview);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable ex) throws Exception {
                        dismissProgressDialog();
                        Toast.makeText(RegisterAndLoginActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Hides every existing fragment, then shows or adds the one for tabId, all in one transaction
     * committed at the end. Only the login and register cases set the tab colours and the submit
     * label; the forgetPw case leaves them, which is why onAction sets the label itself. An
     * unknown id hides everything and commits with nothing shown.
     */
    private void switchTab(int tabId) {
        registerLine.setVisibility(View.GONE);
        loginLine.setVisibility(View.GONE);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideFragments(transaction);
        switch (tabId) {
            case R.id.register_textview:
                registerTab.setTextColor(ContextCompat.getColor(this, R.color.textColor12));
                loginTab.setTextColor(ContextCompat.getColor(this, R.color.textColor1));
                submitButton.setText("\u6ce8\u518c");
                registerLine.setVisibility(View.VISIBLE);
                if (registerFragment == null) {
                    registerFragment = new RegisterVerifyFragment();
                    transaction.add(R.id.registerAndLogin_Content, registerFragment, "RegisterFragment");
                } else {
                    transaction.show(registerFragment);
                }
                break;
            case R.id.login_textview:
                loginTab.setTextColor(ContextCompat.getColor(this, R.color.textColor12));
                registerTab.setTextColor(ContextCompat.getColor(this, R.color.textColor1));
                submitButton.setText("\u767b\u5f55");
                loginLine.setVisibility(View.VISIBLE);
                if (loginFragment == null) {
                    loginFragment = new LoginFragment();
                    transaction.add(R.id.registerAndLogin_Content, loginFragment, "LoginFragment");
                } else {
                    transaction.show(loginFragment);
                }
                break;
            // Keeps the login underline, so the reset form appears under the login tab.
            case R.id.forgetPw:
                loginLine.setVisibility(View.VISIBLE);
                if (forgetPasswordFragment == null) {
                    forgetPasswordFragment = new RegisterFragment();
                    transaction.add(R.id.registerAndLogin_Content, forgetPasswordFragment, "ForgetPasswordFragment");
                } else {
                    transaction.show(forgetPasswordFragment);
                }
                break;
            default:
                break;
        }
        transaction.commit();
    }

    /**
     * codeType passes unchanged from the fragment callback. A successful send needs no action
     * here, and a failure only shows its message; the countdown the caller started does not depend
     * on the result.
     */
    private void sendSmsCode(String phone, String codeType) {
        RxHelper.getDefault()
                .sendSmsCode(new SmsCode(phone, codeType))
                .compose(RxHelper.handResult())
                .subscribe(new Consumer<Void>() {
                    @Override
                    public void accept(Void result) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable ex) throws Exception {
                        Toast.makeText(RegisterAndLoginActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Only a successful result switches back to the login tab; either result shows result.msg. No
     * progress dialog is shown for this call.
     */
    private void resetPassword(String phone, String code, String newPassword) {
        // Unlike login and register, this stream does not go through RxHelper.handResult(), so it
        // picks its own threads (request on io, callbacks on the main thread, where switchTab and
        // Toast must run) and reads success and msg itself. UpdatePassWord takes the new password
        // before the code, the reverse of this method's parameter order.
        RxHelper.getDefault().updatePassWord(new UpdatePassWord(phone, newPassword, code))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<HttpCallBackResult<Void>>() {
                    @Override
                    public void accept(HttpCallBackResult<Void> result) throws Exception {
                        if (result.success) {
                            // mode 1 makes the next submit run the login branch again.
                            mode = 1;
                            switchTab(R.id.login_textview);
                            Toast.makeText(RegisterAndLoginActivity.this, result.msg, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(RegisterAndLoginActivity.this, result.msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable ex) throws Exception {
                        Toast.makeText(RegisterAndLoginActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onAction(int actionId) {
        // switchTab's forgetPw case does not change the submit label, so mode 3 and the reset
        // label are set here first.
        mode = 3;
        submitButton.setText("\u627e\u56de\u5bc6\u7801");
        switchTab(actionId);
    }

    // 点击发送短信验证码触发的回调函数
    @Override
    public void onSendCode2(Button identifyButton, long timeout, String codeType, String phone) {
        // Sends the request before starting the countdown, the reverse of onSendCode. Neither
        // waits for the server's answer. An invalid phone starts nothing and leaves the button
        // enabled.
        if (PhoneUtils.isValidPhone(phone)) {
            sendSmsCode(phone, codeType);
            startCountdown(identifyButton, timeout);
        } else {
            Toast.makeText(this, "\u624b\u673a\u53f7\u7801\u683c\u5f0f\u9519\u8bef", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts the countdown first, then sends; timeout is in seconds, as startCountdown expects.
     */
    @Override
    public void onSendCode(Button identifyButton, long timeout, String codeType, String phone) {
        if (PhoneUtils.isValidPhone(phone)) {
            startCountdown(identifyButton, timeout);
            sendSmsCode(phone, codeType);
        } else {
            Toast.makeText(this, "\u624b\u673a\u53f7\u7801\u683c\u5f0f\u9519\u8bef", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one passed to WXEntryActivity.requestWeChatLogin in onClick. On
        // RESULT_OK the login form is shown and, when the phoneNumber extra is not empty, copied
        // into its phone field.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            switchTab(R.id.login_textview);
            String phoneNumber = data.getExtras().getString("phoneNumber");
            mode = 1;
            submitButton.setText("\u767b\u5f55");
            if (!TextUtils.isEmpty(phoneNumber)) {
                loginFragment.setPhone(phoneNumber);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // For the submit button, mode picks the branch: 1 reads the login form, 2 the sign-up
        // form, 3 the reset form. Each branch stops at the first failed check with a toast, so no
        // request is sent for bad input.
        switch (view.getId()) {
            case R.id.register_textview:
                mode = 2;
                switchTab(R.id.register_textview);
                break;
            case R.id.btn_multi:
                // 登录
                if (mode == 1) {
                    String phone = loginFragment.getPhone();
                    if (!PhoneUtils.isValidPhone(phone)) {
                        Toast.makeText(RegisterAndLoginActivity.this, "\u624b\u673a\u53f7\u7801\u683c\u5f0f\u9519\u8bef\uff01", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String password = loginFragment.getPassword();
                    // The empty check comes before the pattern check so that an empty password
                    // gets its own message.
                    if (TextUtils.isEmpty(password)) {
                        Toast.makeText(RegisterAndLoginActivity.this, "\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Allows 6 to 16 ASCII letters or digits: abc123 passes; abc12 (too short) and
                    // abc_123 (underscore) fail.
                    if (!password.matches("^[0-9a-zA-Z]{6,16}$")) {
                        Toast.makeText(RegisterAndLoginActivity.this, "\u5bc6\u7801\u5fc5\u987b\u662f6-16\u4f4d\u5b57\u6bcd\u6216\u6570\u5b57\uff01", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    login(phone, password);
                } else if (mode == 2) {
                    // 注册
                    String registerPhone = registerFragment.getPhone();
                    if (!PhoneUtils.isValidPhone(registerPhone)) {
                        Toast.makeText(RegisterAndLoginActivity.this, "\u624b\u673a\u53f7\u7801\u683c\u5f0f\u9519\u8bef\uff01", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The SMS code is only checked for being non-empty here.
                    String smsCode = registerFragment.getIdentifyingCode();
                    if (TextUtils.isEmpty(smsCode)) {
                        Toast.makeText(RegisterAndLoginActivity.this, "\u9a8c\u8bc1\u7801\u4e0d\u80fd\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String password = registerFragment.getPassword();
                    if (TextUtils.isEmpty(password)) {
                        Toast.makeText(RegisterAndLoginActivity.this, "\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Same 6 to 16 letters-or-digits rule as login, so a password accepted at
                    // sign-up is accepted at login.
                    if (!password.matches("^[0-9a-zA-Z]{6,16}$")) {
                        Toast.makeText(RegisterAndLoginActivity.this, "\u5bc6\u7801\u5fc5\u987b\u662f6-16\u4f4d\u5b57\u6bcd\u6216\u6570\u5b57\uff01", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    register(registerPhone, password, smsCode);
                } else if (mode == 3) {
                    // 找回密码
                    String phone = forgetPasswordFragment.getPhone();
                    if (!PhoneUtils.isValidPhone(phone)) {
                        Toast.makeText(RegisterAndLoginActivity.this, "\u624b\u673a\u53f7\u7801\u683c\u5f0f\u9519\u8bef\uff01", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // As in sign-up, the code must only be non-empty.
                    String smsCode = forgetPasswordFragment.getIdentifyingCode();
                    if (TextUtils.isEmpty(smsCode)) {
                        Toast.makeText(RegisterAndLoginActivity.this, "\u9a8c\u8bc1\u7801\u4e0d\u80fd\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String newPassword = forgetPasswordFragment.getPassword();
                    if (TextUtils.isEmpty(newPassword)) {
                        Toast.makeText(RegisterAndLoginActivity.this, "\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (!newPassword.matches("^[0-9a-zA-Z]{6,16}$")) {
                        Toast.makeText(RegisterAndLoginActivity.this, "\u5bc6\u7801\u5fc5\u987b\u662f6-16\u4f4d\u5b57\u6bcd\u6216\u6570\u5b57\uff01", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    resetPassword(phone, smsCode, newPassword);
                }
                break;
            case R.id.login_textview:
                // Going back to mode 1 makes the submit button log in again.
                mode = 1;
                switchTab(R.id.login_textview);
                break;
            case R.id.weixin_login:
                // 微信登录
                progressDialog.setMessage(getResources().getString(R.string.weChat_authorization));
                progressDialog.show();
                WXEntryActivity.requestWeChatLogin(RegisterAndLoginActivity.this, MyApplication.wxApi, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Cancels every countdown ever started, not only the latest, so no tick updates a button after
     * the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        for (CountDownTimer timer : countDownTimers) {
            timer.cancel();
        }
    }
}
