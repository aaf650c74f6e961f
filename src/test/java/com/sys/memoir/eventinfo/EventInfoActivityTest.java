/*
 * Robolectric tests of the event detail screen. Each test builds a Timeline: a signed-in user with
 * one person born 1950-03-07. It stores events and uploaded media through the server's routes,
 * opens the timeline and taps a row into the detail. It then checks the header, the photo sizes,
 * how the audio and video players stop, and deletion. It also checks what the screen does when the
 * server answers a delete or a load with 500.
 */
package com.sys.memoir.eventinfo;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.evnorix.mediacontroller.audioplayer.AudioPlayer;
import com.evnorix.mediacontroller.videoplayer.VideoPlayer;
import com.sys.memoir.AppHost;
import com.sys.memoir.R;
import com.sys.memoir.activity.MediaDevice;
import com.sys.memoir.eventlists.EventListsActivity;
import com.sys.memoir.eventlists.Timeline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.sys.memoir.AppHost.text;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h1000dp-xhdpi")
public class EventInfoActivityTest {

    @Test
    public void theDetailShowsTitleTimeVideoAudioContentAndPhotosSizedFromTheirWidthAndHeight() throws Exception {
        Timeline t = new Timeline();
        // The two-argument addEvent stores date type 4 with the content title + "的经过", which is
        // why the header shows "参军的经过". The first argument of each upload is the file type the
        // upload token is asked for.
        t.addEvent("参军", "1978-03-07", Timeline.upload(1, "mp4", new byte[2000]),
                Timeline.upload(3, "mp3", MediaDevice.mp3(3)), Timeline.upload(2, "jpg", MediaDevice.picture(200, 100)),
                Timeline.upload(2, "jpg", MediaDevice.picture(2000, 1000)));
        t.open();
        EventInfoActivity detail = t.detail("参军");

        assertEquals("参军", text(detail.findViewById(R.id.my_toolbar), R.id.my_toolbar_title));
        View header = detail.findViewById(R.id.event_info_heard_item);
        assertEquals("参军 时间：1978年03月07日 参军的经过", text(header, R.id.title) + " " + text(header, R.id.time) + " "
                + text(header, R.id.content));
        assertEquals(View.VISIBLE, header.findViewById(R.id.video_player).getVisibility());
        // The header's audio time, 00:03, matches the 3 passed to MediaDevice.mp3.
        assertEquals("00:03", text(header.findViewById(R.id.audio_player), R.id.audio_time));
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.my_recycler_view);
        StringBuilder sizes = new StringBuilder();
        // Child 0 is skipped and the remaining children are read as the two photo rows, in the
        // order they were uploaded.
        for (int i = 1; i < list.getChildCount(); i++) {
            ViewGroup.LayoutParams size = list.getChildAt(i).findViewById(R.id.imageView).getLayoutParams();
            sizes.append(size.width).append('x').append(size.height).append(' ');
        }
        // 2 px a dp; at most the screen less 36 dp (640 - 72), the height in proportion
        assertEquals("400x200 568x284 ", sizes.toString());
    }

    @Test
    public void playbackStopsWhenTheScreenPausesAPlayerScrollsAwayOrTheScreenIsLeft() throws Exception {
        // This test's Timeline is built on the host from MediaDevice.signedIn() rather than
        // AppHost.signedIn(), and its video comes from MediaDevice.video(5) instead of empty
        // bytes.
        AppHost host = MediaDevice.signedIn().host;
        Timeline t = new Timeline(host);
        String photo = Timeline.upload(2, "jpg", MediaDevice.picture(300, 1000));
        t.addEvent("参军", "1978-03-07", Timeline.upload(1, "mp4", MediaDevice.video(5)),
                Timeline.upload(3, "mp3", MediaDevice.mp3(3)), photo, photo);
        t.open();
        EventInfoActivity detail = t.detail("参军");

        host.click(R.id.audio_play_pause);
        host.idleFor(200);
        assertEquals("the audio plays", AudioPlayer.STATE_PREPARED, AudioPlayer.state);
        // Edit opens another screen, and the assertion requires the player to be idle by then.
        // Back must return to the detail, which host.top checks.
        host.click(R.id.edit);
        assertEquals("paused by the editor", AudioPlayer.STATE_IDLE, AudioPlayer.state);
        host.back();
        host.top(EventInfoActivity.class);

        host.click(R.id.audio_play_pause);
        host.idleFor(200);
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.my_recycler_view);
        // Position 2 is a photo row, so the header that holds the audio player leaves the screen;
        // the player is expected to go idle then.
        list.scrollToPosition(2);
        host.idleFor(100);
        assertEquals("scrolled away", AudioPlayer.STATE_IDLE, AudioPlayer.state);

        // The header is scrolled back first so that video_center_start is attached again and can
        // be clicked.
        list.scrollToPosition(0);
        host.idleFor(100);
        host.click(R.id.video_center_start);
        host.idleFor(200);
        assertEquals("the video plays", VideoPlayer.STATE_PREPARED, VideoPlayer.state);
        host.back();
        // Leaving the detail must stop the video, and back must land on the timeline.
        assertEquals("the screen left", VideoPlayer.STATE_IDLE, VideoPlayer.state);
        host.top(EventListsActivity.class);
    }

    @Test
    public void anEventDeletedFromItsDetailLeavesTheServerAndTheTimeline() throws Exception {
        Timeline t = new Timeline();
        t.addEvent("参军", "1970-05-01");
        t.addEvent("结婚", "1975-10-01");
        EventListsActivity timeline = t.open();

        // The bar's delete (the audio controller in the header has one too)
        ((View) t.detail("参军").findViewById(R.id.share).getParent()).findViewById(R.id.delete).performClick();
        t.host.confirm("是否删除该事件！");
        // Both conditions are waited for: the detail has closed and the timeline no longer lists
        // 参军. Then exactly one event, 结婚, is left on the server.
        t.host.waitFor("the timeline without it", () -> t.host.top() == timeline && Timeline.row(timeline, "参军") == null);
        assertEquals(1, t.stored().size());
    }

    @Test
    public void aTextOnlyEventShowsItsTextAndAFailedDeleteOrLoadIsReported() throws Exception {
        Timeline t = new Timeline();
        t.addEvent("参军", "1970-05-01");
        t.open();
        EventInfoActivity detail = t.detail("参军");
        assertEquals("参军的经过", text(detail.findViewById(R.id.event_info_heard_item), R.id.content));

        // failNext makes the next deleteEvent call answer 500, so the confirmed delete ends in a
        // toast instead of closing the screen.
        t.host.server.failNext("event/deleteEvent", 500);
        ((View) detail.findViewById(R.id.share).getParent()).findViewById(R.id.delete).performClick();
        t.host.confirm("是否删除该事件！");
        t.host.waitFor("the failure's message", () -> AppHost.toast() != null);
        t.host.back();

        // The failed load closes its progress dialog; edit and share find no loaded event
        t.host.server.failNext("event/getEventInfo", 500);
        // Timeline.detail waits for the progress dialog to close. A failed load that left it
        // showing would make this call time out.
        t.detail("参军");
        t.host.click(R.id.edit);
        t.host.top(EventInfoActivity.class);
        t.host.click(R.id.share);
        t.host.click(R.id.circle_of_friends);
        // The WeChat SDK finds no client under Robolectric, so sharing always ends in this toast.
        assertEquals("您还未安装微信客户端！", AppHost.toast());
    }
}
