/*
 * Tests the photo picker in its two uses. For an event it picks up to nine gallery photos and
 * returns them as a list of paths. For a person's avatar or cover it picks or takes one photo and
 * returns one cropped path. Picks are made by clicking the grid cells that MediaDevice finds, and
 * after complete the results are read from the picker's result intent. Crops run through
 * device.crop, and the returned files are opened with ImageIO to check their aspect ratios.
 */
package com.sys.memoir.activity;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sys.memoir.AppHost;
import com.sys.memoir.R;
import com.sys.memoir.createvent.CreateEventActivity;
import com.sys.memoir.data.bean.MediaUpdateInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChoosePhotosActivityTest {

    /**
     * Collects the paths from the multi-pick result, checking that each is typed 2.
     */
    static List<String> paths(ChoosePhotosActivity picker) {
        List<String> paths = new ArrayList<>();
        for (MediaUpdateInfo info : shadowOf(picker).getResultIntent().<MediaUpdateInfo>getParcelableArrayListExtra("name_photo_path")) {
            assertEquals(2, info.fileType);
            paths.add(info.filePath);
        }
        return paths;
    }

    /**
     * Width over height of the file as read from disk, e.g. 2.5 for a 500 by 200 cover.
     */
    static float ratio(String path) throws IOException {
        BufferedImage image = ImageIO.read(new File(path));
        return (float) image.getWidth() / image.getHeight();
    }

    @Test
    public void photosPickedInTheGalleryShowInTheEditorAndOnePhotoIsCropped() throws Exception {
        MediaDevice device = MediaDevice.signedIn();
        File older = device.addImage("a.jpg", 1);
        File newer = device.addImage("b.jpg", 2);
        View editor = device.editor();
        device.host.click(R.id.gallery);
        ChoosePhotosActivity picker = device.grid(ChoosePhotosActivity.class, 2);
        // Complete is disabled with nothing ticked and enabled once photos are ticked.
        assertFalse(device.host.item(R.id.complete).isEnabled());
        MediaDevice.cell(picker, 0).performClick();
        MediaDevice.cell(picker, 1).performClick();
        assertTrue(device.host.item(R.id.complete).isEnabled());
        device.host.tap(R.id.complete);
        device.host.top(CreateEventActivity.class);
        List<String> chosen = paths(picker);
        // Both photos come back, in any order, and nothing else does.
        assertTrue(chosen.contains(newer.getPath()) && chosen.contains(older.getPath()) && chosen.size() == 2);
        RecyclerView media = editor.findViewById(R.id.recyclerView);
        device.host.waitFor("the photos in the editor", () -> media.getChildCount() == 2);

        device.host.click(R.id.gallery);
        ChoosePhotosActivity again = device.grid(ChoosePhotosActivity.class, 2);
        // On reopening, the picker ticks the photos already in the editor.
        assertTrue("the editor's photos come checked", MediaDevice.cell(again, 0).isChecked() && MediaDevice.cell(again, 1).isChecked());
        MediaDevice.cell(again, 1).performClick();
        ((RecyclerView) again.findViewById(R.id.my_recycler_view)).getAdapter().notifyDataSetChanged(); // as after a scroll
        device.host.settle();
        assertFalse("the unticked photo stays unticked", MediaDevice.cell(again, 1).isChecked());
        device.host.tap(R.id.complete);
        // A single pick goes through the crop, so one cropped path returns and replaces both
        // photos in the editor.
        device.crop();
        device.host.top(CreateEventActivity.class);
        List<String> cropped = paths(again);
        assertEquals(1, cropped.size());
        // The crop keeps uCrop's first ratio, 1:1.
        assertEquals("uCrop's first ratio, 1:1", 1f, ratio(cropped.get(0)), 0.01f);
        device.host.waitFor("the cropped photo alone in the editor", () -> media.getChildCount() == 1);
    }

    @Test
    public void theTenthPhotoIsRefused() throws Exception {
        MediaDevice device = MediaDevice.signedIn();
        for (int i = 0; i < 10; i++) {
            // Ten images, so the test can try one more than the limit of nine.
            device.addImage(i + ".jpg", i);
        }
        device.editor();
        device.host.click(R.id.gallery);
        ChoosePhotosActivity picker = device.grid(ChoosePhotosActivity.class, 10);
        for (int i = 0; i < 10; i++) {
            MediaDevice.cell(picker, i).performClick();
        }
        // The tenth tick is refused with the limit toast and stays unticked, and the result holds
        // nine paths.
        assertEquals("你最多只能选择9张相片", AppHost.toast());
        assertFalse(MediaDevice.cell(picker, 9).isChecked());
        device.host.tap(R.id.complete);
        assertEquals(9, paths(picker).size());
    }

    @Test
    public void anAvatarFromTheCameraAndACoverFromTheGalleryComeBackAsOneCroppedPath() throws Exception {
        MediaDevice device = MediaDevice.signedIn();
        device.addImage("a.jpg", 1);
        device.addImage("b.jpg", 2);
        device.timeline();
        device.host.open(R.id.avatar, CharacterInformationActivity.class);

        device.host.click(R.id.avatar_setting);
        // Three cells: the camera entry plus the two photos.
        ChoosePhotosActivity avatar = device.grid(ChoosePhotosActivity.class, 3);
        device.host.click(R.id.take_photo_item);
        // shoot answers the camera with a 640 by 480 picture, which the crop makes square.
        device.shoot(MediaDevice.picture(640, 480));
        device.crop();
        device.host.top(CharacterInformationActivity.class);
        String taken = shadowOf(avatar).getResultIntent().getStringExtra("photoUriTag");
        // An avatar comes back as one path in the CropPictures folder.
        assertTrue(taken, taken.contains("/CropPictures/"));
        assertEquals(1f, ratio(taken), 0.01f);

        device.host.click(R.id.cover_setting);
        ChoosePhotosActivity cover = device.grid(ChoosePhotosActivity.class, 4); // the camera's picture joined the gallery
        // The picker allows one pick here, so ticking a second cell unticks the first.
        MediaDevice.cell(cover, 1).performClick();
        MediaDevice.cell(cover, 2).performClick();
        device.host.settle();
        assertFalse("one photo at a time", MediaDevice.cell(cover, 1).isChecked());
        device.host.tap(R.id.complete);
        device.crop();
        device.host.top(CharacterInformationActivity.class);
        // The cover crop gives 5:2, i.e. 2.5, with a wider tolerance for rounding.
        assertEquals(2.5f, ratio(shadowOf(cover).getResultIntent().getStringExtra("photoUriTag")), 0.02f);
    }

    @Test
    public void aPhotoTakenWhileThePickerIsRecreatedIsStillCropped() throws Exception {
        MediaDevice device = MediaDevice.signedIn();
        device.timeline();
        device.host.open(R.id.avatar, CharacterInformationActivity.class);
        device.host.click(R.id.avatar_setting);
        device.grid(ChoosePhotosActivity.class, 1);
        device.host.click(R.id.take_photo_item);
        // The last outside intent is the camera request, and its EXTRA_OUTPUT names the file to
        // write.
        Intent camera = device.host.outside.get(device.host.outside.size() - 1);
        device.host.top().recreate(); // e.g. rotated while the camera app is in front
        ChoosePhotosActivity picker = device.host.top(ChoosePhotosActivity.class);
        // Writes the picture where the camera would, then delivers the result with request code 1
        // to the recreated picker, which must still know where the photo went.
        MediaDevice.jpeg(device.media.file(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 640, 480);
        shadowOf(picker).callOnActivityResult(1, Activity.RESULT_OK, null);
        device.crop();
        device.host.top(CharacterInformationActivity.class);
        assertEquals(1f, ratio(shadowOf(picker).getResultIntent().getStringExtra("photoUriTag")), 0.01f);
    }
}
