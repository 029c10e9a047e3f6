/*
 * Static logging helpers that pass a tag and message to android.util.Log at debug, error, verbose,
 * info or warn level. Every method swaps a null message for the fixed text "msg is null!" first.
 * Each level has an overload that also hands a Throwable to Log.
 */
package com.c35.mtd.pushmail;

import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class Debug {
    /**
     * Holds the same placeholder text that each method writes inline when given a null message.
     */
    private static final String NULL_STR = "msg is null!";
    public static final boolean LOGTOAST = true;
    private static final boolean LOG = true;
    private static final boolean LOGFF = false;
    private static final boolean LOGEGG = false;

    public Debug() {
    }

    /**
     * Only the message is checked for null; the tag is passed to Log unchanged.
     */
    public static void d(String tag, String msg) {
        if (msg == null) {
            msg = "msg is null!";
        }

        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable t) {
        if (msg == null) {
            msg = "msg is null!";
        }

        Log.d(tag, msg, t);
    }

    public static void e(String tag, String msg) {
        if (msg == null) {
            msg = "msg is null!";
        }

        Log.e(tag, msg);
    }

    /**
     * Only this overload wraps the call in try/catch, so an Exception thrown while logging is
     * printed through ThrowableExtension instead of reaching the caller.
     */
    public static void e(String tag, String msg, Throwable t) {
        try {
            if (msg == null) {
                msg = "msg is null!";
            }

            Log.e(tag, msg, t);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public static void v(String tag, String msg) {
        if (msg == null) {
            msg = "msg is null!";
        }

        Log.v(tag, msg);
    }

    public static void v(String tag, String msg, Throwable t) {
        if (msg == null) {
            msg = "msg is null!";
        }

        Log.v(tag, msg, t);
    }

    public static void i(String tag, String msg) {
        if (msg == null) {
            msg = "msg is null!";
        }

        Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable t) {
        if (msg == null) {
            msg = "msg is null!";
        }

        Log.i(tag, msg, t);
    }

    public static void w(String tag, String msg) {
        if (msg == null) {
            msg = "msg is null!";
        }

        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        if (msg == null) {
            msg = "msg is null!";
        }

        Log.w(tag, msg, t);
    }

    /**
     * Logs at info level under the fixed tag "Ymnl", so a null message still becomes the
     * placeholder through i.
     */
    public static void p(String msg) {
        i("Ymnl", msg);
    }
}
