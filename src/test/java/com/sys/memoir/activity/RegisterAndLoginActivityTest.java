/*
 * Exercises the phone login screen end to end against the test server held by AppHost:
 * registering, logging in, resetting a password and the local input checks. Each test starts from
 * atLogin and opens the screen through phoneScreen. Tabs are switched by clicking links that
 * relabel the shared btn_multi button, and that label is how the tests tell which tab is active.
 * AuthSteps supplies sendCode, submitLogin and logIn, and results are read back from toasts,
 * shared preferences and the visible views.
 */
package com.sys.memoir.activity;

import android.widget.Button;

import com.sys.memoir.AppHost;
import com.sys.memoir.R;
import com.sys.memoir.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.sys.memoir.AppHost.prefs;
import static com.sys.memoir.AppHost.toast;
import static com.sys.memoir.activity.AuthSteps.atLogin;
import static com.sys.memoir.activity.AuthSteps.logIn;
import static com.sys.memoir.activity.AuthSteps.sendCode;
import static com.sys.memoir.activity.AuthSteps.submitLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegisterAndLoginActivityTest {

    /**
     * Clicks the phone_registerLogin control on the current screen and returns the
     * RegisterAndLoginActivity that opens.
     */
    private static RegisterAndLoginActivity phoneScreen(AppHost host) {
        return host.open(R.id.phone_registerLogin, RegisterAndLoginActivity.class);
    }

    @Test
    public void registeringReturnsToTheLoginTabWhereTheNewPasswordLogsIn() {
        AppHost host = atLogin();
        RegisterAndLoginActivity screen = phoneScreen(host);
        host.click(R.id.register_textview);
        assertEquals("注册", host.text(R.id.btn_multi));
        String phone = AppHost.newPhone();
        host.type(R.id.register_phone_et, phone);
        String code = sendCode(host, R.id.register_send_code_btn, phone);
        Button send = screen.findViewById(R.id.register_send_code_btn);
        // Halfway through a 60-second countdown, the send button is disabled and its label shows
        // 30 seconds left.
        host.idleFor(30000);
        assertEquals("30秒后重发", send.getText().toString());
        assertFalse(send.isEnabled());
        host.type(R.id.register_code_et, code);
        host.type(R.id.register_password_et, "newUser7");
        host.click(R.id.btn_multi);
        host.waitFor("the login tab", () -> "登录".equals(host.text(R.id.btn_multi)));
        assertTrue(screen.findViewById(R.id.login_phone_et).isShown());
        // The second 30 seconds finish the countdown, which keeps running after the tab switch, so
        // the button comes back enabled with its original label.
        host.idleFor(30000);
        assertEquals("发送验证码", send.getText().toString());
        assertTrue(send.isEnabled());
        logIn(host, phone, "newUser7");
    }

    @Test
    public void loggingInStoresTheUserAndAWrongPasswordShowsTheServersMessage() {
        AppHost host = atLogin();
        String phone = AppHost.newPhone();
        host.server.newUser(phone, AppHost.PASSWORD);
        RegisterAndLoginActivity screen = phoneScreen(host);
        // The wrong password is still six letters and digits, so it passes the local check and the
        // refusal comes from the server.
        submitLogin(host, phone, "wrong12");
        host.waitFor("the server's refusal", () -> "密码错误".equals(toast()));
        MainActivity main = logIn(host, phone, AppHost.PASSWORD);
        // A successful login must store the token and pass the same value to MainActivity as the
        // authorization extra, and bindWeChat is stored as the string 0.
        String token = prefs().getString("accessToken", "");
        assertFalse(token.isEmpty());
        assertEquals(token, main.getIntent().getStringExtra("authorization"));
        assertEquals(phone, prefs().getString("phone", null));
        assertEquals("0", prefs().getString("bindWeChat", null));
        // The login screen must be finished once the main screen is open.
        assertTrue(screen.isDestroyed());
    }

    @Test
    public void aResetPasswordLogsInAndTheOldOneNoLonger() {
        AppHost host = atLogin();
        String phone = AppHost.newPhone();
        host.server.newUser(phone, AppHost.PASSWORD);
        phoneScreen(host);
        host.click(R.id.forgetPw);
        assertEquals("找回密码", host.text(R.id.btn_multi));
        host.type(R.id.reset_phone_et, phone);
        // A code that was never requested must be refused by the server before a real one is sent.
        host.type(R.id.reset_code_et, "123456");
        host.type(R.id.reset_password_et, "renewed8");
        host.click(R.id.btn_multi);
        host.waitFor("the refusal of a code never sent", () -> "验证码错误".equals(toast()));
        host.type(R.id.reset_code_et, sendCode(host, R.id.reset_send_code_btn, phone));
        host.type(R.id.reset_password_et, "renewed8");
        host.click(R.id.btn_multi);
        host.waitFor("the login tab", () -> "登录".equals(host.text(R.id.btn_multi)));
        assertEquals("密码已重置，请重新登录", toast());
        // The old password must now be refused.
        submitLogin(host, phone, AppHost.PASSWORD);
        host.waitFor("the server's refusal", () -> "密码错误".equals(toast()));
        logIn(host, phone, "renewed8");
    }

    @Test
    public void thePhoneCodeAndPasswordChecksGiveTheirOwnMessages() {
        AppHost host = atLogin();
        RegisterAndLoginActivity screen = phoneScreen(host);
        String phone = AppHost.newPhone();
        // Each row is a phone, a password and the expected toast. An 11-digit phone can still fail
        // the format check and a 10-digit one fails too; passwords fail when empty, when shorter
        // than six, or when they contain an underscore.
        String[][] cases = {
                {"12345678901", "abc123", "手机号码格式错误！"},
                {"1391234567", "abc123", "手机号码格式错误！"},
                {phone, "", "密码不能为空！"},
                {phone, "abc12", "密码必须是6-16位字母或数字！"},
                {phone, "abc_123", "密码必须是6-16位字母或数字！"}};
        for (String[] c : cases) {
            submitLogin(host, c[0], c[1]);
            assertEquals(c[0] + " / " + c[1], c[2], toast());
            // Local failures never open the progress dialog, which shows that nothing was sent.
            assertFalse(c[0] + " / " + c[1], screen.progressDialog.isShowing());
        }
        // Sixteen characters is the upper bound and passes, so the request reaches the server,
        // which does not know the fresh phone number.
        submitLogin(host, phone, "abcdefgh12345678");
        host.waitFor("the server's answer", () -> "用户不存在".equals(toast()));

        host.click(R.id.register_textview);
        host.type(R.id.register_phone_et, "2345");
        // Send-code checks the phone format on its own, with a message that lacks the trailing
        // exclamation mark used on login.
        host.click(R.id.register_send_code_btn);
        assertEquals("手机号码格式错误", toast());
        host.type(R.id.register_phone_et, phone);
        host.type(R.id.register_password_et, "abc123");
        host.click(R.id.btn_multi);
        assertEquals("验证码不能为空！", toast());
        host.type(R.id.register_code_et, "123456");
        // A space breaks the letters-or-digits rule even though the length is within 6 to 16.
        host.type(R.id.register_password_et, "abc 123");
        host.click(R.id.btn_multi);
        assertEquals("密码必须是6-16位字母或数字！", toast());
        assertFalse(screen.progressDialog.isShowing());
    }
}
