package cn.lormerel.ares.framework.http;

import okhttp3.OkHttpClient;

/**
 * Holds the app-wide OkHttpClient.
 */
public class OkHttpHelper {

    private static OkHttpClient sInstance;

    public static void setInstance(OkHttpClient client) {
        sInstance = client;
    }

    /**
     * The client set at start-up, or a default one when none was set.
     */
    public static synchronized OkHttpClient getInstance() {
        if (sInstance == null) {
            sInstance = new OkHttpClient();
        }
        return sInstance;
    }
}
