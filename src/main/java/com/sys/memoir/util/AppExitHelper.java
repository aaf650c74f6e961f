/*
 * Holds a static list of live activities that finishAll finishes in one pass; exitApp does nothing
 * beyond calling finishAll.
 */
package com.sys.memoir.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录打开的界面（BaseActivity 在 onCreate/onDestroy 中登记），用于一次关闭全部界面。
 * 不结束进程：需要时由调用方自己 System.exit。
 */
public class AppExitHelper {

    private static final List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 关闭所有记录的界面；之前刚 startActivity 的新界面尚未创建，不受影响
     */
    public static void finishAll() {
        // Iterates a copy, so a removeActivity call made while finishing cannot disturb the loop.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Cleared at once; the later onDestroy removals then find nothing left to remove.
        activities.clear();
    }

    /**
     * 退出应用：关闭所有界面
     */
    public static void exitApp() {
        finishAll();
    }
}
