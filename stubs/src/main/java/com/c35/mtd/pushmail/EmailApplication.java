// Stand-in for the 35 cloud mail SDK: no server of it can be had, so its calls keep their data in memory.
package com.c35.mtd.pushmail;

import android.content.Context;

/**
 * Holds the application context the SDK is started with; the store writes attachment previews
 * under its cache directory.
 */
public class EmailApplication {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The context given to init, or null before init.
     */
    public static Context getContext() {
        return sContext;
    }
}
