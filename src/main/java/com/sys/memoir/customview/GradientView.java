/*
 * An image view that paints a two-color vertical gradient over its image. The constructor reads
 * angle, end color and start color from styled attributes; onMeasure records the size in use, and
 * onDraw builds the gradient for angle "90" or "270" and fills that whole area with it.
 */
package com.sys.memoir.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.sys.memoir.R;
import com.sys.memoir.StyleableResources;

/**
 * @description：绘制竖直方向渐变色背景的View
 */
public class GradientView extends AppCompatImageView {

    private Paint paint;
    private LinearGradient gradient;
    private int startColor;
    private int endColor;
    private String angle;
    private int viewWidth;
    private int viewHeight;

    public GradientView(Context context) {
        this(context, null);
    }

    public GradientView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GradientView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                StyleableResources.Styleables.GradientView, defStyleAttr, 0);
        int indexCount = typedArray.getIndexCount();
        // Only attributes actually set are visited, so a color that is not set stays 0 and angle
        // stays null.
        for (int i = 0; i < indexCount; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case 0:
                    angle = typedArray.getString(attr);
                    break;
                case 1:
                    endColor = typedArray.getColor(attr, 0);
                    break;
                case 2:
                    startColor = typedArray.getColor(attr,
                            android.support.v4.content.ContextCompat.getColor(context, R.color.textColor4));
                    break;
                default:
                    break;
            }
        }
        typedArray.recycle();
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Angle "90" runs from startColor at the bottom to endColor at the top, and "270" from top
        // to bottom; for any other angle, including null, the gradient field keeps its earlier
        // value.
        if ("90".equals(angle)) {
            gradient = new LinearGradient(0, viewHeight, 0, 0,
                    new int[]{startColor, endColor}, null, Shader.TileMode.CLAMP);
        } else if ("270".equals(angle)) {
            gradient = new LinearGradient(0, 0, 0, viewHeight,
                    new int[]{startColor, endColor}, null, Shader.TileMode.CLAMP);
        }

        paint.setShader(gradient);
        // The rectangle is drawn after super.onDraw, so it covers the image within viewWidth by
        // viewHeight.
        canvas.drawRect(0, 0, viewWidth, viewHeight, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Width: EXACTLY takes the given size, AT_MOST is capped at 200 px (a 150 limit gives 150,
        // a 500 limit gives 200), and UNSPECIFIED uses 200.
        if (widthMode == MeasureSpec.EXACTLY) {
            viewWidth = widthSize;
        } else {
            if (widthMode == MeasureSpec.AT_MOST) {
                viewWidth = Math.min(200, widthSize);
            } else {
                viewWidth = 200;
            }
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            viewHeight = heightSize;
        } else {
            if (heightMode == MeasureSpec.AT_MOST) {
                viewHeight = Math.min(200, heightSize);
            } else {
                // Unlike width, an UNSPECIFIED height takes the spec's size, which may be 0.
                viewHeight = heightSize;
            }
        }

        setMeasuredDimension(viewWidth, viewHeight);
    }
}
