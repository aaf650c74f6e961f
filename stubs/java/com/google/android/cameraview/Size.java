/*
 * Stand-in for com.google.android.cameraview.Size (Google's CameraView sample library, which no registry
 * serves): a width and a height in pixels.
 */
package com.google.android.cameraview;

/**
 * No equals or hashCode, unlike the library's Size.
 */
public class Size {

    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
