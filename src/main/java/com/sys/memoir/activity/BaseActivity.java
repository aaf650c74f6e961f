/*
 * Base of every screen. onCreate builds the shared progress dialog and registers the activity with
 * AppExitHelper, and onDestroy unregisters it. requestPermission asks only for what is missing and
 * keeps the callback in a field. onRequestPermissionsResult later splits the answers and calls
 * either granted or denied.
 */
package com.sys.memoir.activity;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.sys.memoir.util.AppExitHelper;
import com.sys.memoir.util.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有界面的基类：公用的进度对话框、运行时权限申请，并登记到 AppExitHelper
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Request code shared by all permission requests of this screen; results that arrive under
     * other codes are left alone.
     */
    private static final int REQUEST_PERMISSION = 1;

    /**
     * Created in onCreate, so dismissProgressDialog and any other use need onCreate to have run.
     */
    public ProgressDialog progressDialog;
    /**
     * Only one pending callback is held: a second request made before the first answer replaces
     * it.
     */
    private PermissionCallback permissionCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(this);
        AppExitHelper.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        AppExitHelper.removeActivity(this);
        super.onDestroy();
    }

    public void dismissProgressDialog() {
        progressDialog.dismiss();
    }

    /**
     * 只申请尚未授予的权限；全部已授予时直接回调 onGranted
     */
    public void requestPermission(String[] permissions, PermissionCallback callback) {
        // Example: asking for CAMERA and RECORD_AUDIO while CAMERA is already granted sends only
        // RECORD_AUDIO to the system.
        List<String> needed = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                needed.add(permission);
            }
        }
        if (needed.isEmpty()) {
            callback.onGranted();
        } else {
            permissionCallback = callback;
            ActivityCompat.requestPermissions(this, needed.toArray(new String[needed.size()]), REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSION || permissionCallback == null) {
            return;
        }
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        // The field is cleared before the callback runs, so the callback may start a new request
        // without that request's callback being wiped.
        PermissionCallback callback = permissionCallback;
        permissionCallback = null;
        // 申请被打断时结果为空，按未授予处理
        if (denied.isEmpty() && grantResults.length > 0) {
            callback.onGranted();
        } else {
            callback.onDenied(denied);
        }
    }
}
