/*
 * Picks a video in the editor's chooser grid and checks that only one can be chosen and that the
 * choice returns to the event editor. Two clips of 5 and 6 seconds are written and registered in
 * MediaDevice's media store with the last argument 0 and 1. The chooser is then opened from the
 * editor's video control, and after completing, the result intent and the editor's grid are
 * inspected.
 */
package com.sys.memoir.activity;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sys.memoir.R;
import com.sys.memoir.createvent.CreateEventActivity;
import com.sys.memoir.data.bean.MediaUpdateInfo;
import com.sys.memoir.util.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPreviewActivityTest {

    @Test
    public void theOneChosenVideoShowsInTheEditor() throws Exception {
        MediaDevice device = MediaDevice.signedIn();
        File[] videos = new File[2];
        for (int i = 0; i < 2; i++) {
            videos[i] = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), i + ".mp4");
            Files.write(videos[i].toPath(), MediaDevice.video(5 + i));
            device.media.add("video", videos[i], "video/mp4", i);
        }
        View editor = device.editor();
        device.host.click(R.id.video);
        VideoPreviewActivity chooser = device.grid(VideoPreviewActivity.class, 2);
        // Cell 0 shows the six-second clip, 1.mp4, the one registered with the larger last
        // argument.
        View newest = ((View) MediaDevice.cell(chooser, 0).getParent());
        assertEquals(CommonUtils.formatTime(6000), ((TextView) newest.findViewById(R.id.video_duration)).getText().toString());
        MediaDevice.cell(chooser, 1).performClick();
        // Checking cell 0 after cell 1 must uncheck cell 1, so the result holds only videos[1].
        MediaDevice.cell(chooser, 0).performClick();
        device.host.settle();
        assertFalse("one video at a time", MediaDevice.cell(chooser, 1).isChecked());
        device.host.tap(R.id.complete);
        device.host.top(CreateEventActivity.class);
        // name_video_path is the result extra key, and fileType 1 marks the entry as a video.
        List<MediaUpdateInfo> chosen = shadowOf(chooser).getResultIntent().getParcelableArrayListExtra("name_video_path");
        assertEquals(1, chosen.size());
        assertEquals(videos[1].getAbsolutePath(), chosen.get(0).filePath);
        assertEquals(1, chosen.get(0).fileType);
        RecyclerView media = editor.findViewById(R.id.recyclerView);
        device.host.waitFor("the video in the editor", () -> media.getChildCount() == 1);
    }
}
