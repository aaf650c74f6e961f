/*
 * Robolectric tests of the memoir list screen. They cover the header, a card per person with its
 * story count, the placeholder card that shows when there is no person, and the add card. They
 * also cover the one-time beginner guide, pull-down reload, long-press deletion and the settings
 * menu. People and events are stored through the server's routes, and AppHost.restart starts a new
 * MainActivity that loads them.
 */
package com.sys.memoir.main;

import android.support.v7.widget.RecyclerView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.sys.memoir.AppHost;
import com.sys.memoir.R;
import com.sys.memoir.activity.AuthSteps;
import com.sys.memoir.eventlists.Timeline;
import com.sys.memoir.http.MemoirListPara;
import com.sys.memoir.http.RxHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.sys.memoir.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void theListShowsTheHeaderACardPerMemoirInBothTitleFormsAndTheAddCard() throws Exception {
        AppHost host = AppHost.signedIn();
        MainActivity empty = host.top(MainActivity.class);
        // With no person the list has three rows: the header, the placeholder card 我的回想录 with a
        // count of 0, and the add card.
        host.waitFor("the list", () -> Timeline.rows(empty).size() == 3);
        assertEquals("0", text(MemoirSteps.card(empty, "我的回想录"), R.id.story_count));

        Timeline wang = new Timeline(host);
        wang.addEvent("往事", "1970-05-01");
        wang.addEvent("往事", "1980-06-01");
        // A person with only an appellation gets the card title 外婆的回想录.
        MemoirSteps.addPerson(new JSONObject().put("appellation", "外婆"));
        // The events and the second person were added behind the running screen, so a restart
        // makes the new list load them.
        AppHost later = AppHost.restart();
        MainActivity main = later.top(MainActivity.class);
        later.waitFor("two cards", () -> MemoirSteps.card(main, "外婆的回想录") != null);
        assertEquals("2", text(MemoirSteps.card(main, "王秀英的回想录"), R.id.story_count));
        assertEquals("0", text(MemoirSteps.card(main, "外婆的回想录"), R.id.story_count));
        assertEquals(Timeline.rows(main).get(0), Timeline.row(main, main.getString(R.string.memoirs_intro)));
        RecyclerView list = main.findViewById(R.id.swipe_target);
        // Index 3 comes after the header and the two cards, so the add card must sit there.
        list.scrollToPosition(3);
        later.settle();
        assertNotNull(later.screen(), Timeline.row(main, main.getString(R.string.add_memoir)));
        assertNull(MemoirSteps.card(main, "我的回想录"));
    }

    @Test
    public void theBeginnerGuideShowsOnceOnTheFirstVisit() {
        AppHost.signedIn();
        assertNull(ShadowDialog.getLatestDialog());
        // wasNew set before the restart makes the guide show. The second restart shows no dialog,
        // so the guide only shows once.
        AppHost.prefs().edit().putBoolean("wasNew", true).commit();
        AppHost first = AppHost.restart();
        assertTrue(first.screen(), first.screen().contains(first.top().getString(R.string.beginner_guide_title)));
        first.click(R.id.beginner_guide_ok);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ShadowDialog.reset();
        assertNull(AppHost.restart().screen(), ShadowDialog.getLatestDialog());
    }

    @Test
    public void pullingTheListDownReloadsIt() throws Exception {
        AppHost host = AppHost.signedIn();
        MainActivity main = host.top(MainActivity.class);
        host.waitFor("the list", () -> MemoirSteps.card(main, "我的回想录") != null);
        MemoirSteps.addPerson(new JSONObject().put("surname", "赵").put("name", "一曼"));
        // A second of idling without a pull must not show the new person; only the pull-down below
        // reloads the list.
        host.idleFor(1000);
        assertNull(MemoirSteps.card(main, "赵一曼的回想录"));

        Timeline.pullDown(main.findViewById(R.id.swipeToLoadLayout));
        host.waitFor("the new card", () -> MemoirSteps.card(main, "赵一曼的回想录") != null);
        assertFalse(((SwipeToLoadLayout) main.findViewById(R.id.swipeToLoadLayout)).isRefreshing());
    }

    @Test
    public void aLongPressedMemoirGoesOnceTheDeleteIsConfirmed() throws Exception {
        AppHost host = AppHost.signedIn();
        MemoirSteps.addPerson(new JSONObject().put("surname", "钱").put("name", "学森"));
        MemoirSteps.addPerson(new JSONObject().put("surname", "孙").put("name", "立人"));
        MainActivity main = host.top(MainActivity.class);
        Timeline.pullDown(main.findViewById(R.id.swipeToLoadLayout));
        host.waitFor("the cards", () -> MemoirSteps.card(main, "孙立人的回想录") != null);
        String question = main.getString(R.string.delete_message);

        MemoirSteps.card(main, "钱学森的回想录").performLongClick();
        assertTrue(host.screen(), host.screen().contains(question));
        // button2 is the dialog's negative button, so the card must survive the cancel.
        host.click(android.R.id.button2);
        host.idleFor(1000);
        assertNotNull(MemoirSteps.card(main, "钱学森的回想录"));
        MemoirSteps.card(main, "钱学森的回想录").performLongClick();
        host.confirm(question);
        host.waitFor("the card to go", () -> MemoirSteps.card(main, "钱学森的回想录") == null);
        assertNotNull(MemoirSteps.card(main, "孙立人的回想录"));
        MemoirSteps.card(main, "孙立人的回想录").performLongClick();
        host.confirm(question);
        // Deleting the last person brings back the placeholder card, and the server's memoir list
        // is then empty.
        host.waitFor("the placeholder", () -> MemoirSteps.card(main, "我的回想录") != null);
        assertEquals(0, RxHelper.getDefault().findMemoirList(Timeline.auth(),
                new MemoirListPara(1, 0)).blockingFirst().data.size());
    }

    @Test
    public void settingsOpenFromTheMenu() {
        AuthSteps.settings(AppHost.signedIn());
    }
}
