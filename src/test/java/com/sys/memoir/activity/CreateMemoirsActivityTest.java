/*
 * Robolectric tests of the screen that creates a memoir. MemoirSteps types the surname and name
 * and picks a birthday, and MediaDevice supplies and crops a cover. The tests then check the
 * addPersonInfo request, the stored person and the card the memoir list shows. complete() brings
 * the host back to the list, so one test can create several memoirs in a row.
 */
package com.sys.memoir.activity;

import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.sys.memoir.AppHost;
import com.sys.memoir.R;
import com.sys.memoir.data.bean.PersonInfo;
import com.sys.memoir.eventlists.EventListsActivity;
import com.sys.memoir.main.MainActivity;
import com.sys.memoir.main.MemoirSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.sys.memoir.main.MemoirSteps.create;
import static com.sys.memoir.main.MemoirSteps.pickBirthday;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CreateMemoirsActivityTest {

    /** Taps complete and comes back from the new person's timeline to the list; answers what was sent. */
    private static JsonObject complete(AppHost host) {
        // Complete lands on the new person's timeline; going back to MainActivity lets the next
        // create start from the list again.
        host.tap(R.id.complete);
        host.waitFor(EventListsActivity.class);
        host.back();
        host.top(MainActivity.class);
        return host.server.lastRequest("memoir/addPersonInfo");
    }

    @Test
    public void aNewMemoirWithACroppedCoverOpensItsTimelineAndJoinsTheList() {
        MediaDevice device = MediaDevice.signedIn();
        device.addImage("cover.jpg", 1);
        AppHost host = device.host;
        create(host, "李", "桂兰");
        pickBirthday(host, "1950年", "03月", "07日");
        host.click(R.id.memoirs_cover);
        device.pickPhoto();
        host.tap(R.id.complete);

        EventListsActivity timeline = host.waitFor(EventListsActivity.class);
        // The timeline is opened with the new personId as an extra, which is how the test finds
        // the stored person.
        String personId = timeline.getIntent().getStringExtra("personId");
        PersonInfo.DataBean person = MemoirSteps.stored(personId);
        assertEquals("李", person.surname);
        assertEquals("1950-03-07", person.birthday);
        // 5 * height == 2 * width holds only for a 5:2 cover; cut by MediaDevice.crop from the
        // 400x300 image, that is 400x160.
        assertEquals(5 * person.fmResource.height, 2 * person.fmResource.width);
        host.back();
        MainActivity main = host.top(MainActivity.class);
        // The card appears only once the list has reloaded, hence the wait before looking it up by
        // its title.
        host.waitFor("the new card", () -> MemoirSteps.card(main, "李桂兰的回想录") != null);
        ImageView cover = MemoirSteps.card(main, "李桂兰的回想录").findViewById(R.id.cover);
        // The card's cover must show the picture named by the stored urlToken.
        assertEquals(person.fmResource.urlToken, MemoirSteps.picture(host, cover));
    }

    @Test
    public void aRefusedTokenOrAFailedCoverUploadIsShownAndCompleteCanBeTappedAgain() {
        MediaDevice device = MediaDevice.signedIn();
        device.addImage("cover.jpg", 1);
        AppHost host = device.host;
        CreateMemoirsActivity screen = create(host, "钱", "钟书");
        pickBirthday(host, "1910年", null, null);
        host.click(R.id.memoirs_cover);
        device.pickPhoto();
        // A status of 200 on the token route still counts as a refusal.
        host.server.failNext("resource/getQNToken", 200);
        host.tap(R.id.complete);
        // Both must hold: the dialog has closed and the expected message is the latest toast.
        host.waitFor("the refusal", () -> !screen.progressDialog.isShowing() && "服务器繁忙，请稍后再试".equals(AppHost.toast()));
        // The empty route makes the next cover upload fail.
        host.server.failNext("", 200);
        host.tap(R.id.complete);
        host.waitFor("the failed upload", () -> !screen.progressDialog.isShowing()
                && screen.getString(R.string.error).equals(AppHost.toast()));
        // The third tap goes through, and its request carries the uploaded cover's resourceId.
        assertTrue(complete(host).has("resourceId"));
    }

    @Test
    public void completeIsEnabledOnlyWithSurnameNameAndBirthday() {
        AppHost host = AppHost.signedIn();
        // The name is left empty so that each of the three fields can be shown missing on its own.
        create(host, "周", "");
        assertFalse(host.item(R.id.complete).isEnabled());
        pickBirthday(host, "1960年", null, null);
        assertFalse(host.item(R.id.complete).isEnabled());
        host.type(R.id.name, "树人");
        assertTrue(host.item(R.id.complete).isEnabled());
        host.type(R.id.surname, "");
        assertFalse(host.item(R.id.complete).isEnabled());
        host.type(R.id.surname, "周");
        // Picking the year list's entry that is not a year clears the birthday and disables
        // complete again.
        pickBirthday(host, "选择年", null, null);
        assertFalse(host.item(R.id.complete).isEnabled());
    }

    @Test
    public void theBirthdayIsSentAsAYearOrAYearAndMonth() {
        AppHost host = AppHost.signedIn();
        create(host, "吴", "健雄");
        pickBirthday(host, "1912年", null, null);
        JsonObject sent = complete(host);
        // A year alone is sent as type 2 with birthYear; a year and a month as type 3 with
        // birthMonth, e.g. "190406".
        assertEquals(2, sent.get("birthDateType").getAsInt());
        assertEquals("1912", sent.get("birthYear").getAsString());

        create(host, "林", "徽因");
        pickBirthday(host, "1904年", "06月", null);
        sent = complete(host);
        assertEquals(3, sent.get("birthDateType").getAsInt());
        assertEquals("190406", sent.get("birthMonth").getAsString());
        // Without a cover, no resourceId key is sent at all.
        assertFalse(sent.has("resourceId"));
    }
}
