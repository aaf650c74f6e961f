/*
 * onAttach takes the host as PhotoCallback, and the camera runs between onResume and onPause. A
 * shutter tap calls takePicture. cameraCallback then gets the JPEG bytes and writes them on a
 * background thread to a file from CameraHelper. Back on the main thread it shows the shot and
 * swaps the controls. photoFile links that callback to the retake and confirm buttons: retake
 * deletes the file and returns to the preview, and confirm hands it to the host.
 */
package com.sys.memoir.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.cameraview.CameraView;
import com.sys.memoir.R;
import com.sys.memoir.util.CameraHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 拍照界面：取景、拍照，拍好后可以重拍或使用这张照片。宿主Activity必须实现PhotoCallback：
 * 使用照片时回调onPhotoConfirmed，取消时回调onRecordFinished
 */
public class TakePhotoFragment extends Fragment implements View.OnClickListener {

    public interface PhotoCallback {
        void onRecordFinished();
        void onPhotoConfirmed(File photoFile);
    }

    private CameraView cameraView;
    private ImageView photoView;
    private ImageButton shutterButton;
    private TextView cancelText;
    private TextView retakeText;
    private TextView confirmText;

    /**
     * Set only after a successful save and cleared by retake, so it is non-null while the retake
     * and confirm controls are shown.
     */
    private File photoFile;
    private PhotoCallback callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.take_photo_fragment, container, false);
        cameraView = (CameraView) view.findViewById(R.id.take_photo_camera);
        cameraView.addCallback(cameraCallback);
        photoView = (ImageView) view.findViewById(R.id.take_photo_picture);
        shutterButton = (ImageButton) view.findViewById(R.id.take_photo_shutter);
        shutterButton.setOnClickListener(this);
        cancelText = (TextView) view.findViewById(R.id.take_photo_cancel);
        cancelText.setOnClickListener(this);
        retakeText = (TextView) view.findViewById(R.id.take_photo_retake);
        retakeText.setOnClickListener(this);
        confirmText = (TextView) view.findViewById(R.id.take_photo_confirm);
        confirmText.setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host doesn't implement PhotoCallback.
        callback = (PhotoCallback) context;
    }

    @Override
    public void onDetach() {
        // Cleared so the fragment keeps no reference to a host it has left.
        callback = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with stop in onPause, so the camera is held only while the fragment is in the
        // foreground.
        cameraView.start();
    }

    @Override
    public void onPause() {
        cameraView.stop();
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.take_photo_shutter:
                // Disabled until the shot is saved, so one tap gives one photo.
                shutterButton.setEnabled(false);
                // The picture arrives later, asynchronously, in cameraCallback.onPictureTaken.
                cameraView.takePicture();
                break;
            case R.id.take_photo_cancel:
                callback.onRecordFinished();
                break;
            case R.id.take_photo_retake:
                // The discarded shot is deleted; the preview comes back.
                if (photoFile != null) {
                    photoFile.delete();
                    photoFile = null;
                }
                showPreview(true);
                break;
            case R.id.take_photo_confirm:
                // Confirm is shown only after a save has set photoFile, so the host receives that
                // saved file.
                callback.onPhotoConfirmed(photoFile);
                break;
        }
    }

    /**
     * true: the live preview with shutter and cancel; false: the shot with retake and confirm.
     */
    private void showPreview(boolean preview) {
        photoView.setVisibility(preview ? View.GONE : View.VISIBLE);
        shutterButton.setVisibility(preview ? View.VISIBLE : View.GONE);
        // Also re-enables the shutter that a tap disabled, ready for the next shot.
        shutterButton.setEnabled(preview);
        cancelText.setVisibility(preview ? View.VISIBLE : View.GONE);
        retakeText.setVisibility(preview ? View.GONE : View.VISIBLE);
        confirmText.setVisibility(preview ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns whether all bytes were written; the stream is closed in every case.
     */
    private boolean savePicture(File file, byte[] data) {
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            os.write(data);
            return true;
        } catch (IOException e) {
            Log.w("TakePhotoFragment", "Cannot write to " + file, e);
            return false;
        } finally {
            // A failure to close is only logged and does not change the returned result.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.w("TakePhotoFragment", "Cannot close " + file, e);
                }
            }
        }
    }

    /**
     * Created as a field initializer, so it already exists when onCreateView registers it with
     * cameraView.
     */
    private CameraView.Callback cameraCallback = new CameraView.Callback() {
        @Override
        public void onPictureTaken(CameraView view, final byte[] data) {
            // The JPEG is written off the main thread; the views change on the main thread after.
            final Activity activity = getActivity();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Made on the background thread, like the write.
                    final File file = CameraHelper.createMediaFile(1);
                    final boolean saved = savePicture(file, data);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both outcomes run on the main thread, where every change to the
                            // views and photoFile happens.
                            if (saved) {
                                photoFile = file;
                                // 通知媒体库扫描新照片
                                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                                // Glide loads the saved file, scaled to fit inside photoView.
                                Glide.with(TakePhotoFragment.this).load(file).fitCenter().into(photoView);
                                showPreview(false);
                            } else {
                                // Nothing was saved: the user can shoot again.
                                shutterButton.setEnabled(true);
                            }
                        }
                    });
                }
            }).start();
        }
    };
}
