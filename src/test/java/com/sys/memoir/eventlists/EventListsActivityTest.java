/*
 * Robolectric tests of the timeline screen, driven from the memoir list through Timeline. The
 * tests check how rows show each event type and date type, including the age worked out from the
 * person's birth date. They cover paging by pull-down refresh and pull-up load-more, including an
 * empty page and a failed page. They also cover long-press deletion, answering a question event,
 * and sharing when WeChat is absent.
 */
package com.sys.memoir.eventlists;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sys.memoir.AppHost;
import com.sys.memoir.R;
import com.sys.memoir.activity.MediaDevice;
import com.sys.memoir.createvent.CreateEventActivity;
import com.sys.memoir.http.RxHelper;
import com.sys.memoir.main.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static com.sys.memoir.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class EventListsActivityTest {

    @Test
    public void theTimelineShowsThePersonAndOneRowPerEventByType() throws Exception {
        Timeline t = new Timeline();
        t.addEvent("参军", "1970-05-01");
        // The person is born in 1950, so 文革开始 in 1966 shows 16岁 and the own event in 1970 shows
        // 20岁. Type 2 events are platform history and type 3 events are questions.
        t.host.server.addPlatformEvent(t.personId, 2, "文革开始", "1966-05-16", MediaDevice.picture(40, 30));
        t.host.server.addPlatformEvent(t.personId, 2, "没有图的历史", "1967-01-01", null);
        t.host.server.addPlatformEvent(t.personId, 3, "您还记得第一次上学吗？", null, null);
        EventListsActivity timeline = t.open();

        assertEquals("王秀英的回想录", t.host.text(R.id.my_toolbar_title));
        View header = Timeline.rows(timeline).get(0);
        assertEquals("王秀英", text(header, R.id.nickName));
        View own = Timeline.row(timeline, "参军");
        assertNotNull(own.findViewById(R.id.character_memoirs_item));
        assertEquals("20岁 1970 05月01日", text(own, R.id.age) + text(own, R.id.ageName) + " " + text(own, R.id.year)
                + " " + text(own, R.id.time));
        View historical = Timeline.row(timeline, "文革开始");
        assertEquals("16岁 1966年", text(historical, R.id.age) + text(historical, R.id.ageName) + " "
                + text(historical, R.id.time));
        assertNull("a historical event without a picture is left out", Timeline.row(timeline, "没有图的历史"));
        assertNotNull(Timeline.row(timeline, "您还记得第一次上学吗？").findViewById(R.id.question_memoirs_item));
        // The four rows are the header, 参军, 文革开始 and the question; the picture-less history event
        // is not among them.
        assertEquals(4, Timeline.rows(timeline).size());
        assertEquals("1950-03-07", AppHost.prefs().getString("birthday", null));
    }

    @Test
    public void eachDateTypeShowsItsTimeAndAgeOnTheTimelineAndItsTimeOnTheDetail() throws Exception {
        Timeline t = new Timeline();
        // Ages are counted from the 1950-03-07 birthday. A type 2 event in 1978 gives 28岁, and a
        // type 3 event in 1950-03 gives "出生-". The decade case and the 1948 date case show the
        // year in the age field, followed by "-".
        String[][] cases = {
                // date type, date as the app sends it, title; age, year and time on the row; time on the detail
                {"1", "1980", "下海", "1980", "-", "1980年代", "1980年代"},
                {"2", "1978", "参军", "28岁", "1978", "1978年", "1978年"},
                {"3", "195003", "满月", "出生-", "1950", "1950年03月", "1950年03月"},
                {"4", "1948-06-01", "父母成婚", "1948", "-", "06月01日", "1948年06月01日"}};
        for (String[] c : cases) {
            t.addEvent(c[2], Integer.parseInt(c[0]), c[1]);
        }
        EventListsActivity timeline = t.open();
        for (String[] c : cases) {
            View row = Timeline.row(timeline, c[2]);
            assertEquals(c[2], c[3] + " " + c[4] + " " + c[5],
                    text(row, R.id.age) + text(row, R.id.ageName) + " " + text(row, R.id.year) + " " + text(row, R.id.time));
        }
        // Each detail is closed with back so that the next detail() call finds the timeline on
        // top.
        for (String[] c : cases) {
            assertEquals("时间：" + c[6], text(t.detail(c[2]).findViewById(R.id.event_info_heard_item), R.id.time));
            t.host.back();
        }
    }

    @Test
    public void withoutABirthYearAnEventShowsItsYearAloneAndAnEventOfAnUnknownTypeShowsNothing() throws Exception {
        Timeline t = new Timeline();
        // The person is given a decade-only birth date, so no birth year is known; the 1978 event
        // then shows "1978 -" in place of an age.
        RxHelper.getDefault().updatePersonInfo(Timeline.auth(), Timeline.json(new JSONObject()
                .put("personId", t.personId).put("birthDateType", 1).put("birthDecade", "1950"))).blockingFirst();
        t.addEvent("参军", "1978-03-07");
        // A platform event of type 4 is not one of the types the timeline shows, so no row is
        // expected for it.
        t.host.server.addPlatformEvent(t.personId, 4, "新类型的事", null, null);
        EventListsActivity timeline = t.open();

        View own = Timeline.row(timeline, "参军");
        assertEquals("1978 -", text(own, R.id.age) + text(own, R.id.ageName) + " " + text(own, R.id.year));
        assertNull(Timeline.row(timeline, "新类型的事"));
    }

    @Test
    public void pullingDownRefreshesAndPullingUpAppendsTheNextPageUntilAnEmptyOne() throws Exception {
        Timeline t = new Timeline();
        for (int i = 0; i < 20; i++) {
            t.addEvent("第" + i + "件事", (1960 + i) + "-01-01");
        }
        EventListsActivity timeline = t.open();
        RecyclerView list = (RecyclerView) timeline.findViewById(R.id.swipe_target);
        // 20 events plus the header row make 21 items, so the first page is full.
        assertEquals(21, list.getAdapter().getItemCount());

        t.addEvent("更早的事", "1955-01-01");
        Timeline.pullDown(timeline.findViewById(R.id.swipeToLoadLayout));
        t.host.waitFor("the refreshed first row", () -> Timeline.row(timeline, "更早的事") != null);
        // After the refresh the count is still 21: the 1955 event now comes first, and 第19件事 is
        // pushed to the next page.
        assertEquals(21, list.getAdapter().getItemCount());

        pullUp(t, list);
        // The second page brings the one event that was pushed out, giving 22 items; scrolling to
        // index 21 attaches its row.
        t.host.waitFor("the second page", () -> list.getAdapter().getItemCount() == 22);
        list.scrollToPosition(21);
        t.host.idleFor(100);
        assertNotNull("the page is appended", Timeline.row(timeline, "第19件事"));
        assertNull(AppHost.toast());

        pullUp(t, list);
        t.host.waitFor("the empty page's message",
                () -> timeline.getString(R.string.no_data).equals(AppHost.toast()));
        assertEquals(22, list.getAdapter().getItemCount());
    }

    @Test
    public void aPageThatFailedToLoadComesWithTheNextPullUp() throws Exception {
        Timeline t = new Timeline();
        // With 21 events a second page of exactly one event exists. After the failed pull-up, the
        // next one must still fetch that page and reach 22 items.
        for (int i = 0; i < 21; i++) {
            t.addEvent("第" + i + "件事", (1960 + i) + "-01-01");
        }
        EventListsActivity timeline = t.open();
        RecyclerView list = (RecyclerView) timeline.findViewById(R.id.swipe_target);

        t.host.server.failNext("event/getEventListByPersonId", 500);
        pullUp(t, list);
        t.host.waitFor("the failure's message", () -> AppHost.toast() != null);
        pullUp(t, list);
        t.host.waitFor("the second page", () -> list.getAdapter().getItemCount() == 22);
    }

    @Test
    public void aLongPressedEventIsDeletedOnTheServerAndFromTheListAndTheMemoirCountFollows() throws Exception {
        Timeline t = new Timeline();
        t.addEvent("参军", "1970-05-01");
        t.addEvent("结婚", "1975-10-01");
        EventListsActivity timeline = t.open();

        // The first long-press delete is made to fail, and the row must stay on the list; the
        // second delete is allowed to succeed.
        t.host.server.failNext("event/deleteEvent", 500);
        Timeline.row(timeline, "参军").findViewById(R.id.character_memoirs_item).performLongClick();
        t.host.confirm("是否删除该事件！");
        t.host.waitFor("the failure's message", () -> AppHost.toast() != null);
        assertNotNull(Timeline.row(timeline, "参军"));

        Timeline.row(timeline, "参军").findViewById(R.id.character_memoirs_item).performLongClick();
        t.host.confirm("是否删除该事件！");
        t.host.waitFor("the row to go", () -> Timeline.row(timeline, "参军") == null);
        assertNotNull(Timeline.row(timeline, "结婚"));
        assertEquals(1, t.stored().size());

        t.host.back();
        MainActivity main = t.host.top(MainActivity.class);
        // Back on the memoir list, the card's story_count must drop to 1 once the list reloads.
        t.host.waitFor("the count of 1", () -> "1".equals(text(Timeline.row(main, "王秀英的回想录"), R.id.story_count)));
    }

    @Test
    public void anAnsweredQuestionBecomesTheOwnEventOnTheTimeline() throws Exception {
        Timeline t = new Timeline();
        // A type 3 platform event is a question. Tapping it opens the editor with the question as
        // the title.
        t.host.server.addPlatformEvent(t.personId, 3, "第一次上学", null, null);
        EventListsActivity timeline = t.open();

        Timeline.row(timeline, "第一次上学").findViewById(R.id.question_memoirs_item).performClick();
        t.host.settle();
        t.host.top(CreateEventActivity.class);
        assertEquals("第一次上学", t.host.text(R.id.title));
        Timeline.write(t.host, "第一次上学", "背着布书包");
        // Date type 2 with year 1957 is why the answered row's time reads 1957年.
        Timeline.chooseDate(t.host, 2, "1957");
        t.host.tap(R.id.complete);

        // The content 背着布书包 is waited for, because the question row shows the title 第一次上学 before
        // the answer comes in too.
        t.host.waitFor("the answered question", () -> t.host.top() == timeline
                && Timeline.row(timeline, "背着布书包") != null);
        View answered = Timeline.row(timeline, "第一次上学");
        assertNotNull(answered.findViewById(R.id.character_memoirs_item));
        assertEquals("1957年", text(answered, R.id.time));
    }

    @Test
    public void sharingTheTimelineOrAnEventReachesTheWeChatSdkWhichFindsNoWeChat() throws Exception {
        Timeline t = new Timeline();
        t.addEvent("参军", "1970-05-01");
        t.open();
        t.host.tap(R.id.share);
        share(t, R.id.circle_of_friends);
        t.detail("参军");
        t.host.click(R.id.share);
        share(t, R.id.wexin_friends);
    }

    @Test
    public void aTimelineWhosePersonFailedToLoadCanBeSharedAndItsEventsAskForThePerson() throws Exception {
        Timeline t = new Timeline();
        t.addEvent("参军", "1970-05-01");
        // The person load fails, yet sharing still works. After a refresh, tapping an event shows
        // no_memoir_info instead of opening the detail.
        t.host.server.failNext("memoir/getPersonInfo", 500);
        EventListsActivity timeline = t.open();
        t.host.tap(R.id.share);
        share(t, R.id.circle_of_friends);
        ShadowDialog.getLatestDialog().dismiss();

        Timeline.pullDown(timeline.findViewById(R.id.swipeToLoadLayout));
        t.host.waitFor("the refreshed row", () -> Timeline.row(timeline, "参军") != null);
        Timeline.row(timeline, "参军").findViewById(R.id.character_memoirs_item).performClick();
        t.host.settle();
        assertEquals(timeline.getString(R.string.no_memoir_info), AppHost.toast());
    }

    /**
     * The share dialog must stay open after the failure, so the caller can share again or dismiss
     * it.
     */
    private static void share(Timeline t, int target) {
        t.host.click(target);
        assertEquals("您还未安装微信客户端！", AppHost.toast());
        assertTrue("the share dialog stays", ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Scrolls to the last item so the load-more footer can start, then drags up across 80% of the
     * layout that sits two levels above the list.
     */
    private static void pullUp(Timeline t, RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        t.host.idleFor(500);
        View layout = (View) list.getParent().getParent();
        Timeline.drag(layout, -layout.getHeight() * 0.8f);
        t.host.settle();
    }
}
