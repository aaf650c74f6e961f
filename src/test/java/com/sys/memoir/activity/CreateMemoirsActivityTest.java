package com.sys.memoir.activity;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CreateMemoirsActivityTest {

    /** From the list's add card to the create screen, with surname and name typed. */
    static CreateMemoirsActivity create(AppHost host, String surname, String name) {
        MainActivity main = host.top(MainActivity.class);
        host.waitFor("the add card", () -> main.findViewById(R.id.memoirs_footer_item_cardView) != null);
        main.findViewById(R.id.memoirs_footer_item_cardView).performClick();
        CreateMemoirsActivity create = host.top(CreateMemoirsActivity.class);
        ((EditText) create.findViewById(R.id.surname)).setText(surname);
        ((EditText) create.findViewById(R.id.name)).setText(name);
        return create;
    }

    /** Picks the first photo of the media store in the picker the tap opened, and crops it. */
    static void pickPhoto(MediaDevice device) {
        ChoosePhotosActivity picker = device.host.top(ChoosePhotosActivity.class);
        RecyclerView grid = picker.findViewById(R.id.my_recycler_view);
        device.host.waitFor("the photo", () -> grid.getChildCount() == 2);
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.checkbox).performClick();
        MemoirSteps.tap(device.host, picker, R.id.complete);
        device.crop();
    }

    /** Taps complete and comes back from the new person's timeline to the list; answers what was sent. */
    static JsonObject complete(AppHost host, CreateMemoirsActivity create) {
        MemoirSteps.tap(host, create, R.id.complete);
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
        CreateMemoirsActivity create = create(host, "李", "桂兰");
        MemoirSteps.pickBirthday(host, create, "1950年", "03月", "07日");
        create.findViewById(R.id.memoirs_cover).performClick();
        pickPhoto(device);
        MemoirSteps.tap(host, host.top(CreateMemoirsActivity.class), R.id.complete);

        EventListsActivity timeline = host.waitFor(EventListsActivity.class);
        String personId = timeline.getIntent().getStringExtra("personId");
        PersonInfo.DataBean person = MemoirSteps.stored(personId);
        assertEquals("李", person.surname);
        assertEquals("1950-03-07", person.birthday);
        assertEquals(5 * person.fmResource.height, 2 * person.fmResource.width);
        host.back();
        MainActivity main = host.top(MainActivity.class);
        host.waitFor("the new card", () -> MemoirSteps.card(main, "李桂兰的回想录") != null);
        ImageView cover = MemoirSteps.card(main, "李桂兰的回想录").findViewById(R.id.cover);
        assertEquals(person.fmResource.urlToken, MemoirSteps.picture(host, cover));
    }

    @Test
    public void completeIsEnabledOnlyWithSurnameNameAndBirthday() {
        AppHost host = AppHost.signedIn();
        CreateMemoirsActivity create = create(host, "周", "");
        assertFalse(MemoirSteps.item(create, R.id.complete).isEnabled());
        MemoirSteps.pickBirthday(host, create, "1960年", null, null);
        assertFalse(MemoirSteps.item(create, R.id.complete).isEnabled());
        ((EditText) create.findViewById(R.id.name)).setText("树人");
        assertTrue(MemoirSteps.item(create, R.id.complete).isEnabled());
        ((EditText) create.findViewById(R.id.surname)).setText("");
        assertFalse(MemoirSteps.item(create, R.id.complete).isEnabled());
        ((EditText) create.findViewById(R.id.surname)).setText("周");
        MemoirSteps.pickBirthday(host, create, "选择年", null, null);
        assertFalse(MemoirSteps.item(create, R.id.complete).isEnabled());
    }

    @Test
    public void theBirthdayIsSentAsAYearOrAYearAndMonth() {
        AppHost host = AppHost.signedIn();
        CreateMemoirsActivity create = create(host, "吴", "健雄");
        MemoirSteps.pickBirthday(host, create, "1912年", null, null);
        JsonObject sent = complete(host, create);
        assertEquals(2, sent.get("birthDateType").getAsInt());
        assertEquals("1912", sent.get("birthYear").getAsString());

        create = create(host, "林", "徽因");
        MemoirSteps.pickBirthday(host, create, "1904年", "06月", null);
        sent = complete(host, create);
        assertEquals(3, sent.get("birthDateType").getAsInt());
        assertEquals("190406", sent.get("birthMonth").getAsString());
        assertFalse(sent.has("resourceId"));
    }
}
