package cn.lormerel.ares.framework.log;

import com.tencent.mars.xlog.Log;

/**
 * The app's logger, written through xlog (to the log files LogCollector sends once XlogApi has
 * started it). Debug and info lines are written only after {@link #init(boolean)} turned them on;
 * errors are always written.
 */
public final class MLog {

    private static final String DEFAULT_TAG = "LormeRel";
    private static boolean sDebug = false;

    private MLog() {
    }

    public static void init(boolean debug) {
        sDebug = debug;
    }

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (sDebug) {
            Log.d(tag, "%s", msg);
        }
    }

    public static void i(String tag, String msg) {
        if (sDebug) {
            Log.i(tag, "%s", msg);
        }
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, "%s", msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.printErrStackTrace(tag, tr, "%s", msg);
    }

    /**
     * Logs a JSON text (or a line that carries one) at debug level.
     */
    public static void json(String tag, String json) {
        d(tag, json);
    }
}
