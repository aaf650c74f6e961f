/*
 * getExternalFilesDir can return null when shared storage is not available, so callers must check
 * the result.
 */
package com.sys.memoir.util;

import android.content.Context;

import java.io.File;

public class FileStorage {

    /**
     * 应用的存储目录（外部存储上的应用私有目录，系统负责创建）
     */
    public static File getStorageDir(Context context) {
        return context.getExternalFilesDir(null);
    }
}
