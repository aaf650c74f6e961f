/*
 * Binds a phone number to the logged-in account. The send-code button validates the number,
 * requests an SMS code and locks itself for a 60-second countdown. The bind button checks the
 * password and code, shows the progress dialog and sends all three with the stored access token.
 * On success the account details are saved to preferences, the token is posted on EventBus and the
 * screen finishes. The countdown timer and its remaining seconds are static, so they outlive one
 * instance, and onCreate carries a countdown over to a new one.
 */
package com.sys.memoir.activity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sys.memoir.R;
import com.sys.memoir.util.PhoneUtils;
import com.sys.memoir.data.bean.HttpCallBackResult;
import com.sys.memoir.data.bean.LoginInfo;
import com.sys.memoir.http.RegisterPara;
import com.sys.memoir.http.RxHelper;
import com.sys.memoir.http.SmsCode;

public class BindingPhoneActivity extends BaseActivity implements View.OnClickListener {

    private EditText phoneInput;
    private EditText codeInput;
    private EditText passwordInput;
    private Button sendCodeButton;
    /**
     * Static, so shared by every instance of this screen; it holds the last timer started and is
     * not cleared when that timer finishes.
     */
    private static CountDownTimer countDownTimer;
    /**
     * Whole seconds left, updated on each tick; onCreate restarts the countdown from it.
     */
    private static long remainingSeconds;

    private void startCountdown(final Button sendCodeButton, long totalSeconds) {
        // Ticks every 100 ms and the label uses whole seconds rounded down, so 59,950 ms left
        // shows 59; the timer captures the button passed in, which is why onCreate starts a new
        // timer for a new button.
        countDownTimer = new CountDownTimer(1000 * totalSeconds, 100) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Disabling on every tick also locks the fresh button of a timer restarted in
                // onCreate.
                sendCodeButton.setEnabled(false);
                remainingSeconds = millisUntilFinished / 1000;

                sendCodeButton.setText((remainingSeconds) + "秒后重发");
            }

            @Override
            public void onFinish() {
                sendCodeButton.setEnabled(true);
                sendCodeButton.setText("发送验证码");
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
            }
        };
        countDownTimer.start();

    }

    /**
     * Only a failure is shown to the user: the server's message, or a network error.
     */
    private void sendSmsCode(String phone, String type) {
        // The request runs on the io scheduler and results arrive on the main thread, where the
        // toasts are shown.
        RxHelper.getDefault().sendSmsCode(new SmsCode(phone, type))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<HttpCallBackResult<Void>>() {
                    @Override
                    public void accept(HttpCallBackResult<Void> result) throws Exception {
                        if (!result.success) {
                            Toast.makeText(BindingPhoneActivity.this, result.msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Toast.makeText(BindingPhoneActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void bindPhone(final String phone, String password, String code) {

        // The same preferences file supplies accessToken and receives the account details on
        // success.
        final SharedPreferences pref = getSharedPreferences("sysMemoirs", MODE_PRIVATE);
        String accessToken = pref.getString("accessToken", "");
        // The stored token is passed with a Bearer prefix, together with phone, password and code
        // in a RegisterPara.
        RxHelper.getDefault().bandingPhone("Bearer " + accessToken, new RegisterPara(phone, password, code))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<LoginInfo>() {
                    @Override
                    public void accept(LoginInfo loginInfo) throws Exception {
                        // On success, the phone number and haveUnionId are stored. haveUnionId is
                        // saved under bindWeChat; the login token is posted to the main screen.
                        if (loginInfo.success) {
                            String haveUnionId = loginInfo.data.haveUnionId;

                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("phone", loginInfo.data.phone);
                            editor.putString("bindWeChat", haveUnionId);
                            editor.apply();

                            org.greenrobot.eventbus.EventBus.getDefault().post(loginInfo.data.token);

                            Toast.makeText(BindingPhoneActivity.this, loginInfo.msg, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            // On failure the server message is shown and the screen stays open, so
                            // the user can correct the input and retry.
                            Toast.makeText(BindingPhoneActivity.this, loginInfo.msg, Toast.LENGTH_SHORT).show();
                        }

                        // Runs on both branches, after finish() too, so the dialog opened in
                        // onClick does not stay up.
                        dismissProgressDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Any error also closes the dialog before the generic error toast.
                        dismissProgressDialog();
                        Toast.makeText(BindingPhoneActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                });
    }


    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle("");//不显示标题
        TextView titleView = toolbar.findViewById(R.id.my_toolbar_title);
        titleView.setText("手机绑定");

        // The navigation icon acts as Up, which onOptionsItemSelected maps to back.
        toolbar.setNavigationIcon(R.drawable.navigation_icon);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_phone);

        initToolbar();

        phoneInput = findViewById(R.id.et_phoneNum);
        codeInput = findViewById(R.id.identifyingCode_et);
        passwordInput = findViewById(R.id.et_password);

        sendCodeButton = findViewById(R.id.btn_sendIdentifyingCode);
        sendCodeButton.setOnClickListener(this);

        // A countdown left by an earlier instance, for example before rotation, is cancelled
        // because it updates that instance's button, then restarted on this button from the stored
        // remaining seconds.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            startCountdown(sendCodeButton, remainingSeconds);
        }

        findViewById(R.id.binding_phone).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {

        // The static countdown is not cancelled here; the next onCreate takes it over.
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        String phone = phoneInput.getText().toString().trim();
        // The phone is checked first for both buttons, so an invalid number blocks sending a code
        // as well as binding.
        if (PhoneUtils.isValidPhone(phone)) {
            switch (v.getId()) {
                case R.id.binding_phone:
                    String password = passwordInput.getText().toString().trim();
                    String code = codeInput.getText().toString().trim();

                    // Allows 6 to 16 ASCII letters or digits: "abc123" passes, while "abc12" (five
                    // characters) and "abc_123" fail.
                    if (!password.matches("^[0-9a-zA-Z]{6,16}$")) {
                        Toast.makeText(this, "密码必须是6-16位字母或数字！", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // The code is only checked for being non-empty; whether it is correct is not
                    // checked here.
                    if (TextUtils.isEmpty(code)) {
                        Toast.makeText(this, "验证码不能为空!", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // bindPhone dismisses this dialog on both success and error.
                    progressDialog.setMessage(getResources().getString(R.string.binding));
                    progressDialog.show();

                    bindPhone(phone, password, code);
                    break;

                case R.id.btn_sendIdentifyingCode:
                    // The countdown starts at once, without waiting for the server's answer, so
                    // the button is locked even if sending fails.
                    sendSmsCode(phone, 3 + "");
                    startCountdown(sendCodeButton, 60);
                    break;

            }
        } else {
            Toast.makeText(this, "手机号码格式错误", Toast.LENGTH_SHORT).show();
        }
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

        // Returns true for every item, marking each selection as handled.
        return true;
    }

}
