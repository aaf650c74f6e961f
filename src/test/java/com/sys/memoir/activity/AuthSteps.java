package com.sys.memoir.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.sys.memoir.AppHost;
import com.sys.memoir.R;
import com.sys.memoir.main.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

/** The steps a user takes on the sign-in and account screens, shared by their tests. */
public final class AuthSteps {

    private static int phones;

    private AuthSteps() {
    }

    /** A phone number no user of the stand-in server has yet. */
    public static String newPhone() {
        return String.format(Locale.ROOT, "137%08d", ++phones);
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sysMemoirs", Context.MODE_PRIVATE);
    }

    /** A later start with no token stored: the splash leads to the login screen. */
    public static AppHost atLogin() {
        prefs().edit().putBoolean("isFirstStart", false).putBoolean("wasNew", false).commit();
        AppHost host = AppHost.launch();
        host.idleFor(2000);
        host.top(LoginActivity.class);
        return host;
    }

    /** Taps the view of the screen on top and lets the app run what the tap started. */
    public static void click(AppHost host, int id) {
        host.top().findViewById(id).performClick();
        host.settle();
    }

    public static void type(AppHost host, int id, String text) {
        ((TextView) host.top().findViewById(id)).setText(text);
    }

    public static String text(AppHost host, int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the view and returns the screen it opens. */
    public static <T extends Activity> T open(AppHost host, int id, Class<T> type) {
        click(host, id);
        return host.top(type);
    }

    /** On the login tab of the phone screen: types phone and password and taps "登录". */
    public static void submitLogin(AppHost host, String phone, String password) {
        type(host, R.id.login_phone_et, phone);
        type(host, R.id.login_password_et, password);
        click(host, R.id.btn_multi);
    }

    /** Logs in on the phone screen and waits for the memoir list. */
    public static MainActivity logIn(AppHost host, String phone, String password) {
        host.top(RegisterAndLoginActivity.class);
        submitLogin(host, phone, password);
        return host.waitFor(MainActivity.class);
    }

    /** The memoir list's menu item "设置". */
    public static SettingActivity settings(AppHost host) {
        Toolbar toolbar = host.top(MainActivity.class).findViewById(R.id.my_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.setting, 0);
        return host.top(SettingActivity.class);
    }

    /** Taps the send-code button, waits for the server's code and checks the countdown starts. */
    public static String sendCode(AppHost host, int button, String phone) {
        click(host, button);
        host.waitFor("an SMS code for " + phone, () -> host.server.lastSmsCode(phone) != null);
        TextView view = host.top().findViewById(button);
        assertEquals("60秒后重发", view.getText().toString());
        return host.server.lastSmsCode(phone);
    }
}
