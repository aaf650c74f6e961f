/*
 * onDenied receives the names of the refused permissions.
 */
package com.sys.memoir.util;

import java.util.List;

/**
 * 运行时权限申请的结果回调，由 BaseActivity.requestPermission 调用
 */
public interface PermissionCallback {

    void onGranted();

    void onDenied(List<String> deniedPermissions);
}
