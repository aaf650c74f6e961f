package com.sys.memoir.activity;

import android.widget.Button;

import com.sys.memoir.AppHost;
import com.sys.memoir.R;
import com.sys.memoir.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.sys.memoir.activity.AuthSteps.atLogin;
import static com.sys.memoir.activity.AuthSteps.click;
import static com.sys.memoir.activity.AuthSteps.logIn;
import static com.sys.memoir.activity.AuthSteps.newPhone;
import static com.sys.memoir.activity.AuthSteps.open;
import static com.sys.memoir.activity.AuthSteps.prefs;
import static com.sys.memoir.activity.AuthSteps.sendCode;
import static com.sys.memoir.activity.AuthSteps.submitLogin;
import static com.sys.memoir.activity.AuthSteps.text;
import static com.sys.memoir.activity.AuthSteps.toast;
import static com.sys.memoir.activity.AuthSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegisterAndLoginActivityTest {

    private static RegisterAndLoginActivity phoneScreen(AppHost host) {
        return open(host, R.id.phone_registerLogin, RegisterAndLoginActivity.class);
    }

    @Test
    public void registeringReturnsToTheLoginTabWhereTheNewPasswordLogsIn() {
        AppHost host = atLogin();
        RegisterAndLoginActivity screen = phoneScreen(host);
        click(host, R.id.register_textview);
        assertEquals("注册", text(host, R.id.btn_multi));
        String phone = newPhone();
        type(host, R.id.register_phone_et, phone);
        String code = sendCode(host, R.id.register_send_code_btn, phone);
        Button send = screen.findViewById(R.id.register_send_code_btn);
        host.idleFor(30000);
        assertEquals("30秒后重发", send.getText().toString());
        assertFalse(send.isEnabled());
        type(host, R.id.register_code_et, code);
        type(host, R.id.register_password_et, "newUser7");
        click(host, R.id.btn_multi);
        host.waitFor("the login tab", () -> "登录".equals(text(host, R.id.btn_multi)));
        assertTrue(screen.findViewById(R.id.login_phone_et).isShown());
        host.idleFor(30000);
        assertEquals("发送验证码", send.getText().toString());
        assertTrue(send.isEnabled());
        logIn(host, phone, "newUser7");
    }

    @Test
    public void loggingInStoresTheUserAndAWrongPasswordShowsTheServersMessage() {
        AppHost host = atLogin();
        String phone = newPhone();
        host.server.newUser(phone, AppHost.PASSWORD);
        RegisterAndLoginActivity screen = phoneScreen(host);
        submitLogin(host, phone, "wrong12");
        host.waitFor("the server's refusal", () -> "密码错误".equals(toast()));
        MainActivity main = logIn(host, phone, AppHost.PASSWORD);
        String token = prefs().getString("accessToken", "");
        assertFalse(token.isEmpty());
        assertEquals(token, main.getIntent().getStringExtra("authorization"));
        assertEquals(phone, prefs().getString("phone", null));
        assertEquals("0", prefs().getString("bindWeChat", null));
        assertTrue(screen.isDestroyed());
    }

    @Test
    public void aResetPasswordLogsInAndTheOldOneNoLonger() {
        AppHost host = atLogin();
        String phone = newPhone();
        host.server.newUser(phone, AppHost.PASSWORD);
        phoneScreen(host);
        click(host, R.id.forgetPw);
        assertEquals("找回密码", text(host, R.id.btn_multi));
        type(host, R.id.reset_phone_et, phone);
        type(host, R.id.reset_code_et, sendCode(host, R.id.reset_send_code_btn, phone));
        type(host, R.id.reset_password_et, "renewed8");
        click(host, R.id.btn_multi);
        host.waitFor("the login tab", () -> "登录".equals(text(host, R.id.btn_multi)));
        assertEquals("密码已重置，请重新登录", toast());
        submitLogin(host, phone, AppHost.PASSWORD);
        host.waitFor("the server's refusal", () -> "密码错误".equals(toast()));
        logIn(host, phone, "renewed8");
    }

    @Test
    public void thePhoneCodeAndPasswordChecksGiveTheirOwnMessages() {
        AppHost host = atLogin();
        RegisterAndLoginActivity screen = phoneScreen(host);
        String phone = newPhone();
        String[][] cases = {
                {"12345678901", "abc123", "手机号码格式错误！"},
                {"1391234567", "abc123", "手机号码格式错误！"},
                {phone, "", "密码不能为空！"},
                {phone, "abc12", "密码必须是6-16位字母或数字！"},
                {phone, "abc_123", "密码必须是6-16位字母或数字！"}};
        for (String[] c : cases) {
            submitLogin(host, c[0], c[1]);
            assertEquals(c[0] + " / " + c[1], c[2], toast());
            assertFalse(c[0] + " / " + c[1], screen.progressDialog.isShowing());
        }
        submitLogin(host, phone, "abcdefgh12345678");
        host.waitFor("the server's answer", () -> "用户不存在".equals(toast()));

        click(host, R.id.register_textview);
        type(host, R.id.register_phone_et, "2345");
        click(host, R.id.register_send_code_btn);
        assertEquals("手机号码格式错误", toast());
        type(host, R.id.register_phone_et, phone);
        type(host, R.id.register_password_et, "abc123");
        click(host, R.id.btn_multi);
        assertEquals("验证码不能为空！", toast());
        type(host, R.id.register_code_et, "123456");
        type(host, R.id.register_password_et, "abc 123");
        click(host, R.id.btn_multi);
        assertEquals("密码必须是6-16位字母或数字！", toast());
        assertFalse(screen.progressDialog.isShowing());
    }
}
