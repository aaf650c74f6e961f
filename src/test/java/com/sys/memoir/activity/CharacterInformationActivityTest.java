package com.sys.memoir.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sys.memoir.AppHost;
import com.sys.memoir.R;
import com.sys.memoir.data.bean.PersonInfo;
import com.sys.memoir.eventlists.EventListsActivity;
import com.sys.memoir.main.MainActivity;
import com.sys.memoir.main.MemoirSteps;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CharacterInformationActivityTest {

    static String wang() throws Exception {
        return MemoirSteps.addPerson(new JSONObject().put("surname", "王").put("name", "秀英")
                .put("birthDateType", 4).put("birthday", "1950-03-07"));
    }

    /** Types into the name dialog the field opened and taps its "确定". */
    static void rename(AppHost host, CharacterInformationActivity edit, int field, String text) {
        edit.findViewById(field).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(text);
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if ("确定".contentEquals(button.getText())) {
                button.performClick();
            }
        }
        host.settle();
    }

    @Test
    public void anEditedPersonIsSentWithItsPhotosAndShownOnTheTimelineAndTheList() throws Exception {
        MediaDevice device = MediaDevice.signedIn();
        device.addImage("photo.jpg", 1);
        AppHost host = device.host;
        String personId = wang();
        CharacterInformationActivity edit = MemoirSteps.editScreen(host, "王秀英的回想录");
        assertFalse(MemoirSteps.item(edit, R.id.complete).isEnabled());
        edit.findViewById(R.id.avatar_setting).performClick();
        CreateMemoirsActivityTest.pickPhoto(device);
        edit.findViewById(R.id.cover_setting).performClick();
        CreateMemoirsActivityTest.pickPhoto(device);
        rename(host, edit, R.id.surNameFl, "李");
        rename(host, edit, R.id.nameFl, "桂兰");
        MemoirSteps.pickBirthday(host, edit, "1949年", "01月", "选择日");
        assertEquals("1949年01月", ((TextView) edit.findViewById(R.id.hero_birthday)).getText().toString());
        MemoirSteps.tap(host, edit, R.id.complete);

        EventListsActivity timeline = host.waitFor(EventListsActivity.class);
        host.waitFor("the new name on the timeline", () -> "李桂兰的回想录".contentEquals(
                ((TextView) timeline.findViewById(R.id.my_toolbar_title)).getText()));
        assertEquals("194901", host.server.lastRequest("memoir/updatePersonInfo").get("birthMonth").getAsString());
        PersonInfo.DataBean person = MemoirSteps.stored(personId);
        assertEquals("1949-01-01", person.birthday);
        assertEquals(person.resource.width, person.resource.height);
        assertEquals(5 * person.fmResource.height, 2 * person.fmResource.width);
        host.back();
        MainActivity main = host.top(MainActivity.class);
        host.waitFor("the renamed card", () -> MemoirSteps.card(main, "李桂兰的回想录") != null);
        View card = MemoirSteps.card(main, "李桂兰的回想录");
        assertEquals(person.resource.urlFrameCapture, MemoirSteps.picture(host, (ImageView) card.findViewById(R.id.avatar)));
        assertEquals(person.fmResource.urlToken, MemoirSteps.picture(host, (ImageView) card.findViewById(R.id.cover)));
    }

    @Test
    public void aPersonDeletedOnItsEditScreenLeavesTheList() throws Exception {
        AppHost host = AppHost.signedIn();
        wang();
        MemoirSteps.addPerson(new JSONObject().put("surname", "钱").put("name", "三强"));
        CharacterInformationActivity edit = MemoirSteps.editScreen(host, "王秀英的回想录");
        edit.findViewById(R.id.delete_character).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(host.screen(), host.screen().contains(edit.getString(R.string.delete_message)));
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        host.waitFor("the list", () -> host.top() instanceof MainActivity && MemoirSteps.card(host.top(), "钱三强的回想录") != null);
        assertNull(MemoirSteps.card(host.top(), "王秀英的回想录"));
    }
}
