package cn.lormerel.ares.chat.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time formatting of the chat screens. The shared formatters are SimpleDateFormats, which are not
 * thread-safe: use them on the main thread only.
 */
public final class TimeUtils {

    /**
     * Two messages closer than this share one time stamp in the chat list.
     */
    private static final long INTERVAL_IN_MILLISECONDS = 5 * 60 * 1000;

    public static final SimpleDateFormat DateFormatHM = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public static final SimpleDateFormat DataFormatENMMDD = new SimpleDateFormat("MM-dd", Locale.getDefault());
    public static final SimpleDateFormat DateFormatYMDHMSSSS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    public static final SimpleDateFormat DateFormatYYMMDDHHMMSS = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());

    private TimeUtils() {
    }

    /**
     * For example 2024-03-05 14:07.
     */
    public static String getDateTimeString(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
    }

    /**
     * For example 03-05.
     */
    public static String getMonthAndDay(long time) {
        return new SimpleDateFormat("MM-dd", Locale.getDefault()).format(new Date(time));
    }

    /**
     * Today 00:00:00.000 in the default time zone, in milliseconds.
     */
    public static long getTimesmorning() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Date and time in the device's own date format and 12/24-hour setting.
     */
    public static String getTimestampString(Context context, long time) {
        Date date = new Date(time);
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    public static boolean isCloseEnough(long time1, long time2) {
        return Math.abs(time1 - time2) < INTERVAL_IN_MILLISECONDS;
    }
}
