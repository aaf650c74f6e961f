/*
 * Stand-in for com.google.android.cameraview.AspectRatio (Google's CameraView sample library, which no registry
 * serves): a ratio x:y kept in lowest terms.
 */
package com.google.android.cameraview;

/**
 * No equals or hashCode, unlike the library's AspectRatio, so equal ratios stay distinct set
 * members.
 */
public class AspectRatio {

    private final int x;
    private final int y;

    AspectRatio(int x, int y) {
        int gcd = gcd(x, y);
        this.x = x / gcd;
        this.y = y / gcd;
    }

    int getX() {
        return x;
    }

    int getY() {
        return y;
    }

    /** Whether the size has this ratio. */
    public boolean matches(Size size) {
        int gcd = gcd(size.getWidth(), size.getHeight());
        return x == size.getWidth() / gcd && y == size.getHeight() / gcd;
    }

    private static int gcd(int a, int b) {
        while (b != 0) {
            int c = b;
            b = a % b;
            a = c;
        }
        return a;
    }
}
