/*
 * Tests the event editor from the timeline: creating an event with a photo, editing an event and
 * its media, and the rules that enable next and complete. Timeline wraps the host with helpers
 * that open the list, write a title and content, pick a date on ChooseTimeActivity's tabs and read
 * what the server stored; MediaDevice supplies camera results. The checks compare the JSON bodies
 * the test server received for event/addEvent and event/updateEvent with what was entered. The
 * h1000dp qualifier runs every test on a tall screen.
 */
package com.sys.memoir.createvent;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sys.memoir.AppHost;
import com.sys.memoir.R;
import com.sys.memoir.activity.ChooseTimeActivity;
import com.sys.memoir.activity.MediaDevice;
import com.sys.memoir.data.bean.PersonEventList;
import com.sys.memoir.eventinfo.EventInfoActivity;
import com.sys.memoir.eventlists.EventListsActivity;
import com.sys.memoir.eventlists.Timeline;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CreateEventActivityTest {

    @Test
    public void aNewEventWithAPhotoIsUploadedAddedAndShownOnTheTimeline() throws Exception {
        MediaDevice device = MediaDevice.signedIn();
        Timeline t = new Timeline(device.host);
        EventListsActivity timeline = t.open();

        t.host.click(R.id.fab);
        device.takePhoto();
        Timeline.write(t.host, "参军", "");
        // Date type 4 with year, month and day is sent as eventDateType 4 and eventDate
        // 1978-03-07.
        Timeline.chooseDate(t.host, 4, "1978", "03", "07");
        t.host.tap(R.id.complete);

        t.host.waitFor("the new event on the timeline", () -> t.host.top() == timeline && Timeline.row(timeline, "参军") != null);
        PersonEventList.ResourceBean photo = t.stored().get(0).resource;
        // The photo is cropped to a square before upload, so the stored resource is type 2 at 480
        // by 480.
        assertEquals("the cropped square uploaded", "2 480x480", photo.fileType + " " + photo.width + "x" + photo.height);
        // The expected body fixes the field order and a single resource id, the uploaded photo's.
        assertEquals("{\"personId\":\"" + t.personId + "\",\"eventDateType\":4,\"eventDate\":\"1978-03-07\","
                        + "\"eventTitle\":\"参军\",\"eventContent\":\"\",\"resourceIds\":[\"" + photo.id + "\"]}",
                t.host.server.lastRequest("event/addEvent").toString());
        assertTrue(Timeline.row(timeline, "参军").findViewById(R.id.imageView).isShown());
    }

    @Test
    public void anEditedEventKeepsItsPhotoUploadsTheNewOneAndTheDetailReloads() throws Exception {
        MediaDevice device = MediaDevice.signedIn();
        AppHost host = device.host;
        Timeline t = new Timeline(host);
        // The existing event starts with one uploaded 200 by 100 picture whose id must survive the
        // edit.
        String kept = Timeline.upload(2, "jpg", MediaDevice.picture(200, 100));
        String eventId = t.addEvent("参军", "1978-03-07", kept);
        t.open();
        EventInfoActivity detail = t.detail("参军");

        CreateEventActivity editor = host.open(R.id.edit, CreateEventActivity.class);
        // The editor is prefilled from the event: its title, its content and one media item.
        assertEquals("参军 参军的经过 1", host.text(R.id.title) + " " + host.text(R.id.content) + " "
                + ((RecyclerView) editor.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        device.takePhoto();
        Timeline.write(host, "入伍", "参军的经过");
        // The time step shows the stored date, so complete is tapped without choosing a date
        // again.
        assertEquals("1978年03月07日", host.text(R.id.time));
        host.tap(R.id.complete);

        host.waitFor("the reloaded detail", () -> host.top() == detail
                && "入伍".equals(host.text(R.id.my_toolbar_title)));
        // resourceIds is taken out and checked by membership, so the order of the kept and new ids
        // does not matter; the rest of the body is compared as text.
        JsonObject body = host.server.lastRequest("event/updateEvent");
        List<String> ids = new ArrayList<>();
        for (JsonElement id : body.remove("resourceIds").getAsJsonArray()) {
            ids.add(id.getAsString());
        }
        assertEquals("{\"personId\":\"" + t.personId + "\",\"eventId\":\"" + eventId + "\",\"eventDateType\":4,"
                + "\"eventDate\":\"1978-03-07\",\"eventTitle\":\"入伍\",\"eventContent\":\"参军的经过\"}", body.toString());
        assertEquals(2, ids.size());
        assertTrue("the kept photo keeps its id", ids.contains(kept));
        assertEquals("a photo row each", 3, ((RecyclerView) detail.findViewById(R.id.my_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void nextNeedsATitleWithContentOrMediaAndCompleteATimeAndOnlyOneTap() throws Exception {
        Timeline t = new Timeline();
        AppHost host = t.host;
        t.open();
        host.click(R.id.fab);
        host.top(CreateEventActivity.class);
        // next needs a title and also content or media, and each case below toggles it.
        assertFalse(host.item(R.id.next).isEnabled());
        host.type(R.id.title, "参军");
        assertFalse("a title alone", host.item(R.id.next).isEnabled());
        host.type(R.id.content, "到了东北");
        assertTrue(host.item(R.id.next).isEnabled());
        host.type(R.id.title, "");
        assertFalse("content alone", host.item(R.id.next).isEnabled());

        ChooseTimeActivity time = Timeline.write(host, "参军", "到了东北");
        assertFalse("no time yet", host.item(R.id.complete).isEnabled());
        // Type 2 with a year alone is enough to enable complete.
        Timeline.chooseDate(host, 2, "1968");
        assertTrue(host.item(R.id.complete).isEnabled());
        host.tap(R.id.complete);
        // Right after the tap, complete is disabled so a second tap cannot send the event twice.
        assertFalse("sent once", ((Toolbar) time.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.complete).isEnabled());
        host.waitFor(EventListsActivity.class);
    }
}
