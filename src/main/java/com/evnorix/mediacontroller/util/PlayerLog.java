/*
 * Thin wrappers over android.util.Log that write debug and error messages under the tag "Player".
 */
package com.evnorix.mediacontroller.util;

import android.util.Log;

public class PlayerLog {

    public static void debug(String msg){
        Log.d("Player",msg);
    }

    public static void error(String msg,Throwable e){
        Log.e("Player",msg,e);
    }
}
