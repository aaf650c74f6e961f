/*
 * Handles WeChat SDK login, account binding and web-page sharing. The static request methods
 * record loginType and a fresh random state, then send the auth request. The WeChat app later
 * launches this activity, whose onCreate or onNewIntent passes the intent to handleIntent, which
 * calls onResp. On success, onResp proceeds only when the returned state matches the stored one.
 * It then exchanges the code with the server and saves the results in "sysMemoirs" preferences.
 * Every response ends with finish().
 */
package com.sys.memoir.wxapi;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.sys.memoir.MyApplication;
import com.sys.memoir.R;
import com.sys.memoir.activity.BaseActivity;
import com.sys.memoir.data.bean.LoginInfo;
import com.sys.memoir.http.LoginPara;
import com.sys.memoir.http.RxHelper;
import com.sys.memoir.main.MainActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.security.SecureRandom;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    /**
     * onResp treats 1 as login and 2 as binding. Any other value makes a successful response do
     * nothing but finish.
     */
    private static int loginType = 0;
    /**
     * Static so the value set by the requesting screen reaches the new activity instance that
     * receives the response. It holds only the most recent request's state.
     */
    private static String authState;

    /**
     * Produces the "sys_memoir" prefix followed by 32 lowercase hex characters from 16 random
     * bytes.
     */
    private static String newAuthState() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder("sys_memoir");
        for (byte b : bytes) {
            // OR-ing with 0x100 forces three hex digits, and substring(1) keeps the last two. For
            // example, byte -1 gives 0x1ff, so "ff"; byte 5 gives 0x105, so "05".
            sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
        }
        return sb.toString();
    }

    /**
     * Single use: the stored state is cleared before comparing, so a repeated response fails. No
     * pending request (null) also fails. The cast assumes the response is an auth response.
     */
    private static boolean matchesAuthState(BaseResp resp) {
        String expected = authState;
        authState = null;
        return expected != null && expected.equals(((SendAuth.Resp) resp).state);
    }

    public static void requestWeChatLogin(Context context, IWXAPI iwxapi, int loginType) {
        if (!iwxapi.isWXAppInstalled()) {
            Toast.makeText(context.getApplicationContext(), "您还未安装微信客户端！", Toast.LENGTH_SHORT).show();
        } else {
            WXEntryActivity.loginType = loginType;
            // send oauth request
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // Each request overwrites the previous state, so only a response to the latest request
            // is accepted.
            authState = newAuthState();
            req.state = authState;
            iwxapi.sendReq(req);
        }

    }

    /**
     * On success the token, phone and bindWeChat flag are saved and MainActivity is launched with
     * the token. A failure shows the throwable's message.
     */
    private void loginWithCode(String code) {
        if (!MyApplication.wxApi.isWXAppInstalled()) {
            Toast.makeText(MyApplication.appContext, "您还未安装微信客户端！", Toast.LENGTH_SHORT).show();
        } else {
            RxHelper.getDefault().login(new LoginPara(code, 3))
                    .compose(RxHelper.handResult())
                    .subscribe(new Consumer<LoginInfo.DataBean>() {
                        @Override
                        public void accept(LoginInfo.DataBean data) throws Exception {
                            SharedPreferences.Editor lastEditor = getSharedPreferences("sysMemoirs", MODE_PRIVATE).edit();
                            lastEditor.putString("accessToken", data.token);
                            lastEditor.putString("phone", data.phone);
                            lastEditor.putString("bindWeChat", data.haveUnionId);

                            // apply updates the in-memory preferences at once and writes to disk
                            // later, so MainActivity already sees the new values.
                            lastEditor.apply();

                            MainActivity.launch(WXEntryActivity.this, data.token);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Toast.makeText(WXEntryActivity.this, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Same request as the login one. The passed loginType decides which branch onResp takes.
     */
    public static void requestWeChatBinding(Context context, IWXAPI iwxapi, int loginType) {
        if (!iwxapi.isWXAppInstalled()) {
            Toast.makeText(context.getApplicationContext(), "您还未安装微信客户端！", Toast.LENGTH_SHORT).show();
        } else {
            WXEntryActivity.loginType = loginType;
            // send oauth request
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            authState = newAuthState();
            req.state = authState;
            iwxapi.sendReq(req);
        }
    }

    /**
     * Binding needs the stored access token, sent as a Bearer header. When none is stored it is
     * sent as an empty string.
     */
    private void bindWeChat(String code) {
        if (!MyApplication.wxApi.isWXAppInstalled()) {
            Toast.makeText(MyApplication.appContext, "您还未安装微信客户端！", Toast.LENGTH_SHORT).show();
        } else {
            SharedPreferences preferences = getSharedPreferences("sysMemoirs", MODE_PRIVATE);
            final String accessToken = preferences.getString("accessToken", "");
            // The network call runs on the io scheduler, and results arrive on the main thread,
            // where toasts and preference writes happen.
            RxHelper.getDefault().bandingWeChat("Bearer " + accessToken, new LoginPara(code, 3))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<LoginInfo>() {
                        @Override
                        public void accept(LoginInfo loginInfo) throws Exception {
                            // The server can answer without an error but with success false; its
                            // msg is then shown and nothing is saved.
                            if (loginInfo.success) {
                                LoginInfo.DataBean bean = loginInfo.data;

                                SharedPreferences.Editor lastEditor = getSharedPreferences("sysMemoirs", MODE_PRIVATE).edit();
                                lastEditor.putString("phone", bean.phone);
                                lastEditor.putString("bindWeChat", bean.haveUnionId);

                                lastEditor.apply();
                            } else {
                                Toast.makeText(WXEntryActivity.this, loginInfo.msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Toast.makeText(WXEntryActivity.this, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
        }

    }

    public boolean shareWebpage(String url, String title, String description, byte[] thumbData, int scene, int loginType) {
        if (!MyApplication.wxApi.isWXAppInstalled()) {
            Toast.makeText(MyApplication.appContext, "您还未安装微信客户端！", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            // Stored so onResp reads this value when the share result returns to this activity.
            WXEntryActivity.loginType = loginType;
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = description;
            msg.thumbData = thumbData;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current millisecond time serves as the request's transaction id.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = scene;
            MyApplication.wxApi.sendReq(req);
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // handleIntent dispatches to onReq or onResp with this activity as the handler.
        MyApplication.wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent reflect the newest launch when the activity is reused.
        setIntent(intent);
        MyApplication.wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // No incoming request type is handled.
        switch (req.getType()) {
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                if (loginType == 2) {
                    if (matchesAuthState(resp)) {
                        bindWeChat(((SendAuth.Resp) resp).code);
                    }
                } else if (loginType == 1) {
                    if (matchesAuthState(resp)) {
                        loginWithCode(((SendAuth.Resp) resp).code);
                    }
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                // On user cancel the screen closes via back navigation, and finish below still
                // runs.
                onBackPressed();
                break;
            default:
                break;
        }
        // The activity exists only to receive responses, so every outcome closes it after its
        // brief splash layout.
        finish();
    }
}
