/*
 * Holds the attribute id arrays that views pass when reading their styled attributes; each
 * attribute is then read back by its position in the array.
 */
package com.sys.memoir;

/**
 * Stands where R.styleable would: the attribute ids of each styleable, in the order the views read
 * them by index (attrs.xml declares them in that order).
 */
public final class StyleableResources {

    /**
     * Each view's index constants must match its array's order, so reordering an array shifts
     * every read that comes after the change.
     */
    public static final class Styleables {

        // 0 angle, 1 endColor, 2 startColor
        public static final int[] GradientView = {R.attr.angle, R.attr.endColor, R.attr.startColor};

        // 0 radius, 1 progressWidth, 2 bgColor, 3 progressColor, 4 maxProgress, 5 ringColor, 6 trackColor
        public static final int[] CustomProgress = {R.attr.radius, R.attr.progressWidth, R.attr.bgColor,
                R.attr.progressColor, R.attr.maxProgress, R.attr.ringColor, R.attr.trackColor};
    }
}
