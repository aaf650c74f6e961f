/*
 * Drives the account-and-safety screen, reached from the memoir list's settings, through three
 * stories: the bind switches and rows, a password change that ends the session, and binding a
 * phone to an account made by a WeChat sign-in. Each test starts a host with AppHost and walks the
 * screens by clicking views and waiting for the next activity. Toasts are read back through
 * AppHost.toast to check each validation step. The steps must run in the order written, because
 * each assertion reads the latest toast or the current top screen.
 */
package com.sys.memoir.activity;

import android.support.v7.widget.SwitchCompat;

import com.sys.memoir.AppHost;
import com.sys.memoir.R;
import com.sys.memoir.wxapi.WeChatApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.sys.memoir.AppHost.prefs;
import static com.sys.memoir.AppHost.toast;
import static com.sys.memoir.activity.AuthSteps.atLogin;
import static com.sys.memoir.activity.AuthSteps.logIn;
import static com.sys.memoir.activity.AuthSteps.sendCode;
import static com.sys.memoir.activity.AuthSteps.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountAndSafeActivityTest {

    /**
     * Needs the memoir list on top, since settings taps its menu item. It then opens the account
     * row and hands back the AccountAndSafeActivity that host.open expects.
     */
    private static AccountAndSafeActivity accountScreen(AppHost host) {
        settings(host);
        return host.open(R.id.account_safe, AccountAndSafeActivity.class);
    }

    /**
     * Reads a bind switch's checked state; the cast assumes the id belongs to a SwitchCompat.
     */
    private static boolean on(AccountAndSafeActivity screen, int switchId) {
        return ((SwitchCompat) screen.findViewById(switchId)).isChecked();
    }

    @Test
    public void theSwitchesShowWhatIsBoundAndTheRowsOpenTheirScreens() {
        AppHost host = AppHost.signedIn();
        AccountAndSafeActivity account = accountScreen(host);
        // A signed-in user has a phone bound and no WeChat account, so the phone switch is on and
        // the WeChat one is off.
        assertTrue(on(account, R.id.sw_phone_bind));
        assertFalse(on(account, R.id.sw_wei_xin_bind));
        // With a phone already bound, tapping the phone row gives a toast rather than a new
        // screen.
        host.click(R.id.phone_bind);
        assertEquals("您已绑定手机号！", toast());
        host.open(R.id.change_password, AccountBindActivity.class);
    }

    @Test
    public void aChangedPasswordEndsTheSessionAndTheNewOneLogsIn() {
        AppHost host = AppHost.signedIn();
        accountScreen(host);
        host.open(R.id.change_password, AccountBindActivity.class);
        // The checks run in this order: a malformed old password is refused on the device, then
        // mismatched new passwords, then a well-formed but wrong old password that the server
        // refuses, hence the wait.
        changePassword(host, "abc", "newpass9", "newpass9");
        assertEquals("密码格式不正确！", toast());
        changePassword(host, AppHost.PASSWORD, "newpass9", "newpass8");
        assertEquals("新密码不一致，请重新输入!", toast());
        changePassword(host, "wrong99", "newpass9", "newpass9");
        host.waitFor("the server's refusal", () -> "原密码错误".equals(toast()));
        // The correct old password returns the user to the phone login screen and leaves the
        // stored token as an empty string rather than removing it.
        changePassword(host, AppHost.PASSWORD, "newpass9", "newpass9");
        host.waitFor(RegisterAndLoginActivity.class);
        assertEquals("密码修改成功，请重新登录", toast());
        assertEquals("", prefs().getString("accessToken", null));
        // The new password now logs in. Backing out of the list leaves no screen, so the screens
        // open before the change were closed.
        logIn(host, host.phone, "newpass9");
        host.back();
        assertNull("the screens before the change closed", host.top());
    }

    /**
     * Fills the three password fields and taps submit; each call overwrites what the previous call
     * typed.
     */
    private static void changePassword(AppHost host, String old, String password, String confirm) {
        host.type(R.id.ole_password, old);
        host.type(R.id.new_password, password);
        host.type(R.id.confirm_password, confirm);
        host.click(R.id.change_password);
    }

    @Test
    public void aBoundPhoneShowsOnTheAccountScreenAndTheListKeepsItsToken() throws Exception {
        // Signing in through the WeChat app alone gives an account with no phone bound.
        WeChatApp.install();
        AppHost host = atLogin();
        WeChatApp.logIn(host, "wx-phone");
        // The token is kept so the test can check later that binding a phone leaves the session
        // token that the memoir list passes on unchanged.
        String token = prefs().getString("accessToken", null);
        assertFalse(on(accountScreen(host), R.id.sw_phone_bind));
        host.open(R.id.phone_bind, BindingPhoneActivity.class);
        // The toasts show the order of validation: a bad phone, then a short password, then an
        // empty code, each before any request is sent.
        host.click(R.id.binding_phone);
        assertEquals("手机号码格式错误", toast());
        String phone = AppHost.newPhone();
        host.type(R.id.et_phoneNum, phone);
        // sendCode waits for the server to record an SMS code for this phone and returns it for
        // typing.
        String code = sendCode(host, R.id.btn_sendIdentifyingCode, phone);
        host.type(R.id.et_password, "abc12");
        host.click(R.id.binding_phone);
        assertEquals("密码必须是6-16位字母或数字！", toast());
        host.type(R.id.et_password, "bound123");
        host.click(R.id.binding_phone);
        assertEquals("验证码不能为空!", toast());
        host.type(R.id.identifyingCode_et, code);
        // The next bind request fails with 500. The screen must show the generic error and hide
        // its progress dialog, so that the same button can be tapped again.
        host.server.failNext("user/bandingPhone", 500);
        host.click(R.id.binding_phone);
        host.waitFor("the network error", () -> host.top().getString(R.string.error).equals(toast()));
        assertFalse(host.top(BindingPhoneActivity.class).progressDialog.isShowing());
        host.click(R.id.binding_phone);
        // The retry succeeds and returns to the account screen, whose phone switch now shows the
        // binding.
        AccountAndSafeActivity account = host.waitFor(AccountAndSafeActivity.class);
        assertEquals("绑定成功", toast());
        assertTrue(on(account, R.id.sw_phone_bind));

        // Two backs reach the memoir list; the create-memoir card must still carry the token read
        // before binding.
        host.back();
        host.back();
        host.open(R.id.memoirs_footer_item_cardView, CreateMemoirsActivity.class);
        assertEquals(token, host.top().getIntent().getStringExtra("token"));
    }
}
