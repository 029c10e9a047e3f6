// Stand-in for the in-house Xiaomi push wrapper: no MiPush service, so registering gives no token.
package com.lib_push.mi;

import android.content.Context;

public class MIPushManager {

    private static MIPushManager sInstance;

    private MIPushManager() {
    }

    public static synchronized MIPushManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MIPushManager();
        }
        return sInstance;
    }

    /** Empty: no registration id has been given. */
    public String getRegId() {
        return "";
    }

    public void registerPush() {
    }
}
