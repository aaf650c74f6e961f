/*
 * Runs a camera capture screen: it previews through CameraView, saves a shot to a file, and shows
 * it with retake and complete controls. onAttach keeps the context and casts it to Listener.
 * onResume starts the camera, preferring 16:9, and onPause stops it. The shutter calls
 * takePicture, and the callback writes the bytes on a lazily created background thread, then
 * switches the views to review state on the UI thread. Complete hands photoFile to the listener,
 * retake restores capture state, and onDestroy ends the background looper.
 */
package com.sys.memoir.photograph;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.cameraview.AspectRatio;
import com.google.android.cameraview.CameraView;
import com.google.android.cameraview.Size;
import com.sys.memoir.R;
import com.sys.memoir.util.CameraHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PhotoGraphFragment extends Fragment implements View.OnClickListener {
    /**
     * Implemented by the host activity, which receives the cancel and finished-photo events.
     */
    public interface Listener {
        void onCancel();
        void onPhotoTaken(File photoFile);
    }
    public static PhotoGraphFragment newInstance() {
        Bundle args = new Bundle();
        PhotoGraphFragment fragment = new PhotoGraphFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private TextView cancelText;
    private TextView completeText;
    private TextView retakeText;

    private ImageView pictureView;

    private ImageButton takeButton;

    /**
     * Written on the background thread for each shot and read on the UI thread afterwards. It
     * stays null until the first shot has been written.
     */
    private File photoFile;

    private Listener listener;
    private CameraView cameraView;
    private Context context;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_graph_fragment, container, false);
        cameraView = (CameraView) view.findViewById(R.id.camera);
        // The capture callback is registered only when the inflated layout provides a camera view.
        if (cameraView != null) {
            cameraView.addCallback(cameraCallback);
        }
        cancelText = (TextView) view.findViewById(R.id.cancel);
        cancelText.setText("取消");
        cancelText.setOnClickListener(this);
        completeText = (TextView) view.findViewById(R.id.complete);
        completeText.setOnClickListener(this);
        retakeText = (TextView) view.findViewById(R.id.reTakePicture);
        retakeText.setOnClickListener(this);

        pictureView = (ImageView) view.findViewById(R.id.picture);

        takeButton = (ImageButton) view.findViewById(R.id.take_picture);
        takeButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast throws ClassCastException if the host does not implement Listener.
        listener = (Listener) context;
    }

    @Override
    public void onDetach() {
        // Clearing context lets an in-flight background save detect that the screen is gone and
        // skip all view updates.
        context = null;
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                listener.onCancel();
                break;
            case R.id.complete:
                listener.onPhotoTaken(photoFile);
                break;
            case R.id.reTakePicture:
                // Returns to capture state: the review controls hide, the shutter is re-enabled,
                // and the mask tint added after capture is removed. The previous file stays on
                // disk, and the next shot replaces the photoFile reference.
                completeText.setVisibility(View.INVISIBLE);
                pictureView.setVisibility(View.GONE);
                retakeText.setVisibility(View.GONE);
                cancelText.setVisibility(View.VISIBLE);
                takeButton.setVisibility(View.VISIBLE);
                takeButton.setClickable(true);
                takeButton.setColorFilter(null);
                break;
            case R.id.take_picture:
                if (cameraView != null) {
                    // The image arrives asynchronously in cameraCallback.onPictureTaken.
                    cameraView.takePicture();
                }
                break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The camera starts on every resume and stops on every pause, so the device is released
        // whenever the screen is hidden.
        cameraView.start();
        AspectRatio aspectRatio = cameraView.getAspectRatio();
        // A current 16:9 ratio is kept. Otherwise the first supported 16:9 ratio is applied, and
        // if none exists the current ratio stays. Example: current 4:3 with {4:3, 16:9} supported
        // sets 16:9.
        if (aspectRatio.matches(new Size(16, 9))) {
            cameraView.setAspectRatio(aspectRatio);
        } else {
            // Prefer a supported 16:9 ratio when the current one differs
            for (AspectRatio ratio : cameraView.getSupportedAspectRatios()) {
                if (ratio.matches(new Size(16, 9))) {
                    cameraView.setAspectRatio(ratio);
                    return;
                }
            }

        }
    }

    @Override
    public void onPause() {
        cameraView.stop();
        super.onPause();
    }

    private CameraView.Callback cameraCallback = new CameraView.Callback() {
        @Override
        public void onCameraOpened(CameraView cameraView) {
            Log.d("PhotoGraphFragment", "onCameraOpened");
        }

        @Override
        public void onPictureTaken(CameraView cameraView, final byte[] data) {
            // The file write runs off the callback thread. The single background thread runs saves
            // one at a time in the order they were taken.
            getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The path comes from CameraHelper. A failure to open or write it is caught
                    // below.
                    photoFile = CameraHelper.createMediaFile(1);
                    OutputStream os = null;
                    try {
                        os = new FileOutputStream(photoFile);
                        os.write(data);
                        // The finally block closes again to cover a failed write; a second close
                        // on an already closed FileOutputStream has no effect.
                        os.close();
                        // context is null once the screen has been left (onDetach); the written
                        // shot then stays on disk and no view is updated.
                        final Activity activity = (Activity) context;
                        if (activity == null) {
                            return;
                        }
                        // Views may only be touched on the main thread, so the review-state
                        // changes are posted there.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because the fragment can detach between posting
                                // and running.
                                if (context == null) {
                                    return;
                                }
                                cancelText.setVisibility(View.GONE);
                                retakeText.setVisibility(View.VISIBLE);
                                completeText.setVisibility(View.VISIBLE);
                                pictureView.setVisibility(View.VISIBLE);
                                Uri contentUri = Uri.fromFile(photoFile);
                                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));
                                // The shutter stays disabled and tinted until retake re-enables
                                // it.
                                takeButton.setClickable(false);
                                takeButton.setColorFilter(ContextCompat.getColor(context, R.color.maskColor));
                                Glide.with(context).load(photoFile).crossFade().into(pictureView);
                            }
                        });
                    } catch (IOException e) {
                        // On a write failure the views stay in capture state, so the user can
                        // shoot again.
                        Log.w("PhotoGraphFragment", "Cannot write to " + photoFile, e);
                    } finally {
                        if (null != os) {
                            try {
                                os.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onCameraClosed(CameraView cameraView) {
            Log.d("PhotoGraphFragment", "onCameraClosed");
        }
    };

    private Handler backgroundHandler;

    /**
     * Creates one HandlerThread on first use and reuses it for every later shot until onDestroy.
     */
    private Handler getBackgroundHandler() {
        if (backgroundHandler == null) {
            HandlerThread thread = new HandlerThread("background");
            thread.start();
            backgroundHandler = new Handler(thread.getLooper());
        }
        return backgroundHandler;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (backgroundHandler != null) {
            // On API 18 and later, quitSafely lets messages already due, such as a pending save,
            // finish first. quit on older versions drops pending messages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                backgroundHandler.getLooper().quitSafely();
            } else {
                backgroundHandler.getLooper().quit();
            }
            backgroundHandler = null;
        }
    }
}
