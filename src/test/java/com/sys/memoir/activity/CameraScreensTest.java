/*
 * Starts the camera and photo preview screens directly by intent through MediaDevice, and checks
 * what each returns to its caller. A shot is written into the public Pictures/Memoir folder, a
 * retake deletes the last shot, and confirm returns the shot's path. The preview rotates its
 * bitmap, sends the rotated picture to an outside crop app, and returns the cropped URI, or the
 * original one if the crop is cancelled. Each test ends with device.cancels, which checks that the
 * cancel button leaves.
 */
package com.sys.memoir.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sys.memoir.R;
import com.sys.memoir.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** TakePhotoActivity and PhotoPreviewActivity: nothing in the app starts them, so they are started by their intents. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreensTest {

    @Test
    public void takePhotoRetakesThenConfirmsTheShotAndCancelLeaves() {
        MediaDevice device = MediaDevice.signedIn();
        // Recreated at once, to check that a rotation leaves one camera fragment rather than two.
        device.start(TakePhotoActivity.class, new Intent()).recreate(); // the device is rotated
        TakePhotoActivity camera = device.host.top(TakePhotoActivity.class);
        assertEquals("one camera", 1, ((ViewGroup) camera.findViewById(R.id.fragment_container)).getChildCount());
        View confirm = camera.findViewById(R.id.take_photo_confirm);
        camera.findViewById(R.id.take_photo_shutter).performClick();
        device.host.waitFor("the shot", () -> confirm.getVisibility() == View.VISIBLE);
        // The first shot is read back from the Memoir folder, so the test can check that the
        // retake deletes it.
        File first = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Memoir").listFiles()[0];
        camera.findViewById(R.id.take_photo_retake).performClick();
        assertFalse("the retaken shot is deleted", first.exists());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.take_photo_shutter).getVisibility());
        camera.findViewById(R.id.take_photo_shutter).performClick();
        device.host.waitFor("the second shot", () -> confirm.getVisibility() == View.VISIBLE);
        confirm.performClick();
        device.host.top(MainActivity.class);
        // The returned path must name a non-empty file, which shows the second shot was written.
        assertTrue(new File(shadowOf(camera).getResultIntent().getStringExtra("take_photo")).length() > 0);
        device.cancels(TakePhotoActivity.class, new Intent(), R.id.take_photo_cancel);
    }

    /**
     * Returns null while the view holds no bitmap, which the waits below treat as not yet loaded.
     */
    static Bitmap shown(ImageView image) {
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    @Test
    public void aPreviewRotatedAndCroppedIsConfirmedAndCancelLeaves() throws IOException {
        MediaDevice device = MediaDevice.signedIn();
        // A 400 by 300 JPEG, so a rotation shows as swapped sides.
        File photo = MediaDevice.jpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "p.jpg"), 400, 300);
        Intent intent = new Intent().putExtra("imageUri", Uri.fromFile(photo).toString());
        PhotoPreviewActivity preview = device.start(PhotoPreviewActivity.class, intent);
        ImageView image = preview.findViewById(R.id.imageView);
        device.host.waitFor("the photo", () -> shown(image) != null);
        int width = shown(image).getWidth();
        int height = shown(image).getHeight();
        // One rotation swaps the shown bitmap's width and height.
        preview.findViewById(R.id.rotate).performClick();
        assertEquals(height, shown(image).getWidth());
        assertEquals(width, shown(image).getHeight());
        preview.findViewById(R.id.crop).performClick();
        device.host.settle();
        // The first intent sent outside the app is the crop request, and its data names the image
        // file that was sent.
        Intent crop = device.host.outside.get(0);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        BufferedImage sent = ImageIO.read(device.media.file(crop.getData()));
        // The sent file's width equals the height before rotation, so the crop app receives the
        // rotated picture and not the file on disk.
        assertEquals("the rotated picture goes to the crop app", height, sent.getWidth());
        // shoot answers the crop with a 200 by 200 picture, which then replaces the shown bitmap.
        device.shoot(MediaDevice.picture(200, 200));
        device.host.waitFor("the cropped photo", () -> shown(image) != null && shown(image).getWidth() == 200);
        preview.findViewById(R.id.confirm_btn).performClick();
        device.host.top(MainActivity.class);
        // Confirm returns the crop's output URI as TargetPhotoUri.
        assertEquals(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString(),
                shadowOf(preview).getResultIntent().getStringExtra("TargetPhotoUri"));
        device.cancels(PhotoPreviewActivity.class, intent, R.id.cancel_btn);
    }

    @Test
    public void aCropNotMadeLeavesThePhotoAsItWas() {
        MediaDevice device = MediaDevice.signedIn();
        File photo = MediaDevice.jpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "p.jpg"), 400, 300);
        // A URI to a file that does not exist: the image never loads, and crop must then send
        // nothing.
        Intent missing = new Intent().putExtra("imageUri", Uri.fromFile(new File(photo.getParent(), "missing.jpg")).toString());
        device.start(PhotoPreviewActivity.class, missing);
        device.host.click(R.id.crop);
        assertTrue("no crop before the image has loaded", device.host.outside.isEmpty());
        device.host.back();

        Intent intent = new Intent().putExtra("imageUri", Uri.fromFile(photo).toString());
        PhotoPreviewActivity preview = device.start(PhotoPreviewActivity.class, intent);
        device.host.waitFor("the photo", () -> shown(preview.findViewById(R.id.imageView)) != null);
        device.host.click(R.id.crop);
        // A cancelled crop keeps the original URI, which confirm returns unchanged.
        device.host.answer(Activity.RESULT_CANCELED, null);
        device.host.click(R.id.confirm_btn);
        assertEquals(intent.getStringExtra("imageUri"), shadowOf(preview).getResultIntent().getStringExtra("TargetPhotoUri"));
    }
}
