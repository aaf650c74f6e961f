/*
 * Draws a circular progress ring: onDraw paints a track circle, an inner filled disc and, when
 * progress is above zero, a clockwise arc from the top whose sweep is progress divided by
 * maxProgress of a full turn. Sizes and colors come from styled attributes read once in the
 * constructor; setProgress redraws at once, while setTotalProgress only takes effect on the next
 * draw.
 */
package com.sys.memoir.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.sys.memoir.StyleableResources;

/**
 * Description 环形进度条
 */
public class CustomProgress extends View {

    private int centerX;
    private int centerY;

    private float radius;

    private int maxProgress;
    private int progress;

    private float strokeWidth;

    private Paint progressPaint;
    private Paint backgroundPaint;

    private int progressColor;
    private int backgroundColor;
    private int ringColor;
    private int trackColor;

    private float arcRadius;

    public CustomProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes must be read first because initPaints uses strokeWidth and backgroundColor.
        readAttributes(context, attrs);
        initPaints();

    }

    private void initPaints() {

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setDither(true);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);

        progressPaint = new Paint();
        progressPaint.setDither(true);
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, StyleableResources.Styleables.CustomProgress, 0, 0);
        // Attributes are read by index with defaults: radius 300 px, stroke 20 px, blue fill, red
        // progress and a maximum of 100.
        radius = typedArray.getDimension(0, 300);
        strokeWidth = typedArray.getDimension(1, 20);
        backgroundColor = typedArray.getColor(2, Color.BLUE);
        progressColor = typedArray.getColor(3, Color.RED);
        maxProgress = typedArray.getInt(4, 100);
        ringColor = typedArray.getColor(5, Color.WHITE);
        trackColor = typedArray.getColor(6, Color.WHITE);
        typedArray.recycle();
        // The arc radius equals the track circle's radius, so the progress arc is drawn over the
        // track.
        arcRadius = radius + strokeWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        // 先画外圈，再画内部的填充圆
        progressPaint.setColor(trackColor);
        canvas.drawCircle(centerX, centerY, radius + strokeWidth, progressPaint);
        canvas.drawCircle(centerX, centerY, radius - 15, backgroundPaint);

        if (progress > 0) {
            progressPaint.setColor(progressColor);
            RectF oval = new RectF();
            oval.left = centerX - arcRadius;
            oval.top = centerY - arcRadius;
            oval.right = centerX - arcRadius + arcRadius * 2;
            oval.bottom = centerY - arcRadius + arcRadius * 2;

            // The sweep starts at -90 degrees, the top; with maxProgress 100 and progress 25 it
            // covers 90 degrees clockwise.
            canvas.drawArc(oval, -90, 360 * ((float) progress / maxProgress), false, progressPaint);
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // postInvalidate lets callers update progress from any thread.
        postInvalidate();
    }

    public void setTotalProgress(int totalProgress) {
        this.maxProgress = totalProgress;
    }
}
