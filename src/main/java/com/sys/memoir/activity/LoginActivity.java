/*
 * Entry screen offering WeChat login or phone registration, plus a tappable user-agreement line.
 * The WeChat button shows a progress dialog and hands off through
 * WXEntryActivity.requestWeChatLogin, and onResume dismisses that dialog when this screen is back
 * in front. The phone button opens RegisterAndLoginActivity and finishes this screen.
 */
package com.sys.memoir.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.sys.memoir.MyApplication;
import com.sys.memoir.R;
import com.sys.memoir.wxapi.WXEntryActivity;

/**
 * There are two login modes: WeChat login and mobile phone login
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private TextView agreementView;

    private void setFullScreen() {
        // 当系统版本为Android 5.0或以上的时候，让布局延伸到状态栏下并且改变状态栏颜色为透明，否则隐藏状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    private void setupAgreementText() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("注册表明您同意用户协议");
        // The 11-character text holds the agreement title at indices 7 to 10, so the range 7 to 11
        // colours and links only those last four characters.
        builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.textColor12)),
                7, 11, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(LoginActivity.this, UserAgreementActivity.class));
            }
        }, 7, 11, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        agreementView.setText(builder);
        // LinkMovementMethod is needed for the ClickableSpan to receive taps.
        agreementView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.weiXin_fastLogin:
                progressDialog.setMessage(getResources().getString(R.string.weChat_authorization));
                progressDialog.show();

                // 发送到微信
                WXEntryActivity.requestWeChatLogin(LoginActivity.this,
                        MyApplication.wxApi, 1);
                break;
            case R.id.phone_registerLogin:
                startActivity(new Intent(LoginActivity.this, RegisterAndLoginActivity.class));
                // finish removes this screen, so going back from phone login does not return here.
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        setFullScreen();

        findViewById(R.id.weiXin_fastLogin).setOnClickListener(this);
        findViewById(R.id.phone_registerLogin).setOnClickListener(this);

        agreementView = (TextView) findViewById(R.id.userAgreement_tv);
        // A transparent highlight stops the link area from flashing a colour when tapped.
        agreementView.setHighlightColor(ContextCompat.getColor(this, android.R.color.transparent));
        setupAgreementText();
    }

    @Override
    protected void onResume() {

        super.onResume();
        // The null check allows resuming before any dialog exists. A dialog still showing from the
        // WeChat hand-off is cleared here.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
