/*
 * Robolectric tests of the camera screen, started through MediaDevice with an empty intent. The
 * first test takes a shot, retakes it, takes another, completes and crops it. It then reads the
 * image file named in the result intent's "take_photo" extra, checks its size, and finally checks
 * that a new start can be left through cancel. The second test blocks the capture fragment's
 * background writer on a latch, so that a shot's write runs only after the screen is left. It then
 * checks that nothing was thrown on that thread.
 */
package com.sys.memoir.photograph;

import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.google.android.cameraview.CameraView;
import com.google.android.cameraview.Size;
import com.sys.memoir.R;
import com.sys.memoir.activity.MediaDevice;
import com.sys.memoir.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Nothing in the app starts this screen: it is started by its intent. */
@RunWith(RobolectricTestRunner.class)
public class PhotoGraphActivityTest {

    @Test
    public void aShotRetakenThenCompletedComesBackCroppedAndCancelLeaves() throws IOException {
        MediaDevice device = MediaDevice.signedIn();
        PhotoGraphActivity camera = device.start(PhotoGraphActivity.class, new Intent());
        // Size.matches compares ratios, so any 16:9 size passes this check.
        assertTrue("16:9 chosen", ((CameraView) camera.findViewById(R.id.camera)).getAspectRatio().matches(new Size(16, 9)));
        View retake = camera.findViewById(R.id.reTakePicture);
        // Both passes run the same visibility checks. This means a retake must bring the screen
        // fully back to its taking state.
        for (int shot = 0; shot < 2; shot++) {
            camera.findViewById(R.id.take_picture).performClick();
            // The retake button becomes visible only once the picture is ready, and waitFor polls
            // until it does.
            device.host.waitFor("the picture", () -> retake.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, camera.findViewById(R.id.complete).getVisibility());
            assertEquals(View.GONE, camera.findViewById(R.id.cancel).getVisibility());
            if (shot == 0) {
                retake.performClick();
                // After a retake, the preview image is gone and cancel is offered again.
                assertEquals(View.GONE, camera.findViewById(R.id.picture).getVisibility());
                assertEquals(View.VISIBLE, camera.findViewById(R.id.cancel).getVisibility());
            }
        }
        camera.findViewById(R.id.complete).performClick();
        // device.crop handles the crop step that completing starts, and MainActivity is expected
        // on top afterwards.
        device.crop();
        device.host.top(MainActivity.class);
        // The result intent is still readable from the shadow of the finished camera activity. Its
        // extra holds the path of the cropped file.
        BufferedImage cropped = ImageIO.read(new File(shadowOf(camera).getResultIntent().getStringExtra("take_photo")));
        // A square cut from a 16:9 shot is as wide as the shot is high. So 720 stands for a
        // 720-pixel-high shot, for example 1280x720.
        assertEquals("1:1 of the 16:9 shot", 720, cropped.getWidth());
        assertEquals(720, cropped.getHeight());
        // A second start with a fresh intent is then left through the cancel button.
        device.cancels(PhotoGraphActivity.class, new Intent(), R.id.cancel);
    }

    @Test
    public void aShotStillBeingWrittenWhenTheScreenIsLeftCrashesNothing() throws Exception {
        MediaDevice device = MediaDevice.signedIn();
        PhotoGraphActivity camera = device.start(PhotoGraphActivity.class, new Intent());
        View retake = camera.findViewById(R.id.reTakePicture);
        camera.findViewById(R.id.take_picture).performClick();
        device.host.waitFor("the picture", () -> retake.getVisibility() == View.VISIBLE);
        retake.performClick();
        // The fragment in contentFrame keeps its writer in the private field backgroundHandler.
        // Reading it by reflection ties the test to that field name.
        Handler writer = ReflectionHelpers.getField(camera.getSupportFragmentManager().findFragmentById(R.id.contentFrame), "backgroundHandler");
        Throwable[] crash = new Throwable[1];
        writer.getLooper().getThread().setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        CountDownLatch left = new CountDownLatch(1);
        // This task waits for the latch, so it holds the writer's queue and the next shot's write
        // waits behind it.
        writer.post(() -> {
            try {
                left.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        camera.findViewById(R.id.take_picture).performClick(); // written after the screen is left
        // Cancel leaves the screen while the write is still held back.
        device.host.click(R.id.cancel);
        // Releasing the latch lets the queued write run with the screen already gone.
        left.countDown();
        // The writer's thread ends only if its looper quits. If it doesn't, join gives up after 10
        // seconds and the assertion still runs on whatever was caught so far.
        writer.getLooper().getThread().join(10000);
        assertNull(crash[0]);
    }
}
