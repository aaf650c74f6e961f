/*
 * onDraw builds one path per curve from points every 4 pixels and strokes it. It then moves the
 * shared phase back one step and asks for the next frame after FRAME_DELAY, so each draw schedules
 * the next.
 */
package com.sys.memoir.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.sys.memoir.R;

/**
 * Description 录音时的声波：几条相位错开的正弦曲线向右移动，两端收窄；只在可见时重绘，
 * 所以设为GONE后动画就停止
 */
public class WaveView extends View {

    /**
     * 曲线条数，后面的曲线振幅更小、颜色更淡
     */
    private static final int WAVE_COUNT = 3;

    /**
     * 两帧之间的间隔（毫秒）
     */
    private static final int FRAME_DELAY = 30;

    /**
     * 每帧相位前进的弧度
     */
    private static final float PHASE_STEP = 0.15f;

    private Paint wavePaint;
    private Path wavePath;
    private float phase;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        wavePaint = new Paint();
        wavePaint.setAntiAlias(true);
        wavePaint.setStyle(Paint.Style.STROKE);
        // A 2 dp stroke: 2 pixels at density 1, 6 pixels at density 3.
        wavePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        wavePaint.setColor(ContextCompat.getColor(context, R.color.white));
        wavePath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float centerY = height / 2f;
        for (int i = 0; i < WAVE_COUNT; i++) {
            // 振幅依次为高度一半的 100%、60%、30%
            float amplitude = centerY * (1f - i * 0.35f) * 0.9f;
            // Alpha 255, 185 and 115 for the three curves.
            wavePaint.setAlpha(255 - i * 70);
            wavePath.reset();
            for (int x = 0; x <= width; x += 4) {
                float position = (float) x / width;
                // 两端为0、中间为1的包络，让曲线在两边收拢
                float envelope = 4f * position * (1f - position);
                // 1.5 full sine periods across the width, with each curve offset 0.8 radians from
                // the one before.
                double angle = 2 * Math.PI * 1.5 * position + phase + i * 0.8;
                float y = centerY + (float) (amplitude * envelope * Math.sin(angle));
                if (x == 0) {
                    wavePath.moveTo(x, y);
                } else {
                    wavePath.lineTo(x, y);
                }
            }
            canvas.drawPath(wavePath, wavePaint);
        }
        // Lowering the phase each frame shifts the sine's peaks toward larger x; at 30 ms per
        // frame that is about 5 radians per second.
        phase -= PHASE_STEP;
        postInvalidateDelayed(FRAME_DELAY);
    }
}
