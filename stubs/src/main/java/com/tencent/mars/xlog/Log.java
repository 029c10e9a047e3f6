// Stand-in for Tencent Mars xlog's Log: formats each entry and forwards it to android.util.Log.
package com.tencent.mars.xlog;

import android.os.Build;

public class Log {

    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_ERROR = 4;

    /** Where entries go; until setLogImp, straight to android.util.Log. */
    public interface LogImp {
        /**
         * Unlike Mars xlog's LogImp, which has one method per level (logV, logD, logI and so on)
         * taking file, function, line and thread ids, this interface takes a single call with the
         * level number and no call-site details.
         */
        void log(int level, String tag, String message);

        void appenderClose();

        void appenderFlush(boolean isSync);
    }

    private static final LogImp ANDROID_LOG = new LogImp() {
        @Override
        public void log(int level, String tag, String message) {
            android.util.Log.println(toPriority(level), tag, message);
        }

        @Override
        public void appenderClose() {
        }

        @Override
        public void appenderFlush(boolean isSync) {
        }
    };

    private static volatile LogImp sLogImp = ANDROID_LOG;

    public static void setLogImp(LogImp imp) {
        sLogImp = imp == null ? ANDROID_LOG : imp;
    }

    public static void appenderClose() {
        sLogImp.appenderClose();
    }

    public static void appenderFlush(boolean isSync) {
        sLogImp.appenderFlush(isSync);
    }

    public static void v(String tag, String format, Object... obj) {
        sLogImp.log(LEVEL_VERBOSE, tag, format(format, obj));
    }

    public static void d(String tag, String format, Object... obj) {
        sLogImp.log(LEVEL_DEBUG, tag, format(format, obj));
    }

    public static void i(String tag, String format, Object... obj) {
        sLogImp.log(LEVEL_INFO, tag, format(format, obj));
    }

    public static void e(String tag, String format, Object... obj) {
        sLogImp.log(LEVEL_ERROR, tag, format(format, obj));
    }

    public static void printErrStackTrace(String tag, Throwable tr, String format, Object... obj) {
        sLogImp.log(LEVEL_ERROR, tag, format(format, obj) + "  " + android.util.Log.getStackTraceString(tr));
    }

    public static String getSysInfo() {
        return "VERSION.RELEASE:[" + Build.VERSION.RELEASE + "] VERSION.SDK_INT:[" + Build.VERSION.SDK_INT
                + "] BRAND:[" + Build.BRAND + "] MODEL:[" + Build.MODEL + "] MANUFACTURER:[" + Build.MANUFACTURER + "]";
    }

    /** The format is used as is when no arguments follow it. */
    private static String format(String format, Object... obj) {
        if (format == null) {
            return "";
        }
        return obj == null || obj.length == 0 ? format : String.format(format, obj);
    }

    static int toPriority(int level) {
        switch (level) {
            case LEVEL_VERBOSE:
                return android.util.Log.VERBOSE;
            case LEVEL_DEBUG:
                return android.util.Log.DEBUG;
            case LEVEL_INFO:
                return android.util.Log.INFO;
            default:
                return android.util.Log.ERROR;
        }
    }
}
