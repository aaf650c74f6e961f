/*
 * Robolectric tests of WeChat login and account binding through the real SDK, with WeChatApp
 * acting as the installed app. Without it installed, the three WeChat buttons (quick login, the
 * register-and-login screen, account binding) must each show the not-installed message and send no
 * intent outside the app. With it installed, an approved answer signs the user in only when its
 * state matches the pending request, and only once. A bound account shows its switch on and
 * refuses a second binding.
 */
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

import static com.sys.memoir.AppHost.prefs;
import static com.sys.memoir.AppHost.toast;
import static com.sys.memoir.activity.AuthSteps.atLogin;
import static com.sys.memoir.activity.AuthSteps.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void withoutWeChatLoginAndBindingSayWeChatIsNotInstalled() {
        AppHost host = atLogin();
        host.click(R.id.weiXin_fastLogin);
        // toast() reads the latest toast's text. The same message is expected from each of the
        // three buttons.
        assertEquals("您还未安装微信客户端！", toast());
        host.open(R.id.phone_registerLogin, RegisterAndLoginActivity.class);
        host.click(R.id.weixin_login);
        assertEquals("您还未安装微信客户端！", toast());

        // A second, signed-in host reaches the binding button. Login and binding are checked with
        // separate hosts.
        AppHost user = AppHost.signedIn();
        settings(user);
        user.open(R.id.account_safe, AccountAndSafeActivity.class);
        user.click(R.id.weiXin_bind);
        assertEquals("您还未安装微信客户端！", toast());
        // outside collects intents the app sends out of itself. Empty lists show that no request
        // went to WeChat.
        assertTrue(host.outside.isEmpty() && user.outside.isEmpty());
    }

    @Test
    public void anApprovedLoginSignsInOnceAndOnlyForThePendingRequest() throws Exception {
        WeChatApp.install();
        AppHost host = atLogin();
        host.click(R.id.weiXin_fastLogin);
        // The pending request is taken out but its state is ignored. The answer then carries a
        // state the app never generated, and it must not sign in.
        WeChatApp.takeRequest(host);
        WeChatApp.approve(host, "sys_memoir-forged", "wx-forged");
        assertStays(host, host.top(LoginActivity.class));

        host.click(R.id.weiXin_fastLogin);
        // SendAuth.Req reads the request back from the bundle, so its state is the one the app
        // generated for this login.
        String state = new SendAuth.Req(WeChatApp.takeRequest(host)).state;
        WeChatApp.approve(host, state, "wx-login");
        MainActivity main = host.waitFor(MainActivity.class);
        String token = prefs().getString("accessToken", null);
        // The token saved in prefs is the same one handed to MainActivity as "authorization".
        assertEquals(token, main.getIntent().getStringExtra("authorization"));
        assertEquals("1", prefs().getString("bindWeChat", null));
        // Sending the same approved answer again must leave MainActivity on top and the token
        // unchanged. An answer is acted on once.
        WeChatApp.approve(host, state, "wx-login");
        assertStays(host, main);
        assertEquals(token, prefs().getString("accessToken", null));
    }

    @Test
    public void anApprovedBindingTurnsTheWeChatSwitchOn() throws Exception {
        WeChatApp.install();
        AppHost host = AppHost.signedIn();
        settings(host);
        AccountAndSafeActivity account = host.open(R.id.account_safe, AccountAndSafeActivity.class);
        // The switch starts off for a fresh signed-in user.
        assertFalse(((SwitchCompat) account.findViewById(R.id.sw_wei_xin_bind)).isChecked());
        host.click(R.id.weiXin_bind);
        WeChatApp.approve(host, new SendAuth.Req(WeChatApp.takeRequest(host)).state, "wx-bind");
        // The flag is written asynchronously after the answer, so the test polls for it instead of
        // reading it at once.
        host.waitFor("bindWeChat stored", () -> "1".equals(prefs().getString("bindWeChat", null)));
        host.back();
        // Reopening the screen re-reads the state, so the new account screen must show the switch
        // on.
        account = host.open(R.id.account_safe, AccountAndSafeActivity.class);
        assertTrue(((SwitchCompat) account.findViewById(R.id.sw_wei_xin_bind)).isChecked());
        host.click(R.id.weiXin_bind);
        // When already bound, tapping the button gives the already-bound message.
        assertEquals("您已绑定微信号！", toast());
    }

    /** A refused answer starts no login: half a second on, the same screen is on top. */
    private static void assertStays(AppHost host, Activity screen) throws InterruptedException {
        // A fixed half second gives any asynchronous login time to bring up another screen. A
        // slower one would go unnoticed.
        Thread.sleep(500);
        // host.screen() serves as the failure message, so a failure shows which screen is on top.
        assertSame(host.screen(), screen, host.top());
    }
}
