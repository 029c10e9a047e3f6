/*
 * Shows short toasts built from the application context. The resource and text overloads take the
 * application instance and pass it to show, which either shows the toast directly on the main
 * thread or posts it to a main-looper Handler when called from another thread.
 */
package cn.lormerel.ares.framework.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.lormerel.ares.framework.LormeRelApplication;

/**
 * Short toasts. They may be asked for from any thread; they are shown on the main thread.
 */
public class ToastUtil {

    /**
     * Bound to the main looper when the class loads, so anything posted from any thread runs on
     * the main thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static void toast(int resId) {
        Context context = LormeRelApplication.getInstance();
        // The string resource is resolved on the calling thread before the toast is shown or
        // posted.
        show(context, context.getString(resId));
    }

    public static void toast(String text) {
        show(LormeRelApplication.getInstance(), text);
    }

    public static void show(final Context context, final CharSequence text) {
        // Using the application context keeps a posted toast from holding a reference to an
        // activity.
        final Context appContext = context.getApplicationContext();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
        } else {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
