/*
 * Posts a runnable to the main looper, so it runs later on the UI thread.
 */
package cn.lormerel.ares.contact.utils;

import android.os.Handler;
import android.os.Looper;

public class AndroidUtil {

    public static void runOnUIThread(Runnable r) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(r);
    }

}
