/*
 * Robolectric tests of the event editor's date step and its complete action, run through Timeline
 * and AppHost. Each test opens a person's timeline and taps the FAB into the editor, writes a
 * title, picks a date and taps complete. It then reads what the server double received for
 * event/addEvent. The media tests build a MediaDevice first and hand its host to Timeline, so
 * photos taken or picked there reach the same editor.
 */
package com.sys.memoir.activity;

import android.media.ExifInterface;

import com.sys.memoir.AppHost;
import com.sys.memoir.R;
import com.sys.memoir.data.bean.PersonEventList;
import com.sys.memoir.eventlists.EventListsActivity;
import com.sys.memoir.eventlists.Timeline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ChooseTimeActivityTest {

    @Test
    public void theAddedEventCarriesItsDateAsTheTimeScreenWritesItAndNoResourcesWithoutMedia() throws Exception {
        Timeline t = new Timeline();
        EventListsActivity timeline = t.open();
        // Each case holds the date type, the picked year and optional month, the JSON key the date
        // travels under and its value; e.g. {"3","1968","05","eventMonth","196805"} picks 1968 and
        // 05 under type 3 and expects "eventMonth":"196805".
        String[][] cases = {{"1", "1960", "eventDecade", "1960"}, {"2", "1968", "eventYear", "1968"},
                {"3", "1968", "05", "eventMonth", "196805"}};
        for (String[] c : cases) {
            t.host.click(R.id.fab);
            Timeline.write(t.host, "事" + c[0], "经过");
            // copyOfRange drops the type and the last two entries, which leaves ["1960"] or
            // ["1968","05"] as the choices to pick.
            Timeline.chooseDate(t.host, Integer.parseInt(c[0]), Arrays.copyOfRange(c, 1, c.length - 2));
            t.host.tap(R.id.complete);
            t.host.waitFor("the timeline", () -> t.host.top() == timeline && Timeline.row(timeline, "事" + c[0]) != null);
            // The whole request body is compared as one string, so key order matters and any extra
            // key, such as resource ids, fails the case.
            assertEquals("{\"personId\":\"" + t.personId + "\",\"eventDateType\":" + c[0] + ",\"" + c[c.length - 2]
                    + "\":\"" + c[c.length - 1] + "\",\"eventTitle\":\"事" + c[0] + "\",\"eventContent\":\"经过\"}",
                    t.host.server.lastRequest("event/addEvent").toString());
        }
    }

    @Test
    public void aFailedTokenOrUploadIsShownAndTheEventCanBeSentAgain() throws Exception {
        MediaDevice device = MediaDevice.signedIn();
        Timeline t = new Timeline(device.host);
        EventListsActivity timeline = t.open();
        t.host.click(R.id.fab);
        // The photo is taken before the title is written; write answers the ChooseTimeActivity
        // whose progress dialog the loop watches.
        device.takePhoto();
        ChooseTimeActivity time = Timeline.write(t.host, "参军", "");
        Timeline.chooseDate(t.host, 2, "1968");
        // route ("" a Qiniu upload), status, the message shown
        String[][] failures = {{"resource/getQNToken", "500", "HTTP 500 Internal Server Error"},
                {"resource/getQNToken", "200", "服务器繁忙，请稍后再试"}, {"", "400", "网络错误，请稍后重试"},
                {"", "200", "网络错误，请稍后重试"}};
        // Each failure applies only to the next call on its route, and a 200 on the token route
        // still ends in a refusal message.
        for (String[] f : failures) {
            t.host.server.failNext(f[0], Integer.parseInt(f[1]));
            t.host.tap(R.id.complete);
            // The closed dialog marks the end of the attempt, after which the latest toast is
            // read.
            t.host.waitFor("the failure of " + f[0] + " " + f[1], () -> !time.progressDialog.isShowing());
            assertEquals(f[2], AppHost.toast());
            // Complete must be enabled again after each failure, or the final retry could not be
            // tapped.
            assertTrue("sent again", t.host.item(R.id.complete).isEnabled());
        }
        t.host.tap(R.id.complete);
        t.host.waitFor("the timeline", () -> t.host.top() == timeline && Timeline.row(timeline, "参军") != null);
        // After four failed attempts the sent resourceIds holds exactly one id, the one stored
        // with the event.
        assertEquals("[\"" + t.stored().get(0).resource.id + "\"]",
                t.host.server.lastRequest("event/addEvent").get("resourceIds").toString());
    }

    @Test
    public void aTurnedPhotoIsUploadedUprightFromACopyAndTheUsersFileStaysAsItWas() throws Exception {
        MediaDevice device = MediaDevice.signedIn();
        // Both gallery images are 400x300 JPEGs, modified at 1 and 2.
        File[] turned = {device.addImage("a.jpg", 1), device.addImage("b.jpg", 2)};
        byte[][] original = new byte[2][];
        for (int i = 0; i < 2; i++) {
            ExifInterface exif = new ExifInterface(turned[i].getPath());
            // Each file gets a 90-degree EXIF orientation, and its bytes after that change are
            // kept to compare at the end.
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
            exif.saveAttributes();
            original[i] = Files.readAllBytes(turned[i].toPath());
        }
        Timeline t = new Timeline(device.host);
        EventListsActivity timeline = t.open();
        t.host.click(R.id.fab);
        device.addPhotos(2);
        Timeline.write(t.host, "参军", "");
        Timeline.chooseDate(t.host, 2, "1968");
        t.host.tap(R.id.complete);
        t.host.waitFor("the timeline", () -> t.host.top() == timeline && Timeline.row(timeline, "参军") != null);
        PersonEventList.ResourceBean photo = t.stored().get(0).resource;
        // 300x400 is the 400x300 picture turned upright, so the upload carries turned pixels and
        // not the file as stored with its tag.
        assertEquals("300x400", photo.width + "x" + photo.height);
        for (int i = 0; i < 2; i++) {
            // Byte-for-byte equality shows the turning was done on a copy and never written back.
            assertArrayEquals("the user's photo as it was", original[i], Files.readAllBytes(turned[i].toPath()));
        }
    }
}
