/*
 * Checks where the splash screen leads from stored preferences: the guide on first start, login
 * without a token, the memoir list with a token the server knows, and login with one it rejects.
 * AppHost.launch starts the app again, and the second launch in the first test must skip the
 * guide.
 */
package com.sys.memoir.activity;

import com.sys.memoir.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void firstStartShowsTheGuideAndALaterStartWithoutTokenTheLogin() {
        AppHost.launch().top(GuideActivity.class);

        AppHost later = AppHost.launch();
        later.top(SplashActivity.class);
        // The splash waits before moving on, and 2000 ms of idle is enough to reach the next
        // screen.
        later.idleFor(2000);
        later.top(LoginActivity.class);
    }

    @Test
    public void aStoredTokenTheServerKnowsOpensTheMemoirList() {
        AppHost host = AppHost.signedIn();
        assertEquals(host.phone, AppHost.prefs().getString("phone", null));
    }

    @Test
    public void aStoredTokenTheServerDoesNotKnowLeadsToLogin() {
        // isFirstStart false skips the guide, so only the token decides the route.
        AppHost.prefs().edit().putBoolean("isFirstStart", false).putString("accessToken", "unknown").commit();
        AppHost host = AppHost.launch();
        host.idleFor(2000);
        host.waitFor(LoginActivity.class);
    }
}
