/*
 * commit runs asynchronously, so the fragment's views exist only after the main thread executes
 * the transaction.
 */
package com.sys.memoir.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class FragmentUtils {

    /**
     * 把 fragment 添加到 Activity 中 id 为 containerId 的布局里
     */
    public static void addFragment(FragmentManager fragmentManager, Fragment fragment, int containerId) {
        fragmentManager.beginTransaction().add(containerId, fragment).commit();
    }
}
