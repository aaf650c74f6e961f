/*
 * Holds the shared sign-in steps: reaching the login screen from a cold start, submitting phone
 * and password, opening settings and requesting an SMS code. Each step first asserts the screen it
 * expects on top, so callers must chain the steps in the order a user would take them.
 */
package com.sys.memoir.activity;

import com.sys.memoir.AppHost;
import com.sys.memoir.R;
import com.sys.memoir.main.MainActivity;

import static org.junit.Assert.assertEquals;

/** The steps a user takes on the sign-in and account screens, shared by their tests. */
public final class AuthSteps {

    private AuthSteps() {
    }

    /** A later start with no token stored: the splash leads to the login screen. */
    public static AppHost atLogin() {
        // Clearing both start flags keeps the splash from leading to the intro. commit writes them
        // synchronously, before launch reads them.
        AppHost.prefs().edit().putBoolean("isFirstStart", false).putBoolean("wasNew", false).commit();
        AppHost host = AppHost.launch();
        // Two seconds covers the splash's delay before LoginActivity is checked.
        host.idleFor(2000);
        host.top(LoginActivity.class);
        return host;
    }

    /** On the login tab of the phone screen: types phone and password and taps "登录". */
    public static void submitLogin(AppHost host, String phone, String password) {
        host.type(R.id.login_phone_et, phone);
        host.type(R.id.login_password_et, password);
        host.click(R.id.btn_multi);
    }

    /** Logs in on the phone screen and waits for the memoir list. */
    public static MainActivity logIn(AppHost host, String phone, String password) {
        host.top(RegisterAndLoginActivity.class);
        submitLogin(host, phone, password);
        return host.waitFor(MainActivity.class);
    }

    /** The memoir list's menu item "设置". */
    public static SettingActivity settings(AppHost host) {
        host.top(MainActivity.class);
        host.tap(R.id.setting);
        return host.top(SettingActivity.class);
    }

    /** Taps the send-code button, waits for the server's code and checks the countdown starts. */
    public static String sendCode(AppHost host, int button, String phone) {
        host.click(button);
        // The code is read from the server's record, so the wait lasts until the request has
        // actually arrived.
        host.waitFor("an SMS code for " + phone, () -> host.server.lastSmsCode(phone) != null);
        // Once a code is sent, the button's label switches to the 60-second countdown.
        assertEquals("60秒后重发", host.text(button));
        return host.server.lastSmsCode(phone);
    }
}
