/*
 * Test helpers that set up server data the way the app does. The constructor adds a person for the
 * signed-in user, and addEvent and upload call the same RxHelper routes with the stored access
 * token. Navigation helpers then drive the real screens: open goes from the memoir list to this
 * person's timeline, detail taps a row, and write and chooseDate fill the editor. row, shows and
 * drag find views by their visible text and send synthetic touches, so a row can only be found
 * while it is attached to the RecyclerView.
 */
package com.sys.memoir.eventlists;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.sys.memoir.AppHost;
import com.sys.memoir.R;
import com.sys.memoir.activity.ChooseTimeActivity;
import com.sys.memoir.createvent.CreateEventActivity;
import com.sys.memoir.data.bean.PersonEventList;
import com.sys.memoir.data.bean.QNToken;
import com.sys.memoir.eventinfo.EventInfoActivity;
import com.sys.memoir.http.EventListByPersonIdPara;
import com.sys.memoir.http.GetQnTokenPara;
import com.sys.memoir.http.RxHelper;
import com.sys.memoir.main.MainActivity;
import com.sys.memoir.main.MemoirSteps;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import static org.junit.Assert.assertTrue;

/** Puts a person on the server as the user (through the server's own routes) and opens its timeline. */
public class Timeline {

    /**
     * personId is the id the server returned for the person added in the constructor; every event
     * call sends it.
     */
    public final AppHost host;
    public final String personId;

    /** A signed-in user with one person ("王秀英", born 1950-03-07), its timeline not yet open. */
    public Timeline() throws Exception {
        this(AppHost.signedIn());
    }

    public Timeline(AppHost host) throws Exception {
        this.host = host;
        // The person is always 王秀英 with a full birth date (type 4), which gives the card title
        // 王秀英的回想录 that open() looks for.
        personId = MemoirSteps.addPerson(new JSONObject().put("surname", "王").put("name", "秀英")
                .put("birthDateType", 4).put("birthday", "1950-03-07"));
    }

    public static String auth() {
        // The token is read from the preferences left by sign-in.
        return "Bearer " + AppHost.prefs().getString("accessToken", null);
    }

    public static RequestBody json(JSONObject body) {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());
    }

    /** Stores an own event dated "yyyy-MM-dd" with these uploaded resources; returns its id. */
    public String addEvent(String title, String date, String... resourceIds) throws Exception {
        return addEvent(title, 4, date, resourceIds);
    }

    /** Stores an own event of this date type, dated as the app writes it (e.g. type 3 "197803"). */
    public String addEvent(String title, int dateType, String date, String... resourceIds) throws Exception {
        // The key is chosen by dateType - 1: 1 gives eventDecade and 4 gives eventDate. A type
        // outside 1 to 4 throws ArrayIndexOutOfBoundsException.
        String[] keys = {"eventDecade", "eventYear", "eventMonth", "eventDate"};
        JSONObject body = new JSONObject().put("personId", personId).put("eventDateType", dateType)
                .put(keys[dateType - 1], date).put("eventTitle", title).put("eventContent", title + "的经过");
        // The resourceIds field is only sent when at least one id is given.
        if (resourceIds.length > 0) {
            body.put("resourceIds", new JSONArray(Arrays.asList(resourceIds)));
        }
        // blockingFirst makes the call synchronous, so the event is stored before the test goes
        // on; the response's data is the new event's id.
        return (String) RxHelper.getDefault().addEvent(auth(), json(body)).blockingFirst().data;
    }

    /** The person's events as the server keeps them now (the first page, own and the platform's). */
    public List<PersonEventList> stored() {
        // Only one page is read, so tests that count stored events keep them within it.
        return RxHelper.getDefault().getEventListByPersonId(auth(), new EventListByPersonIdPara(personId, 1, 0, 20))
                .blockingFirst().data;
    }

    /** Uploads a file as the app does (a Qiniu token, then the real SDK); returns the resource id. */
    public static String upload(int fileType, String suffix, byte[] bytes) throws Exception {
        QNToken.DataBean token = RxHelper.getDefault().getQNToken(auth(), new GetQnTokenPara(fileType, suffix))
                .blockingFirst().data;
        // syncPut blocks until the upload ends, and the resource id is taken from the data.id
        // field of the upload's JSON response.
        return RxHelper.uploadManager().syncPut(bytes, token.uploadKey, token.uploadToken, null).response
                .getJSONObject("data").getString("id");
    }

    /** From the timeline: taps the event's row and waits for its detail. */
    public EventInfoActivity detail(String title) {
        // The timeline must be on top and the row attached, or row() returns null and this throws.
        row(host.top(EventListsActivity.class), title).findViewById(R.id.character_memoirs_item).performClick();
        EventInfoActivity detail = host.top(EventInfoActivity.class);
        host.waitFor("the event", () -> !detail.progressDialog.isShowing());
        return detail;
    }

    public EventListsActivity open() {
        return open(host, "王秀英的回想录");
    }

    /** From the memoir list: pulls it down until the card with this title shows, then taps the card. */
    public static EventListsActivity open(AppHost host, String title) {
        MainActivity main = host.top(MainActivity.class);
        SwipeToLoadLayout list = (SwipeToLoadLayout) main.findViewById(R.id.swipeToLoadLayout);
        View card;
        // Again while the first load, asked before the person was added, comes in after the refresh
        for (int i = 0; (card = row(main, title)) == null; i++) {
            assertTrue("no card " + title + " after 3 pulls: " + host.screen(), i < 3);
            pullDown(list);
            host.waitFor("the refreshed memoir list", () -> !list.isRefreshing());
        }
        card.findViewById(R.id.memoirs_item_cardView).performClick();
        EventListsActivity timeline = host.top(EventListsActivity.class);
        // Returns only after the timeline's progress dialog has closed, so the first page's rows
        // are in place.
        host.waitFor("the timeline", () -> !timeline.progressDialog.isShowing());
        return timeline;
    }

    /** The list row (a child of the visible RecyclerView) that shows this text, or null. */
    public static View row(Activity activity, String text) {
        // Returns the first attached row whose subtree shows the text. Rows that are scrolled off
        // screen are not children, so they are never found.
        for (View item : rows(activity)) {
            if (shows(item, text)) {
                return item;
            }
        }
        return null;
    }

    public static List<View> rows(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.swipe_target);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static boolean shows(View view, String text) {
        // The text must match exactly; the search goes depth-first through every child of a
        // ViewGroup.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A finger drags down from the top of the view (dy > 0) or up from its bottom (dy < 0). */
    public static void drag(View view, float dy) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // The finger starts 10 px inside the edge it drags from. For example, with dy = -800 on a
        // 1000 px view it starts at y = 990, moves 80 px per step and lifts at 190.
        float y = dy > 0 ? 10 : view.getHeight() - 10;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, 10 ms apart, then the lift at 110 ms, all sharing the down time as the
            // gesture's start.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    public static void pullDown(View view) {
        drag(view, view.getHeight() * 0.8f);
    }

    /** In the editor: types the title and the content and taps "next". */
    public static ChooseTimeActivity write(AppHost host, String title, String content) {
        host.top(CreateEventActivity.class);
        host.type(R.id.title, title);
        host.type(R.id.content, content);
        host.tap(R.id.next);
        return host.top(ChooseTimeActivity.class);
    }

    /**
     * In the time screen: opens the date dialog and turns the wheels of the tab for the date type (1 decade
     * "1980", 2 year "1978", 3 year-month "1978" "03", 4 full date "1978" "03" "07"), then OK.
     */
    public static void chooseDate(AppHost host, int type, String... parts) {
        host.top(ChooseTimeActivity.class);
        host.click(R.id.choose_time);
        // Types 3 and 4 share the year_month_day tab. They differ only in how many parts are
        // given, so type 3 leaves the day wheel untouched.
        host.click(type == 1 ? R.id.decade : type == 2 ? R.id.year : R.id.year_month_day);
        String[] units = type == 1 ? new String[]{"年代"} : new String[]{"年", "月", "日"};
        int[] ids = type == 1 ? new int[]{R.id.np_decade} : type == 2 ? new int[]{R.id.np_single_year}
                : new int[]{R.id.np_year, R.id.np_month, R.id.np_day};
        for (int i = 0; i < parts.length; i++) {
            // Each wheel is turned to the part plus its unit, e.g. "1957" + "年". Giving more parts
            // than the type has wheels throws.
            MemoirSteps.turn(MemoirSteps.wheel(ids[i]), parts[i] + units[i]);
        }
        host.click(R.id.ok_btn);
    }
}
