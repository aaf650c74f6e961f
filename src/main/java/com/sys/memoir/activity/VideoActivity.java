/*
 * start launches this screen from a fragment. onCreate makes the target file and hands it to the
 * system camera's video capture, and onActivityResult reports back. videoFile is made in onCreate
 * and read in onActivityResult, so it is set whenever a capture was started.
 */
package com.sys.memoir.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records one video with the system camera into an .mp4 file in the public Movies directory and
 * returns its path in the "take_video" extra with RESULT_OK. A cancelled recording, or a device
 * without a camera app, finishes with RESULT_CANCELED.
 */
public class VideoActivity extends BaseActivity {

    private static final int REQUEST_VIDEO_CAPTURE = 1;

    private File videoFile;

    /**
     * The result comes back to the fragment's onActivityResult under the given requestCode.
     */
    public static void start(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), VideoActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made before the capture starts, since the camera app needs the target path up front.
        videoFile = createVideoFile();
        Intent takeVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // resolveActivity returns null when no installed app handles video capture.
        if (videoFile != null && takeVideo.resolveActivity(getPackageManager()) != null) {
            // The camera app writes the recording to this file.
            takeVideo.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
            takeVideo.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            startActivityForResult(takeVideo, REQUEST_VIDEO_CAPTURE);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Returns null when external storage is not mounted or the file cannot be created. The name is
     * VID_yyyyMMdd_HHmmss_, then a random part, then .mp4.
     */
    private File createVideoFile() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // The result of mkdirs is not checked here; if the directory is still missing,
        // createTempFile throws and the method returns null.
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        try {
            // createTempFile creates the file on disk at once; it stays empty until the camera app
            // writes to it.
            return File.createTempFile("VID_" + timeStamp + "_", ".mp4", storageDir);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results under any other request code leave the screen open.
        if (requestCode == REQUEST_VIDEO_CAPTURE) {
            if (resultCode == RESULT_OK) {
                // The media scanner is told about the new file so it shows up among the videos.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(videoFile)));
                Intent result = new Intent();
                result.putExtra("take_video", videoFile.getAbsolutePath());
                setResult(RESULT_OK, result);
            } else {
                // The empty file made for the recording is not kept.
                videoFile.delete();
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }
}
