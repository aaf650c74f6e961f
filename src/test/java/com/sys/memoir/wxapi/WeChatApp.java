/*
 * Acts as the WeChat app's side against the real SDK inside Robolectric. First, a package is
 * installed whose signature equals the SDK's own expected constant, so the SDK takes WeChat as
 * present and sends its requests out as intents. Those intents collect in AppHost.outside:
 * takeRequest removes the newest, and approve builds a SendAuth.Resp that goes back through
 * MMessageActV2 from a context that reports WeChat's package. The order matters: install before
 * the click that makes a request, and take the request before approving whenever the answer must
 * carry its state.
 */
package com.sys.memoir.wxapi;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.sys.memoir.AppHost;
import com.sys.memoir.R;
import com.sys.memoir.activity.LoginActivity;
import com.sys.memoir.main.MainActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * WeChat's part on the device: installed with the signature the real SDK checks, it receives the
 * SDK's requests (they wait in {@link AppHost#outside}) and answers them the way WeChat does, through
 * the SDK's own channel into the app's WXEntryActivity.
 */
public final class WeChatApp {

    /**
     * The package that outgoing requests must target and that answers claim to come from.
     */
    private static final String PACKAGE = "com.tencent.mm";

    private WeChatApp() {
    }

    /** Installs WeChat on the device, signed with the certificate the SDK compares against. */
    public static void install() throws ReflectiveOperationException {
        // The SDK's private constant is read by reflection, so the installed signature is exactly
        // the one the SDK compares against. This depends on that class and field existing in the
        // SDK in use.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        // The field is static, hence get(null). The string becomes the package's only signature.
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        // Robolectric's package manager now reports the package as installed to the app and the
        // SDK.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** From the login screen: WeChat login, approved in WeChat with this code; waits for the memoir list. */
    public static MainActivity logIn(AppHost host, String code) {
        host.top(LoginActivity.class);
        host.click(R.id.weiXin_fastLogin);
        // The answer reuses the pending request's own state, so the app accepts it.
        approve(host, new SendAuth.Req(takeRequest(host)).state, code);
        return host.waitFor(MainActivity.class);
    }

    /** Takes the request the SDK sent to WeChat: the bundle its request classes read. */
    public static Bundle takeRequest(AppHost host) {
        // settle runs queued work first, so the SDK's intent is in outside before it is read.
        host.settle();
        // The newest request is taken, and removed, so a later call finds the next older one. An
        // empty list throws IndexOutOfBoundsException.
        Intent intent = host.outside.remove(host.outside.size() - 1);
        // This fails if the newest outgoing intent was meant for another app. An intent without a
        // component throws instead.
        assertEquals(PACKAGE, intent.getComponent().getPackageName());
        return intent.getExtras();
    }

    /** The user approves: WeChat sends the app an authorization answer with this code and state. */
    public static void approve(AppHost host, String state, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        // ERR_OK marks the answer as an approval, so the app goes on to use the code.
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        resp.state = state;
        Bundle bundle = new Bundle();
        // toBundle writes the response's fields under the SDK's keys, which is how the app's side
        // reads them back.
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        // The answer is addressed to the app's own package, where the SDK delivers it to
        // WXEntryActivity.
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // Only the package name is changed; everything else goes to the application. The message
        // therefore appears to come from WeChat.
        Context wechat = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        };
        MMessageActV2.send(wechat, args);
        // settle lets the app handle the answer before approve returns, so callers can check its
        // effect at once.
        host.settle();
    }
}
