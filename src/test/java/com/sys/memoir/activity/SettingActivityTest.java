/*
 * Covers the settings screen and the screens it opens: cache size and clearing, logout, the
 * agreement, about and guide rows, the WeChat recommendation and feedback. Every test starts
 * signed in through AppHost and reaches settings through AuthSteps.settings. Navigation goes
 * through host.open, which clicks a view and waits for the named activity. The feedback test
 * changes the memoir.server system property and the stored token to make the server fail in
 * different ways, and it restores the property in a finally block.
 */
package com.sys.memoir.activity;

import android.support.v4.view.ViewPager;
import android.text.format.Formatter;
import android.widget.ImageView;

import com.sys.memoir.AppHost;
import com.sys.memoir.R;
import com.sys.memoir.wxapi.WeChatApp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static com.sys.memoir.AppHost.prefs;
import static com.sys.memoir.AppHost.toast;
import static com.sys.memoir.activity.AuthSteps.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void theCacheSizeShowsAndClearingEmptiesGlidesDiskCache() throws Exception {
        AppHost host = AppHost.signedIn();
        // The memoir list's placeholder pictures go into the same cache before they show.
        host.waitFor("the memoir list's pictures", () -> ((ImageView) host.top().findViewById(R.id.cover)).getDrawable() != null
                && ((ImageView) host.top().findViewById(R.id.avatar)).getDrawable() != null);
        // image_manager_disk_cache is the folder Glide's default internal disk cache uses, and
        // mkdirs covers the case where nothing has been cached yet.
        File cache = new File(host.top().getCacheDir(), "image_manager_disk_cache");
        cache.mkdirs();
        // A 3000-byte file makes the total clearly non-zero, so the shown size must change after
        // clearing.
        Files.write(new File(cache, "cover.0").toPath(), new byte[3000]);
        SettingActivity setting = settings(host);
        // sizeOf is evaluated again on each poll, so the label must match the folder as it stands
        // when the screen settles.
        host.waitFor("the cache size",
                () -> Formatter.formatFileSize(setting, sizeOf(cache)).equals(host.text(R.id.cacheSize)));
        host.click(R.id.clear_cache);
        // After clearing, the label must read Formatter's text for zero bytes and the added file
        // must be gone.
        host.waitFor("the cache cleared", () -> Formatter.formatFileSize(setting, 0).equals(host.text(R.id.cacheSize)));
        assertFalse(new File(cache, "cover.0").exists());
    }

    /** Glide keeps its journal beside the cached files. */
    private static long sizeOf(File cache) {
        // Sums the lengths of the folder's direct entries; the test creates the folder before the
        // first call, so listFiles has a folder to list.
        long bytes = 0;
        for (File file : cache.listFiles()) {
            bytes += file.length();
        }
        return bytes;
    }

    @Test
    public void logoutClearsTheTokenAndLeavesOnlyTheLoginScreen() {
        AppHost host = AppHost.signedIn();
        settings(host);
        host.click(R.id.exit);
        // Logout asks for confirmation with the exit_message string before anything is cleared.
        host.confirm(host.top().getString(R.string.exit_message));
        host.top(LoginActivity.class);
        // The token is overwritten with an empty string rather than removed, so the null default
        // is not returned.
        assertEquals("", prefs().getString("accessToken", null));
        // Backing out of login leaves no activity, which shows that logout cleared every earlier
        // screen.
        host.back();
        assertNull(host.top());
    }

    @Test
    public void theRowsOpenTheAgreementAboutAndTheGuide() {
        AppHost host = AppHost.signedIn();
        settings(host);
        host.open(R.id.user_agreement, UserAgreementActivity.class);
        host.back();
        host.open(R.id.about_us, AboutUsActivity.class);
        host.back();
        ViewPager pages = host.open(R.id.guidance, UserGuidanceActivity.class).findViewById(R.id.guidance_viewpager);
        // The guide has three pages, and its enter button is used from the last one, index 2,
        // which returns to settings.
        assertEquals(3, pages.getAdapter().getCount());
        pages.setCurrentItem(2);
        host.settle();
        host.open(R.id.guide_enter_btn, SettingActivity.class);
    }

    @Test
    public void aboutShowsTheVersionRecommendsThroughWeChatAndAdviceOpensFeedback() throws Exception {
        AppHost host = AppHost.signedIn();
        settings(host);
        AboutUsActivity about = host.open(R.id.about_us, AboutUsActivity.class);
        assertEquals("版本:1.0", host.text(R.id.version_code));
        // Without WeChat installed, the recommendation is refused with a toast and no progress
        // dialog stays open.
        host.click(R.id.recommend_friends);
        assertEquals("您还未安装微信客户端！", toast());
        assertFalse(about.progressDialog.isShowing());
        WeChatApp.install();
        host.click(R.id.recommend_friends);
        // takeRequest returns what was sent to the simulated WeChat app, and the SDK's Req
        // constructor reads that back into a share message.
        SendMessageToWX.Req share = new SendMessageToWX.Req(WeChatApp.takeRequest(host));
        assertEquals("https://www.share.example/", ((WXWebpageObject) share.message.mediaObject).webpageUrl);
        assertFalse(about.progressDialog.isShowing());
        host.open(R.id.advice_to_us, GiveUsOpinionActivity.class);
    }

    @Test
    public void feedbackReachesTheServerAndItsRefusalShows() {
        AppHost host = AppHost.signedIn();
        settings(host);
        host.open(R.id.about_us, AboutUsActivity.class);
        host.open(R.id.advice_to_us, GiveUsOpinionActivity.class);
        host.type(R.id.opinion_et, "字再大一点");
        host.click(R.id.submit_suggestion_btn);
        host.waitFor("the success dialog", () -> host.screen().contains("反馈成功!"));
        List<String> received = host.server.suggestions();
        // The server stores each suggestion with a prefix, so only the end of the last one is
        // compared.
        assertTrue(received.get(received.size() - 1).endsWith(": 字再大一点"));
        host.confirm("反馈成功!");
        host.top(AboutUsActivity.class);

        GiveUsOpinionActivity left = host.open(R.id.advice_to_us, GiveUsOpinionActivity.class);
        // While the server's lock is held, the server cannot answer until the click and back are
        // done, so the reply arrives after the screen has closed. The reply must then hide the
        // dialog without showing success.
        synchronized (host.server) { // the server answers only once the user has left
            host.click(R.id.submit_suggestion_btn);
            host.back();
        }
        host.waitFor("the late reply", () -> !left.progressDialog.isShowing());
        assertFalse(host.screen(), host.screen().contains("反馈成功!"));

        host.open(R.id.advice_to_us, GiveUsOpinionActivity.class);
        // The base address is saved so the finally block can restore it for the later requests in
        // this test.
        String server = System.getProperty("memoir.server");
        System.setProperty("memoir.server", server + "files/"); // answers this route 404, with no JSON
        try {
            host.click(R.id.submit_suggestion_btn);
            host.waitFor("the failure", () -> host.top().getString(R.string.error).equals(toast()));
        } finally {
            System.setProperty("memoir.server", server);
        }
        // The failure must also close the progress dialog.
        assertFalse(host.top(GiveUsOpinionActivity.class).progressDialog.isShowing());
        host.back();

        // An unknown token makes the server refuse the submission with its login-expired message;
        // commit writes the value before the screen reads it.
        prefs().edit().putString("accessToken", "expired").commit();
        host.open(R.id.advice_to_us, GiveUsOpinionActivity.class);
        host.type(R.id.opinion_et, "再试一次");
        host.click(R.id.submit_suggestion_btn);
        host.waitFor("the server's refusal", () -> "登录已失效，请重新登录".equals(toast()));
    }
}
