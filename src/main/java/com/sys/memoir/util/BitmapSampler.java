/*
 * Image helpers: readPictureDegree maps a file's EXIF orientation tag to a rotation.
 * calculateInSampleSize picks a power-of-two sample size from bounds already in options, such as
 * after a decode with inJustDecodeBounds set.
 */
package com.sys.memoir.util;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.IOException;

public class BitmapSampler {

    /**
     * 读取图片 EXIF 中的旋转角度（0、90、180、270）
     */
    public static int readPictureDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing tag reads as NORMAL, and the mirrored orientations fall to default, so
            // both give 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // A file that cannot be read is logged and gives 0, so callers rotate nothing.
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 计算 2 的幂次采样率，使解码后的宽高仍不小于要求的宽高。
     * matchOrientation 为 true 时，图片横竖与要求不一致则交换要求的宽高再比较（横图按 1920x1080 算）。
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, boolean matchOrientation) {
        int width = options.outWidth;
        int height = options.outHeight;
        // E.g. a 4000x3000 landscape image asked for 1080x1920 is compared against 1920x1080.
        if (matchOrientation && (width > height) != (reqWidth > reqHeight)) {
            int temp = reqWidth;
            reqWidth = reqHeight;
            reqHeight = temp;
        }
        int inSampleSize = 1;
        // E.g. 4000x3000 against 1920x1080: a size of 2 leaves 2000x1500, still large enough,
        // while 4 would give 1000x750, so the result is 2. An image already smaller than required
        // gives 1.
        while (height / (inSampleSize * 2) >= reqHeight && width / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
