/*
 * Builds a new file in a Memoir folder under the shared Pictures directory, named from the local
 * time to the second; any type other than 2 gets a photo name.
 */
package com.sys.memoir.util;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraHelper {

    /**
     * 在系统相册目录下新建一个以时间命名的媒体文件：type 1 照片（.jpg），2 视频（.mp4）
     */
    public static File createMediaFile(int type) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Memoir");
        dir.mkdirs();
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
        return new File(dir, type == 2 ? "VID_" + time + ".mp4" : "IMG_" + time + ".jpg");
    }
}
