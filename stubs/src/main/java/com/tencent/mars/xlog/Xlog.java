// Stand-in for Tencent Mars xlog's native appender: no log files, entries at or above the level go to android.util.Log.
package com.tencent.mars.xlog;

public class Xlog implements Log.LogImp {

    private static volatile int sLevel = Log.LEVEL_INFO;

    /** No files are written; only the level is kept. */
    public static void appenderOpen(int level, int mode, String cacheDir, String logDir, String namePrefix, int cacheDays, String pubKey) {
        sLevel = level;
    }

    /** android.util.Log is the console, so it stays on either way. */
    public static void setConsoleLogOpen(boolean isOpen) {
    }

    public static void setLogLevel(int level) {
        sLevel = level;
    }

    @Override
    public void log(int level, String tag, String message) {
        if (level >= sLevel) {
            android.util.Log.println(Log.toPriority(level), tag, message);
        }
    }

    @Override
    public void appenderClose() {
    }

    @Override
    public void appenderFlush(boolean isSync) {
    }
}
