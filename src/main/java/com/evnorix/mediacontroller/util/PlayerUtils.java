/*
 * Static helpers for the player views. They find the Activity or AppCompatActivity behind a
 * Context by unwrapping its base contexts, format milliseconds as a clock string, and hide or show
 * the support action bar together with the window's fullscreen flag. The fullscreen methods need
 * both lookups to find an activity for the given context.
 */
package com.evnorix.mediacontroller.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.WindowManager;

import java.util.Formatter;
import java.util.Locale;

public class PlayerUtils {
    
    /**
     * 获取Activity
     * @param context context
     * @return activity
     */
    public static Activity getActivity(Context context){
        if (context == null){
            return null;
        }else if (context instanceof Activity){
            return (Activity)context;
        }else if (context instanceof ContextWrapper){
            // Activity is itself a ContextWrapper, so it is checked first. Other wrappers are
            // unwrapped recursively until an Activity or a non-wrapper is reached.
            return getActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }
    
    

   /*             将毫秒格式化为00 : 00格式的时间
   */
    public static String formatTime(int totalMs){
        // Zero, negative values and values of 24 hours or more keep this default.
        String stringForTime ="00 : 00";
        if (0< totalMs && totalMs<24 * 60 *60 * 1000){
            StringBuilder mFormatBuilder = new StringBuilder();
            Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
            // For example, 3725000 ms is 3725 s, or 1 hour, 2 minutes and 5 seconds, formatted "1
            // : 02 : 05". 65000 ms has no hours and gives "01 : 05".
            int totalSeconds = totalMs/1000;

            int seconds = totalSeconds%60;
            int minutes = (totalSeconds/60)%60;
            int hours = totalSeconds/3600;

            if (hours > 0){
                stringForTime = mFormatter.format("%d : %02d : %02d",hours, minutes, seconds).toString();
            }else {
                stringForTime = mFormatter.format("%02d : %02d",minutes,seconds).toString();
            }
        }
        
        return stringForTime;
    }




    /**
     * 获取Activity
     * @param context context
     * @return activity
     */
    public static AppCompatActivity getSupportActivity(Context context){
        if (context == null){
            return null;
        }else if (context instanceof AppCompatActivity){
            return (AppCompatActivity)context;
        }else if (context instanceof ContextThemeWrapper){
            // Only this support ContextThemeWrapper is unwrapped; any other context that is not an
            // AppCompatActivity yields null.
            return getSupportActivity(((ContextThemeWrapper) context).getBaseContext());
        }
        return null;
    }



    /***
     *退出全屏
     *
     * */
    public static void exitFullScreen(Context context) {
        ActionBar actionBar = getSupportActivity(context).getSupportActionBar();
        if (actionBar != null){
            // Animation is disabled so the bar changes at once, together with the window flag.
            actionBar.setShowHideAnimationEnabled(false);
            actionBar.show();
        }
        getActivity(context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 进入全屏
     *
     */
    public static void enterFullScreen(Context context) {
        //隐藏ActionBar、状态栏
        ActionBar actionBar = getSupportActivity(context).getSupportActionBar();
        if (actionBar != null){
            actionBar.setShowHideAnimationEnabled(false);
            actionBar.hide();
        }
        // Using the fullscreen flag as both value and mask sets only that bit.
        getActivity(context).getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

}
