/*
 * Formatting and image helpers. Every public date method calls the private formatDate with a range
 * of parts (0 year, 1 month, 2 day). formatDate matches DATE once at the start of the string, pads
 * missing parts, and joins them with dashes or unit characters. formatDuration rounds to whole
 * seconds before formatTime, and bitmapToByteArray gives up quality, then size, to meet a byte
 * limit.
 */
package com.sys.memoir.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {

    // 服务器日期：yyyy、yyyyMM、yyyy-MM、yyyy-MM-dd（后面可带时间）
    private static final Pattern DATE = Pattern.compile("^\\s*(\\d{4})(?:[-/.]?(\\d{1,2}))?(?:[-/.]?(\\d{1,2}))?");
    /**
     * Indexed like the date parts: 0 year, 1 month, 2 day.
     */
    private static final String[] UNITS = {"年", "月", "日"};

    /**
     * 年份：unit 为 false 时 "1978"，为 true 时 "1978年"
     */
    public static String formatYear(String date, boolean unit) {
        return formatDate(date, 0, 1, unit);
    }

    /**
     * 年月："1978-03" 或 "1978年03月"
     */
    public static String formatYearMonth(String date, boolean unit) {
        return formatDate(date, 0, 2, unit);
    }

    /**
     * 年月日："1978-03-07" 或 "1978年03月07日"
     */
    public static String formatYearMonthDay(String date, boolean unit) {
        return formatDate(date, 0, 3, unit);
    }

    /**
     * 按日期本身的精度格式化："1978"、"1978-03"、"1978-03-07"（unit 为 true 时带年月日）
     */
    public static String formatDate(String date, boolean unit) {
        return formatDate(date, 0, -1, unit);
    }

    /**
     * 去掉年份的日期，按日期本身的精度："03-07" 或 "03月07日"
     */
    public static String formatShortDate(String date, boolean unit) {
        return formatDate(date, 1, -1, unit);
    }

    /**
     * 取日期的第 from 到 to 部分（年、月、日），to 为 -1 时取到日期本身的精度；缺少的月、日按 01 补齐。
     * 日期为空或无法识别时返回 ""
     */
    private static String formatDate(String date, int from, int to, boolean unit) {
        // DATE groups are 1 year, 2 month and 3 day; separators are optional, so "19780307" also
        // yields 1978, 03 and 07.
        Matcher matcher = DATE.matcher(date == null ? "" : date);
        if (!matcher.find()) {
            return "";
        }
        // Counts the matched parts: "1978" is 1, "1978-03" is 2, "1978-03-07" is 3.
        int precision = matcher.group(2) == null ? 1 : matcher.group(3) == null ? 2 : 3;
        StringBuilder builder = new StringBuilder();
        // A negative to stops at the precision; with from 1 and a year-only date the loop is empty
        // and the result is "".
        for (int i = from; i < (to < 0 ? precision : to); i++) {
            // Parts past the precision are "1", so formatYearMonthDay("1978", false) gives
            // "1978-01-01".
            String part = i < precision ? matcher.group(i + 1) : "1";
            if (!unit && builder.length() > 0) {
                builder.append('-');
            }
            // Month and day are padded to two digits, so "1978-3-7" becomes "1978-03-07"; the year
            // is kept as matched.
            builder.append(i == 0 ? part : String.format(Locale.US, "%02d", Integer.parseInt(part)));
            if (unit) {
                builder.append(UNITS[i]);
            }
        }
        return builder.toString();
    }

    /**
     * 音频等的时长，按秒四舍五入："01:15"
     */
    public static String formatDuration(long millis) {
        // Adding 500 before the integer division rounds: 74600 ms gives 75100 / 1000 = 75 s, shown
        // as "01:15".
        return formatTime((millis + 500) / 1000 * 1000);
    }

    /**
     * 播放、录制的时间："mm:ss"，满一小时为 "h:mm:ss"
     */
    public static String formatTime(long millis) {
        // Negative times clamp to "00:00"; 3725000 ms is 3725 s, shown as "1:02:05".
        long seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static float dpToPx(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * 把图片压成不超过 maxKb KB 的 JPEG（如微信缩略图限 32KB）：先逐步降低质量，仍超出则缩小尺寸
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap, int maxKb) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        // Each pass re-encodes from scratch: quality drops 100, 90, ... 10, then stays at 10 while
        // width and height halve, never below 1 pixel.
        while (output.size() > maxKb * 1024) {
            if (quality > 10) {
                quality -= 10;
            } else {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(bitmap.getWidth() / 2, 1),
                        Math.max(bitmap.getHeight() / 2, 1), true);
            }
            output.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        }
        return output.toByteArray();
    }

    /**
     * 以 quality 质量把图片保存为 JPEG，覆盖 path 处原有的文件
     */
    public static void saveBitmap(Bitmap bitmap, String path, int quality) {
        // Open, write and close failures are only logged, and the method returns normally.
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
