/*
 * Both setters go through setField, which writes a private NumberPicker field by name and redraws
 * the picker. Where a platform version lacks the field, the error is only logged and the default
 * divider stays.
 */
package com.sys.memoir.util;

import android.graphics.drawable.ColorDrawable;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

/**
 * NumberPicker 没有公开修改分割线的方法，通过反射修改它的 mSelectionDivider / mSelectionDividerHeight
 */
public class NumberPickerUtils {

    public static void setDividerColor(NumberPicker picker, int color) {
        setField(picker, "mSelectionDivider", new ColorDrawable(color));
    }

    public static void setDividerHeight(NumberPicker picker, int height) {
        // height is in pixels, e.g. one dp already converted by YearSelectorFragment.
        setField(picker, "mSelectionDividerHeight", height);
    }

    private static void setField(NumberPicker picker, String name, Object value) {
        try {
            Field field = NumberPicker.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(picker, value);
            picker.invalidate();
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
