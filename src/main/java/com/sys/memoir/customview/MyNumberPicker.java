/*
 * A NumberPicker that sets 16 sp text on every EditText child it gains, by hooking each addView
 * overload to resize the child after it is added.
 */
package com.sys.memoir.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

/**
 * Description 使用这个重写的MyNumberPicker来更改分割线之间的文字大小
 */
public class MyNumberPicker extends NumberPicker {
    public MyNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Views other than EditText are left as they are; setTextSize with a bare number uses scaled
     * pixels.
     */
    private void setEditTextSize(View view) {
        if (view instanceof EditText) {
            ((EditText) view).setTextSize(16);
        }
    }

    /**
     * All five overloads are overridden so that the size applies whichever form the parent class
     * uses to add the child.
     */
    @Override
    public void addView(View child) {
        super.addView(child);
        setEditTextSize(child);
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
        setEditTextSize(child);
    }

    @Override
    public void addView(View child, int width, int height) {
        super.addView(child, width, height);
        setEditTextSize(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        setEditTextSize(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        setEditTextSize(child);
    }


}
