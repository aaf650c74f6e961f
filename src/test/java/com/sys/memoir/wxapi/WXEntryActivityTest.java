package com.sys.memoir.wxapi;

import android.app.Activity;
import android.support.v7.widget.SwitchCompat;

import com.sys.memoir.AppHost;
import com.sys.memoir.R;
import com.sys.memoir.activity.AccountAndSafeActivity;
import com.sys.memoir.activity.LoginActivity;
import com.sys.memoir.activity.RegisterAndLoginActivity;
import com.sys.memoir.main.MainActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.sys.memoir.activity.AuthSteps.atLogin;
import static com.sys.memoir.activity.AuthSteps.click;
import static com.sys.memoir.activity.AuthSteps.open;
import static com.sys.memoir.activity.AuthSteps.prefs;
import static com.sys.memoir.activity.AuthSteps.settings;
import static com.sys.memoir.activity.AuthSteps.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void withoutWeChatLoginAndBindingSayWeChatIsNotInstalled() {
        AppHost host = atLogin();
        click(host, R.id.weiXin_fastLogin);
        assertEquals("您还未安装微信客户端！", toast());
        open(host, R.id.phone_registerLogin, RegisterAndLoginActivity.class);
        click(host, R.id.weixin_login);
        assertEquals("您还未安装微信客户端！", toast());

        AppHost user = AppHost.signedIn();
        settings(user);
        open(user, R.id.account_safe, AccountAndSafeActivity.class);
        click(user, R.id.weiXin_bind);
        assertEquals("您还未安装微信客户端！", toast());
        assertTrue(host.outside.isEmpty() && user.outside.isEmpty());
    }

    @Test
    public void anApprovedLoginSignsInWithTheWeChatIdentity() throws Exception {
        WeChatApp.install();
        MainActivity main = WeChatApp.logIn(atLogin(), "wx-login");
        assertEquals(prefs().getString("accessToken", null), main.getIntent().getStringExtra("authorization"));
        assertEquals("1", prefs().getString("bindWeChat", null));
    }

    @Test
    public void anApprovedBindingTurnsTheWeChatSwitchOn() throws Exception {
        WeChatApp.install();
        AppHost host = AppHost.signedIn();
        settings(host);
        AccountAndSafeActivity account = open(host, R.id.account_safe, AccountAndSafeActivity.class);
        assertFalse(((SwitchCompat) account.findViewById(R.id.sw_wei_xin_bind)).isChecked());
        click(host, R.id.weiXin_bind);
        WeChatApp.approve(host, new SendAuth.Req(WeChatApp.takeRequest(host)).state, "wx-bind");
        host.waitFor("bindWeChat stored", () -> "1".equals(prefs().getString("bindWeChat", null)));
        host.back();
        account = open(host, R.id.account_safe, AccountAndSafeActivity.class);
        assertTrue(((SwitchCompat) account.findViewById(R.id.sw_wei_xin_bind)).isChecked());
        click(host, R.id.weiXin_bind);
        assertEquals("您已绑定微信号！", toast());
    }

    @Test
    public void onlyTheAnswerToThePendingRequestCountsAndOnlyOnce() throws Exception {
        WeChatApp.install();
        AppHost host = atLogin();
        click(host, R.id.weiXin_fastLogin);
        WeChatApp.takeRequest(host);
        WeChatApp.approve(host, "sys_memoir-forged", "wx-forged");
        assertStays(host, host.top(LoginActivity.class));

        click(host, R.id.weiXin_fastLogin);
        String state = new SendAuth.Req(WeChatApp.takeRequest(host)).state;
        WeChatApp.approve(host, state, "wx-state");
        MainActivity main = host.waitFor(MainActivity.class);
        String token = prefs().getString("accessToken", null);
        WeChatApp.approve(host, state, "wx-state");
        assertStays(host, main);
        assertEquals(token, prefs().getString("accessToken", null));
    }

    /** A refused answer starts no login: for half a second the same screen stays on top. */
    private static void assertStays(AppHost host, Activity screen) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            assertSame(host.screen(), screen, host.top());
        }
    }
}
