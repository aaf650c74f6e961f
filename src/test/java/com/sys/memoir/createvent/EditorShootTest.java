package com.sys.memoir.createvent;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sys.memoir.R;
import com.sys.memoir.activity.MediaDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The editor's shoot popup: a photo through the camera and uCrop, a video through VideoActivity. */
@RunWith(RobolectricTestRunner.class)
public class EditorShootTest {

    static int placeholder(RecyclerView media, int position) {
        return media.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.video_placeholder).getVisibility();
    }

    @Test
    public void aTakenPhotoIsCroppedAndJoinsTheMediaGrid() throws Exception {
        MediaDevice device = MediaDevice.signedIn();
        View editor = device.editor();
        editor.findViewById(R.id.shoot).performClick();
        shadowOf(MediaDevice.app()).getLatestPopupWindow().getContentView().findViewById(R.id.take_photo).performClick();
        device.shoot(MediaDevice.picture(640, 480));
        device.crop();
        RecyclerView media = editor.findViewById(R.id.recyclerView);
        device.host.waitFor("the photo in the grid", () -> media.getChildCount() == 1);
        assertEquals(View.GONE, placeholder(media, 0));
    }

    @Test
    public void aRecordedVideoJoinsTheGridAndASecondIsRefused() throws Exception {
        MediaDevice device = MediaDevice.signedIn();
        View editor = device.editor();
        device.recordVideo(editor, MediaDevice.video(3));
        RecyclerView media = editor.findViewById(R.id.recyclerView);
        device.host.waitFor("the video in the grid", () -> media.getChildCount() == 1);
        assertEquals(View.VISIBLE, placeholder(media, 0));
        editor.findViewById(R.id.video).performClick();
        assertEquals("最多只能选择1个视频！", ShadowToast.getTextOfLatestToast());
        device.host.top(CreateEventActivity.class);
    }
}
