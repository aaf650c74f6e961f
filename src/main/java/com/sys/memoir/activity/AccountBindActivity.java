/*
 * Lets a logged-in user change the password. The click handler checks the three fields, then
 * changePassword posts the old and new passwords with the stored bearer token on an io thread and
 * handles the reply on the main thread. A successful change clears the saved access token, opens
 * the login screen and calls AppExitHelper.finishAll. A refused change or a network error only
 * shows a toast.
 */
package com.sys.memoir.activity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sys.memoir.R;
import com.sys.memoir.data.bean.HttpCallBackResult;
import com.sys.memoir.http.RxHelper;
import com.sys.memoir.http.UpdatePassWordLoginEd;
import com.sys.memoir.util.AppExitHelper;

public class AccountBindActivity extends BaseActivity implements View.OnClickListener {
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_bind);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setTitle("");
        ((TextView) toolbar.findViewById(R.id.my_toolbar_title)).setText("账号认证");
        toolbar.setNavigationIcon(R.drawable.navigation_icon);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        initViews();
    }

    private void initViews() {
        oldPasswordEdit = (EditText) findViewById(R.id.ole_password);
        newPasswordEdit = (EditText) findViewById(R.id.new_password);
        confirmPasswordEdit = (EditText) findViewById(R.id.confirm_password);
        findViewById(R.id.change_password).setOnClickListener(this);
    }

    /**
     * Reads the token again on each call rather than caching it, so the request carries the latest
     * saved value.
     */
    private void changePassword(String oldPassword,String newPassword) {

        SharedPreferences sp = getSharedPreferences("sysMemoirs", Context.MODE_PRIVATE);
        String accessToken = sp.getString("accessToken", "");
        // UpdatePassWordLoginEd takes the new password first and the old one second; swapping them
        // would send the values reversed.
        RxHelper.getDefault().updatePassWord("Bearer " + accessToken,new UpdatePassWordLoginEd(newPassword,oldPassword))
                .subscribeOn(Schedulers.io())                 //子线程访问网络
                .observeOn(AndroidSchedulers.mainThread())   //回调到主线程
                .subscribe(new Consumer<HttpCallBackResult<Void>>() {
                    @Override
                    public void accept(HttpCallBackResult<Void> result) throws Exception {
                        // A response with success false shows the server's message and leaves the
                        // token in place.
                        if (result.success){
                            Toast.makeText(AccountBindActivity.this,result.msg,Toast.LENGTH_SHORT).show();
                            // apply updates the in-memory preferences at once and writes to disk
                            // in the background, so the cleared token is already visible when the
                            // login screen starts.
                            final SharedPreferences sp = getSharedPreferences("sysMemoirs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("accessToken", "");
                            editor.apply();
                            Intent intent = new Intent(AccountBindActivity.this, RegisterAndLoginActivity.class);
                            startActivity(intent);
                            AppExitHelper.finishAll();
                        } else {
                            Toast.makeText(AccountBindActivity.this,result.msg,Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Network or parsing failures show up only as the throwable's message in a
                        // toast; nothing is retried.
                        Toast.makeText(AccountBindActivity.this,throwable.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onClick(View view) {
        // Each field is trimmed first, so spaces around a password are dropped before it is
        // checked and sent.
        String oldPassword = oldPasswordEdit.getText().toString().trim();
        String newPassword = newPasswordEdit.getText().toString().trim();
        String confirmPassword = confirmPasswordEdit.getText().toString().trim();

        // All three fields must be 6 to 16 ASCII letters or digits: "abc12" fails as too short and
        // "abc_123" fails on the underscore, while "abc123" passes.
        if (!oldPassword.matches("^[0-9a-zA-Z]{6,16}$") || !newPassword.matches("^[0-9a-zA-Z]{6,16}$") || !confirmPassword.matches("^[0-9a-zA-Z]{6,16}$")) {
            Toast.makeText(this, "密码格式不正确！", Toast.LENGTH_SHORT).show();
        }else if (!newPassword.equals(confirmPassword)){
            // Reached only after the format check passes, so a bad format is reported first even
            // when the new passwords differ.
            Toast.makeText(this, "新密码不一致，请重新输入!", Toast.LENGTH_SHORT).show();
        }else{
            // The view id is checked only after validation, so any click routed here validates the
            // fields first.
            switch (view.getId()) {
                case R.id.change_password:
                    changePassword(oldPassword, newPassword);
                    break;
                default:
                    break;
            }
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
        // Returns true for every item, handled or not.
        return true;
    }
}
