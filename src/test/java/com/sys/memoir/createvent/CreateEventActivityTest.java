package com.sys.memoir.createvent;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sys.memoir.R;
import com.sys.memoir.activity.ChooseTimeActivity;
import com.sys.memoir.activity.MediaDevice;
import com.sys.memoir.data.bean.PersonEventList;
import com.sys.memoir.eventinfo.EventInfoActivity;
import com.sys.memoir.eventlists.EventListsActivity;
import com.sys.memoir.eventlists.Timeline;
import com.sys.memoir.http.EventListByPersonIdPara;
import com.sys.memoir.http.RxHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CreateEventActivityTest {

    private static String text(Activity screen, int id) {
        return Timeline.text(screen.getWindow().getDecorView(), id);
    }

    /** In the editor: "shoot" in the bar, "take photo" in its popup, the camera's picture, uCrop's crop. */
    private static void takePhoto(MediaDevice device) {
        CreateEventActivity editor = device.host.top(CreateEventActivity.class);
        editor.findViewById(R.id.shoot).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.take_photo).performClick();
        device.shoot(MediaDevice.picture(640, 480));
        device.crop();
    }

    @Test
    public void aNewEventWithAPhotoIsUploadedAddedAndShownOnTheTimeline() throws Exception {
        MediaDevice device = MediaDevice.signedIn();
        Timeline t = new Timeline(device.host);
        EventListsActivity timeline = t.open();

        timeline.findViewById(R.id.fab).performClick();
        t.host.settle();
        takePhoto(device);
        Timeline.write(t.host, "参军", "");
        Timeline.chooseDate(t.host, 4, "1978", "03", "07");
        Timeline.tap(t.host, t.host.top(ChooseTimeActivity.class), R.id.complete);

        t.host.waitFor("the new event on the timeline", () -> t.host.top() == timeline && Timeline.row(timeline, "参军") != null);
        PersonEventList.ResourceBean photo = RxHelper.getDefault().getEventListByPersonId(Timeline.auth(),
                new EventListByPersonIdPara(t.personId, 1, 0, 20)).blockingFirst().data.get(0).resource;
        assertEquals("the cropped square uploaded", "2 480x480", photo.fileType + " " + photo.width + "x" + photo.height);
        assertEquals("{\"personId\":\"" + t.personId + "\",\"eventDateType\":4,\"eventDate\":\"1978-03-07\","
                        + "\"eventTitle\":\"参军\",\"eventContent\":\"\",\"resourceIds\":[\"" + photo.id + "\"]}",
                t.host.server.lastRequest("event/addEvent").toString());
        assertTrue(Timeline.row(timeline, "参军").findViewById(R.id.imageView).isShown());
    }

    @Test
    public void anEditedEventKeepsItsPhotoUploadsTheNewOneAndTheDetailReloads() throws Exception {
        MediaDevice device = MediaDevice.signedIn();
        Timeline t = new Timeline(device.host);
        String kept = Timeline.upload(2, "jpg", Timeline.jpeg(200, 100));
        String eventId = t.addEvent("参军", "1978-03-07", kept);
        t.open();
        EventInfoActivity detail = t.detail("参军");

        detail.findViewById(R.id.edit).performClick();
        CreateEventActivity editor = t.host.top(CreateEventActivity.class);
        assertEquals("参军 参军的经过 1", text(editor, R.id.title) + " " + text(editor, R.id.content) + " "
                + ((RecyclerView) editor.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        takePhoto(device);
        ChooseTimeActivity time = Timeline.write(t.host, "入伍", "参军的经过");
        assertEquals("1978年03月07日", text(time, R.id.time));
        Timeline.tap(t.host, time, R.id.complete);

        t.host.waitFor("the reloaded detail", () -> t.host.top() == detail && "入伍".equals(text(detail, R.id.my_toolbar_title)));
        JsonObject body = t.host.server.lastRequest("event/updateEvent");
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

    private static boolean enabled(Activity screen, int id) {
        return Timeline.menu(screen).findItem(id).isEnabled();
    }

    @Test
    public void nextNeedsATitleWithContentOrMediaAndCompleteATimeAndOnlyOneTap() throws Exception {
        Timeline t = new Timeline();
        t.open().findViewById(R.id.fab).performClick();
        t.host.settle();
        CreateEventActivity editor = t.host.top(CreateEventActivity.class);
        TextView title = (TextView) editor.findViewById(R.id.title);
        TextView content = (TextView) editor.findViewById(R.id.content);
        assertFalse(enabled(editor, R.id.next));
        title.setText("参军");
        assertFalse("a title alone", enabled(editor, R.id.next));
        content.setText("到了东北");
        assertTrue(enabled(editor, R.id.next));
        title.setText("");
        assertFalse("content alone", enabled(editor, R.id.next));

        ChooseTimeActivity time = Timeline.write(t.host, "参军", "到了东北");
        assertFalse("no time yet", enabled(time, R.id.complete));
        Timeline.chooseDate(t.host, 2, "1968");
        assertTrue(enabled(time, R.id.complete));
        Timeline.menu(time).performIdentifierAction(R.id.complete, 0);
        assertFalse("sent once", ((Toolbar) time.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.complete).isEnabled());
        t.host.waitFor(EventListsActivity.class);
    }
}
