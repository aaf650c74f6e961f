/*
 * Shows the account-and-security screen, with rows for changing the password, binding a phone and
 * binding WeChat, plus two switches that show whether each binding exists. onResume refreshes the
 * switches from the sysMemoirs preferences each time the screen comes back. The row clicks read
 * those switches to decide between showing a toast and starting the binding. WeChat binding shows
 * the progress dialog, which onPause dismisses when this screen loses the foreground.
 */
package com.sys.memoir.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sys.memoir.MyApplication;
import com.sys.memoir.R;
import com.sys.memoir.wxapi.WXEntryActivity;

public class AccountAndSafeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Mirrors whether a phone number is stored; onResume sets it and the phone row reads it.
     */
    private SwitchCompat phoneBindSwitch;
    private SwitchCompat weixinBindSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_bind);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setTitle("");
        ((TextView) toolbar.findViewById(R.id.my_toolbar_title)).setText("账号与安全");
        toolbar.setNavigationIcon(R.drawable.navigation_icon);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        initViews();
    }

    private void initViews() {
        phoneBindSwitch = (SwitchCompat) findViewById(R.id.sw_phone_bind);
        weixinBindSwitch = (SwitchCompat) findViewById(R.id.sw_wei_xin_bind);
        findViewById(R.id.change_password).setOnClickListener(this);
        findViewById(R.id.phone_bind).setOnClickListener(this);
        findViewById(R.id.weiXin_bind).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.change_password:
                // The change-password row opens AccountBindActivity, which holds the password
                // form.
                startActivity(new Intent(this, AccountBindActivity.class));
                break;
            case R.id.phone_bind:
                if (phoneBindSwitch.isChecked()){
                    Toast.makeText(this,"您已绑定手机号！",Toast.LENGTH_LONG).show();
                }else {
                    startActivity(new Intent(this, BindingPhoneActivity.class));
                }
                break;
            case R.id.weiXin_bind:
                if (weixinBindSwitch.isChecked()){
                    Toast.makeText(this,"您已绑定微信号！",Toast.LENGTH_LONG).show();
                }else {
                    progressDialog.setMessage(getResources().getString(R.string.binding));
                    progressDialog.show();
                    // The switch state only decides whether to start; the request itself is handed
                    // to WXEntryActivity with the shared wxApi and the value 2.
                    WXEntryActivity.requestWeChatBinding(this, MyApplication.wxApi, 2);
                }
                break;
            default:
                break;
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
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing on pause keeps the binding dialog from still being up when the user returns
        // to this screen.
        dismissProgressDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Guards against resuming before initViews has bound the switches.
        if (phoneBindSwitch == null||weixinBindSwitch==null){
            return;
        }

        SharedPreferences sp = getSharedPreferences("sysMemoirs", Context.MODE_PRIVATE);
        String phone = sp.getString("phone", "");
        String weChat = sp.getString("bindWeChat", "");
        // Any non-empty stored phone counts as bound.
        if (!TextUtils.isEmpty(phone)){
            phoneBindSwitch.setChecked(true);
        }else {
            phoneBindSwitch.setChecked(false);
        }

        // Only the values "1" and "0" change the WeChat switch; an empty or other value, such as
        // "2", leaves the switch as it was.
        if (!TextUtils.isEmpty(weChat)){
            if (weChat.equals("1")){
                weixinBindSwitch.setChecked(true);
            }else if (weChat.equals("0")){
                weixinBindSwitch.setChecked(false);
            }
        }
    }
}
