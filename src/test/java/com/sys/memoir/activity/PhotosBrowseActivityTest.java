/*
 * Drives the photo browser under Robolectric, once from the event editor's media grid and once
 * started directly with an intent that carries a list of media items. Both tests build a simulated
 * device through MediaDevice and find pages in the ViewPager by their position as a string tag, so
 * the pager has to settle before each lookup. Each video page gets its MediaPlayer prepared by
 * hand, and then the play/pause, seek and delete controls are pressed. The helper item builds the
 * intent's entries, and prepare hands a prepared player to a video page.
 */
package com.sys.memoir.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.sys.memoir.R;
import com.sys.memoir.createvent.CreateEventActivity;
import com.sys.memoir.data.bean.MediaUpdateInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotosBrowseActivityTest {

    @Test
    public void theEditorsMediaAreBrowsedAVideoPlayedAndADeleteComesBack() throws Exception {
        MediaDevice device = MediaDevice.signedIn();
        device.addImage("a.jpg", 1);
        device.addImage("b.jpg", 2);
        View editor = device.editor();
        device.addPhotos(2);
        device.recordVideo(MediaDevice.video(4));
        RecyclerView media = editor.findViewById(R.id.recyclerView);
        // Three grid items are awaited, and the video is later opened at pager position 2, the
        // last of them.
        device.host.waitFor("three items", () -> media.getChildCount() == 3);
        media.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.photo_video).performClick();
        PhotosBrowseActivity browser = device.host.waitFor(PhotosBrowseActivity.class);
        ViewPager pager = browser.findViewById(R.id.viewpager);
        // Position 2 is the recorded four-second video, so its page carries the video controls
        // checked below.
        pager.setCurrentItem(2);
        // settle lets the pager lay out the new page; before it, findViewWithTag may not find the
        // page.
        device.host.settle();
        View page = pager.findViewWithTag("2");
        VideoView video = page.findViewById(R.id.video_view);
        // The device's player prepares the page's video, as VideoView does.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(shadowOf(video).getVideoPath());
        player.prepare();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        // video(4) yields a four-second clip, so the total-time label reads 00:04 once onPrepared
        // has run.
        assertEquals("00:04", ((TextView) page.findViewById(R.id.video_total_time)).getText().toString());
        page.findViewById(R.id.audio_play_pause).performClick();
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, page.findViewById(R.id.videoCover).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.video_placeholder).getVisibility());
        SeekBar seekBar = page.findViewById(R.id.seekBar);
        seekBar.setProgress(1500);
        // The listener is called directly with fromUser true, the case in which the page must seek
        // the video; 1500 is in milliseconds, the same unit getCurrentPosition returns.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        assertEquals(1500, video.getCurrentPosition());
        // A second click on the same control pauses the player and brings the placeholder back.
        page.findViewById(R.id.audio_play_pause).performClick();
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, page.findViewById(R.id.video_placeholder).getVisibility());

        // Deleting the shown video and going back must carry the removal to the editor, whose grid
        // drops from three items to two.
        device.host.tap(R.id.delete);
        device.host.back();
        device.host.top(CreateEventActivity.class);
        device.host.waitFor("the two photos left", () -> media.getChildCount() == 2);
    }

    /**
     * Builds one intent entry; in these tests fileType 1 marks a video and 2 a photo, as the later
     * checks on fr_video and imageView show.
     */
    private static MediaUpdateInfo item(int fileType, File file) {
        MediaUpdateInfo item = new MediaUpdateInfo();
        item.fileType = fileType;
        item.filePath = file.getAbsolutePath();
        return item;
    }

    /** The device's player prepares the page's video, as VideoView does. */
    private static MediaPlayer prepare(View page) throws Exception {
        VideoView video = page.findViewById(R.id.video_view);
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(shadowOf(video).getVideoPath());
        player.prepare();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        return player;
    }

    @Test
    public void eachVideoPageKeepsItsBarAndPlayAndAPhotoAfterADeletedVideoShows() throws Exception {
        MediaDevice device = MediaDevice.signedIn();
        ArrayList<MediaUpdateInfo> items = new ArrayList<>();
        for (int seconds : new int[]{4, 6}) {
            // Each clip is written to the public Movies folder and named by its length in seconds,
            // giving 4.mp4 and 6.mp4.
            File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), seconds + ".mp4");
            try (FileOutputStream out = new FileOutputStream(video)) {
                out.write(MediaDevice.video(seconds));
            }
            items.add(item(1, video));
        }
        items.add(item(2, MediaDevice.jpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "c.jpg"), 400, 300)));
        // photosVideo is the extra key the browser reads its list of media from.
        PhotosBrowseActivity browser = device.start(PhotosBrowseActivity.class, new Intent().putParcelableArrayListExtra("photosVideo", items));
        ViewPager pager = browser.findViewById(R.id.viewpager);
        device.host.settle();
        View first = pager.findViewWithTag("0");
        prepare(first);
        // The seek bar's maximum is the duration in milliseconds, so 4 seconds gives 4000.
        assertEquals(4000, ((SeekBar) first.findViewById(R.id.seekBar)).getMax());
        first.findViewById(R.id.audio_play_pause).performClick();
        // The first page is left playing, and the second page must still get its own player and
        // start on its own click.
        pager.setCurrentItem(1);
        device.host.settle();
        View second = pager.findViewWithTag("1");
        MediaPlayer player = prepare(second);
        second.findViewById(R.id.audio_play_pause).performClick();
        assertTrue("the second video plays", player.isPlaying());

        // Deleting the second video moves the photo to position 1, so tag 1 now names a page that
        // shows the image view with the video frame hidden.
        device.host.tap(R.id.delete);
        View photo = pager.findViewWithTag("1");
        assertEquals(View.VISIBLE, photo.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.GONE, photo.findViewById(R.id.fr_video).getVisibility());
    }
}
