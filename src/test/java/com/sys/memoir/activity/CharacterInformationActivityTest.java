/*
 * Tests the person edit screen opened from a memoir's timeline. New avatar and cover photos, a
 * name and a birthday are uploaded and saved, then shown in the timeline title and on the memoir
 * list card. A failed token request, save or network call must show a toast, hide the progress
 * dialog and keep the screen open, so complete can be tapped again. A third test deletes the
 * person, then checks the list and the next card's timeline. The stored person is read back
 * through MemoirSteps and compared with what the screen sent.
 */
package com.sys.memoir.activity;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.sys.memoir.AppHost;
import com.sys.memoir.R;
import com.sys.memoir.data.bean.PersonInfo;
import com.sys.memoir.eventlists.EventListsActivity;
import com.sys.memoir.eventlists.Timeline;
import com.sys.memoir.main.MainActivity;
import com.sys.memoir.main.MemoirSteps;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CharacterInformationActivityTest {

    /** Types into the name dialog the field opened and taps its "确定" (the negative button). */
    private static void rename(AppHost host, int field, String text) {
        host.click(field);
        // The latest dialog is the one the click just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(text);
        // The confirm label sits on the negative button, so button2 is the one that saves the
        // name.
        assertEquals("确定", ((Button) dialog.findViewById(android.R.id.button2)).getText().toString());
        host.click(android.R.id.button2);
    }

    @Test
    public void anEditedPersonIsSentWithItsPhotosAndShownOnTheTimelineAndTheList() throws Exception {
        MediaDevice device = MediaDevice.signedIn();
        // One gallery image, which serves as both the avatar and the cover.
        device.addImage("photo.jpg", 1);
        AppHost host = device.host;
        // Keeps the person id of the timeline built here, so the saved record can be looked up
        // after the edits.
        String personId = new Timeline(host).personId;
        MemoirSteps.editScreen(host, "王秀英的回想录");
        // Complete starts disabled on an untouched screen.
        assertFalse(host.item(R.id.complete).isEnabled());
        host.click(R.id.avatar_setting);
        device.pickPhoto();
        host.click(R.id.cover_setting);
        device.pickPhoto();
        rename(host, R.id.surNameFl, "李");
        rename(host, R.id.nameFl, "桂兰");
        // The year and month are picked with no day. The screen shows 1949年01月, the request sends
        // 194901 and the stored birthday is 1949-01-01.
        MemoirSteps.pickBirthday(host, "1949年", "01月", "选择日");
        assertEquals("1949年01月", host.text(R.id.hero_birthday));
        host.tap(R.id.complete);

        EventListsActivity timeline = host.waitFor(EventListsActivity.class);
        host.waitFor("the new name on the timeline", () -> host.top() == timeline
                && "李桂兰的回想录".equals(host.text(R.id.my_toolbar_title)));
        assertEquals("194901", host.server.lastRequest("memoir/updatePersonInfo").get("birthMonth").getAsString());
        PersonInfo.DataBean person = MemoirSteps.stored(personId);
        assertEquals("1949-01-01", person.birthday);
        // The avatar is saved square and the cover at 5:2, so five times the cover's height equals
        // twice its width, e.g. 500 by 200.
        assertEquals(person.resource.width, person.resource.height);
        assertEquals(5 * person.fmResource.height, 2 * person.fmResource.width);
        host.back();
        MainActivity main = host.top(MainActivity.class);
        host.waitFor("the renamed card", () -> MemoirSteps.card(main, "李桂兰的回想录") != null);
        View card = MemoirSteps.card(main, "李桂兰的回想录");
        // The card shows the avatar's frame-capture URL and the cover's token URL.
        assertEquals(person.resource.urlFrameCapture, MemoirSteps.picture(host, (ImageView) card.findViewById(R.id.avatar)));
        assertEquals(person.fmResource.urlToken, MemoirSteps.picture(host, (ImageView) card.findViewById(R.id.cover)));
    }

    /** Taps complete and answers the message shown once the progress dialog is gone, the screen staying. */
    private static String failed(AppHost host, CharacterInformationActivity edit) {
        // The toast count is taken before the tap, so the wait needs a new toast rather than an
        // older one.
        int toasts = ShadowToast.shownToastCount();
        host.tap(R.id.complete);
        // Waits for both a new toast and the dialog closing, then checks that the screen did not
        // leave.
        host.waitFor("the failure", () -> ShadowToast.shownToastCount() > toasts && !edit.progressDialog.isShowing());
        assertSame(edit, host.top());
        return AppHost.toast();
    }

    /** Waits until the photo whose upload did not fail has landed too. */
    private static void otherPhotoUploaded(AppHost host, CharacterInformationActivity edit) {
        host.waitFor("the other upload", () -> {
            // Reads the private uploadedResources list by name. A single entry means that the
            // upload which did not fail has finished.
            List<?> ids = ReflectionHelpers.getField(edit, "uploadedResources");
            return ids != null && ids.size() == 1;
        });
    }

    @Test
    public void aFailedUploadOrSaveIsShownAndCompleteAgainSendsTheNewPhotos() throws Exception {
        MediaDevice device = MediaDevice.signedIn();
        device.addImage("photo.jpg", 1);
        AppHost host = device.host;
        String personId = new Timeline(host).personId;
        CharacterInformationActivity edit = MemoirSteps.editScreen(host, "王秀英的回想录");
        host.click(R.id.avatar_setting);
        device.pickPhoto();
        host.click(R.id.cover_setting);
        device.pickPhoto();
        // One token is refused while the other photo uploads; a second tap sends both anew.
        host.server.failNext("resource/getQNToken", 500);
        assertTrue(failed(host, edit).contains("500"));
        otherPhotoUploaded(host, edit);
        host.tap(R.id.complete);
        host.waitFor(EventListsActivity.class);
        // The retry saved the cover at 5:2, as in the first test.
        assertEquals(5 * MemoirSteps.stored(personId).fmResource.height, 2 * MemoirSteps.stored(personId).fmResource.width);

        // The next visit's one photo is counted alone, not with an id left from the first visit.
        edit = host.open(R.id.avatar, CharacterInformationActivity.class);
        host.click(R.id.avatar_setting);
        device.pickPhoto();
        // A 200 response marked as failed gives the server-busy message; the 400 failure after it
        // gives the generic error string.
        host.server.failNext("memoir/updatePersonInfo", 200);
        assertEquals("服务器繁忙，请稍后再试", failed(host, edit));
        host.server.failNext("", 400);
        assertEquals(edit.getString(R.string.error), failed(host, edit));
        host.tap(R.id.complete);
        host.waitFor(EventListsActivity.class);
        // The saved avatar id must equal the one sent in this visit's request, which shows no id
        // from the first visit was counted with it.
        assertEquals(host.server.lastRequest("memoir/updatePersonInfo").get("resourceIdTx").getAsString(),
                MemoirSteps.stored(personId).resource.id);
    }

    @Test
    public void aPersonDeletedOnItsEditScreenLeavesTheList() throws Exception {
        AppHost host = AppHost.signedIn();
        new Timeline(host);
        // A second person keeps a card in the list after the delete.
        MemoirSteps.addPerson(new JSONObject().put("surname", "钱").put("name", "三强"));
        CharacterInformationActivity edit = MemoirSteps.editScreen(host, "王秀英的回想录");
        host.click(R.id.delete_character);
        host.confirm(edit.getString(R.string.delete_message));

        // Waits for the main list to show the other card and not the deleted one.
        host.waitFor("the list without the deleted person", () -> host.top() instanceof MainActivity
                && MemoirSteps.card(host.top(), "钱三强的回想录") != null && MemoirSteps.card(host.top(), "王秀英的回想录") == null);
        Timeline.open(host, "钱三强的回想录");
        assertEquals("the next card opens its own timeline", "钱三强的回想录", host.text(R.id.my_toolbar_title));
    }
}
