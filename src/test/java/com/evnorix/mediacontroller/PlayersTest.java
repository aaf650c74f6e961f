/*
 * Drives an event page's video and voice-memo players through their controls under Robolectric.
 * The tests check the static state fields of VideoPlayer and AudioPlayer and the time labels.
 * openEvent runs first in each test: it signs in, resets both states, stores and opens the event,
 * and waits until both players show. The clock moves only through device.host.idleFor, so
 * positions follow simulated time. Labels are polled with waitForText because they change after
 * player callbacks.
 */
package com.evnorix.mediacontroller;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evnorix.mediacontroller.audioplayer.AudioControllerView;
import com.evnorix.mediacontroller.audioplayer.AudioPlayer;
import com.evnorix.mediacontroller.videoplayer.VideoPlayer;
import com.sys.memoir.R;
import com.sys.memoir.activity.MediaDevice;
import com.sys.memoir.eventinfo.EventInfoActivity;
import com.sys.memoir.eventlists.Timeline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The players of an event's page: its video and its voice memo. */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {

    private MediaDevice device;
    private EventInfoActivity page;

    /** An event with a 6 s video and a 3 s voice memo, stored as the app stores one, opened from the timeline. */
    private void openEvent() throws Exception {
        device = MediaDevice.signedIn();
        // The state fields are static and keep their values from earlier tests in the same class
        // loader.
        VideoPlayer.state = AudioPlayer.state = 0; // the new process's players: none has played (idle)
        Timeline timeline = new Timeline(device.host);
        timeline.addEvent("婚礼", 2, "1980", Timeline.upload(1, "mp4", MediaDevice.video(6)),
                Timeline.upload(3, "mp3", MediaDevice.mp3(3)));
        timeline.open();
        page = timeline.detail("婚礼");
        // Polled with waitFor, which settles and retries for up to 10 s, rather than checked once.
        device.host.waitFor("the players", () -> page.findViewById(R.id.audio_player).isShown()
                && page.findViewById(R.id.video_player).isShown());
    }

    private View video(int id) {
        return page.findViewById(R.id.video_player).findViewById(id);
    }

    private View audio(int id) {
        return page.findViewById(R.id.audio_player).findViewById(id);
    }

    private void waitForText(View view, String text) {
        device.host.waitFor(text, () -> ((TextView) view).getText().toString().equals(text));
    }

    private static void seek(View bar, int percent) {
        ((SeekBar) bar).setProgress(percent);
        // setProgress alone only moves the thumb; the seek is expected on onStopTrackingTouch,
        // which the test calls as a finished drag would. percent is the progress value, so 50 is
        // half the length.
        shadowOf((SeekBar) bar).getOnSeekBarChangeListener().onStopTrackingTouch((SeekBar) bar);
    }

    @Test
    public void theVideoPlaysPausesSeeksGoesFullScreenAndBackAndReplays() throws Exception {
        openEvent();
        VideoPlayer player = page.findViewById(R.id.video_player);
        video(R.id.video_center_start).performClick();
        assertEquals(VideoPlayer.STATE_PREPARING, VideoPlayer.state);
        device.host.idleFor(200);
        // Preparing ends within 200 ms of simulated time.
        assertEquals(VideoPlayer.STATE_PREPARED, VideoPlayer.state);
        assertEquals(View.GONE, video(R.id.video_cover_image).getVisibility());
        device.host.idleFor(2000);
        // After 2 s of play the position reads "00 : 02" of the "00 : 06" length.
        waitForText(video(R.id.video_position), "00 : 02");
        waitForText(video(R.id.video_length), "00 : 06");
        video(R.id.video_play_pause).performClick();
        assertEquals(VideoPlayer.STATE_PAUSED, VideoPlayer.state);
        device.host.idleFor(1000);
        // A second of waiting while paused leaves the position at 2 s.
        waitForText(video(R.id.video_position), "00 : 02");
        video(R.id.video_play_pause).performClick();
        assertEquals(VideoPlayer.STATE_PLAYING, VideoPlayer.state);
        seek(video(R.id.video_seek_bar), 50);
        device.host.idleFor(100);
        // Half of the 6 s video is 3 s.
        waitForText(video(R.id.video_position), "00 : 03");

        video(R.id.video_full_screen).performClick();
        assertTrue(player.isFullScreen());
        assertTrue(video(R.id.video_top_bar) == null); // the picture left the page for the whole window
        // Back leaves full screen without closing the page, and playback goes on.
        device.host.back();
        assertTrue(!player.isFullScreen() && video(R.id.video_top_bar) != null);
        assertEquals(VideoPlayer.STATE_PLAYING, VideoPlayer.state);

        device.host.idleFor(4000);
        // From about 3 s, 4 s more passes the 6 s end.
        assertEquals(VideoPlayer.STATE_COMPLETED, VideoPlayer.state);
        video(R.id.video_center_start).performClick();
        assertEquals("replayed", VideoPlayer.STATE_PLAYING, VideoPlayer.state);
        device.host.idleFor(1000);
        // Replay starts from 0, so one second later the label reads "00 : 01".
        waitForText(video(R.id.video_position), "00 : 01");
    }

    @Test
    public void theVoiceMemoPlaysPausesResumesSeeksAndReplaysOneSoundAtATime() throws Exception {
        openEvent();
        // The video is started first so the test can show that starting the memo stops it.
        video(R.id.video_center_start).performClick();
        device.host.idleFor(200);
        audio(R.id.audio_play_pause).performClick();
        assertEquals("the video stops for the memo", VideoPlayer.STATE_IDLE, VideoPlayer.state);
        assertEquals(AudioPlayer.STATE_PREPARING, AudioPlayer.state);
        device.host.idleFor(200);
        assertEquals(AudioPlayer.STATE_PREPARED, AudioPlayer.state);
        device.host.idleFor(1000);
        waitForText(audio(R.id.audio_time), "00 : 01");
        audio(R.id.audio_play_pause).performClick();
        assertEquals(AudioPlayer.STATE_PAUSED, AudioPlayer.state);
        audio(R.id.audio_play_pause).performClick();
        assertEquals(AudioPlayer.STATE_PLAYING, AudioPlayer.state);
        seek(audio(R.id.seekBar), 50);
        device.host.idleFor(100);
        // Half of 3 s plus 100 ms is 1.6 s, shown as "00 : 01", so the label keeps whole seconds.
        waitForText(audio(R.id.audio_time), "00 : 01");
        device.host.idleFor(2000);
        // From about 1.6 s, 2 s more passes the 3 s end.
        assertEquals(AudioPlayer.STATE_COMPLETED, AudioPlayer.state);
        audio(R.id.audio_play_pause).performClick();
        device.host.idleFor(200);
        // Unlike the video, replay goes through preparation again and reaches PREPARED after 200
        // ms.
        assertEquals("replayed from the start", AudioPlayer.STATE_PREPARED, AudioPlayer.state);
        AudioPlayer other = new AudioPlayer(page); // another memo's player, not started yet
        other.setController(new AudioControllerView(page));
        // The second player gets the page player's private dataSource field, read by reflection,
        // so both point at the same memo.
        other.setUp(ReflectionHelpers.getField(page.findViewById(R.id.audio_player), "dataSource"));
        other.findViewById(R.id.audio_play_pause).performClick();
        // state is static, so the one field now shows the other player preparing.
        assertEquals("the other memo starts", AudioPlayer.STATE_PREPARING, AudioPlayer.state);
        video(R.id.video_center_start).performClick();
        // Starting the video puts the shared audio state back to idle.
        assertEquals("the memo stops for the video", AudioPlayer.STATE_IDLE, AudioPlayer.state);
    }
}
