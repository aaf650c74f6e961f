/*
 * Stand-in for com.google.android.cameraview.CameraView (Google's CameraView sample library, which no registry
 * serves). There is no camera here: the view shows a blank (black) frame, start() and stop() open and close
 * it for the callbacks, and takePicture() hands the callbacks a JPEG of a blank frame in the chosen ratio.
 */
package com.google.android.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CameraView extends View {

    /** Width of a taken picture in pixels; its height follows the aspect ratio. */
    private static final int PICTURE_WIDTH = 1280;

    private final List<Callback> callbacks = new ArrayList<>();
    private final Set<AspectRatio> supportedAspectRatios = new LinkedHashSet<>();
    private AspectRatio aspectRatio;
    private boolean opened;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        aspectRatio = new AspectRatio(4, 3);
        supportedAspectRatios.add(aspectRatio);
        supportedAspectRatios.add(new AspectRatio(16, 9));
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void start() {
        opened = true;
        for (Callback callback : callbacks) {
            callback.onCameraOpened(this);
        }
    }

    public void stop() {
        if (opened) {
            opened = false;
            for (Callback callback : callbacks) {
                callback.onCameraClosed(this);
            }
        }
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(AspectRatio ratio) {
        aspectRatio = ratio;
    }

    /**
     * Always 4:3 and 16:9 here; the library's set comes from the sizes the camera supports.
     */
    public Set<AspectRatio> getSupportedAspectRatios() {
        return supportedAspectRatios;
    }

    /**
     * Unlike the library, which throws IllegalStateException when takePicture() comes before
     * start(), this stub makes a picture whether or not the view is started.
     */
    public void takePicture() {
        Bitmap frame = Bitmap.createBitmap(PICTURE_WIDTH, PICTURE_WIDTH * aspectRatio.getY() / aspectRatio.getX(),
                Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        frame.recycle();
        byte[] data = jpeg.toByteArray();
        for (Callback callback : callbacks) {
            callback.onPictureTaken(this, data);
        }
    }

    /** Callbacks of the camera's events; override those you need. */
    public abstract static class Callback {

        public void onCameraOpened(CameraView cameraView) {
        }

        public void onCameraClosed(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }
}
