/*
 * Each test signs in through MediaDevice, opens the editor's media grid and produces one item by
 * shooting. The placeholder helper then reads the video placeholder of that item's cell, which is
 * visible for a video and gone for a photo.
 */
package com.sys.memoir.createvent;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sys.memoir.AppHost;
import com.sys.memoir.R;
import com.sys.memoir.activity.MediaDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The editor's shoot popup: a photo through the camera and uCrop, a video through the camera app. */
@RunWith(RobolectricTestRunner.class)
public class EditorShootTest {

    /**
     * Returns the placeholder visibility of the grid cell at an adapter position; the view holder
     * must already be bound, which is why callers wait on the child count first.
     */
    static int placeholder(RecyclerView media, int position) {
        return media.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.video_placeholder).getVisibility();
    }

    @Test
    public void aTakenPhotoIsCroppedAndJoinsTheMediaGrid() throws Exception {
        MediaDevice device = MediaDevice.signedIn();
        RecyclerView media = device.editor().findViewById(R.id.recyclerView);
        device.takePhoto();
        device.host.waitFor("the photo in the grid", () -> media.getChildCount() == 1);
        assertEquals(View.GONE, placeholder(media, 0));
    }

    @Test
    public void aRecordedVideoJoinsTheGridAndASecondIsRefused() throws Exception {
        MediaDevice device = MediaDevice.signedIn();
        RecyclerView media = device.editor().findViewById(R.id.recyclerView);
        device.recordVideo(MediaDevice.video(3));
        device.host.waitFor("the video in the grid", () -> media.getChildCount() == 1);
        assertEquals(View.VISIBLE, placeholder(media, 0));
        // With one video already in the grid, the video control refuses with a toast and the
        // editor stays on top.
        device.host.click(R.id.video);
        assertEquals("最多只能选择1个视频！", AppHost.toast());
        device.host.top(CreateEventActivity.class);
    }
}
