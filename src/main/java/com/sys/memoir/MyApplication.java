/*
 * Sets up process-wide state when the app starts: the static instance and application context,
 * then the shared AppInitializer, then a WeChat API object that is registered once and kept in
 * wxApi for the screens that request binding.
 */
package com.sys.memoir;

import android.app.Application;
import android.content.Context;

import com.sys.memoir.util.AppInitializer;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class MyApplication extends Application {

    public static MyApplication instance;
    public static Context appContext;
    public static IWXAPI wxApi;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        AppInitializer.getInstance().init(this);
        registerWxApi();
    }

    private void registerWxApi() {
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }
}
