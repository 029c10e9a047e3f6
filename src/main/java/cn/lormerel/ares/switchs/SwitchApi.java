/*
 * Holds a remote on/off configuration, currently one flag, and keeps it cached in
 * SharedPreferences. The singleton is built once with a Retrofit call for the named config, and
 * the constructor loads the last stored JSON so isSwitchOaUrl answers at once, defaulting to true.
 * update() refetches at most once per interval. A successful response replaces the in-memory
 * config, writes it back to preferences and restarts the interval; failures are only logged, so
 * the next update() tries again.
 */
package cn.lormerel.ares.switchs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * this is a utility class for getting config switch
 * 开关接口封装
 *
 */
public class SwitchApi {

    private static final String TAG = SwitchApi.class.getSimpleName();
    private static SwitchApi sInstance = null;

    private static final String PREFERENCES_NAME = "mc_settings";
    private static final String SWITCH_CONFIG = "mc_settings_switch_config";
    private static final String CONFIG_PATH = "/app/scripts";
    private static final String CONFIG_NAME = "android_switch";
    private static final String CONFIG_PARAMETER = "n";
    /**
     * 12 hours in milliseconds: 12 * 60 * 60 * 1000 = 43,200,000.
     */
    private static final long UPDATE_INTERVAL = 12 * 60 * 60 * 1000;

    /**
     * Only the first call's context and apiEntry are used; later calls return the same object
     * whatever they pass.
     */
    public static synchronized SwitchApi getInstance(Context context, String apiEntry) {
        if (sInstance == null) {
            sInstance = new SwitchApi(context, apiEntry);
        }
        return sInstance;
    }

    private SwitchApi(Context context, String apiEntry) {
        mContext = context;
        mGson = new GsonBuilder().create();
        // The converter uses the same Gson as the preference cache, so the stored JSON and the
        // network payload share one format.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(apiEntry)
                .addConverterFactory(GsonConverterFactory.create(mGson)).build();
        ConfigInterface configInterface = retrofit.create(ConfigInterface.class);
        mCall = configInterface.get(CONFIG_NAME);
        mSharedPreferences = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        // Gson returns null for a null string, which is what the preferences hold before any
        // successful update; the fallback below then keeps the field defaults.
        mSwitchConfig = mGson.fromJson(mSharedPreferences.getString(SWITCH_CONFIG, null), SwitchConfig
                .class);
        if (mSwitchConfig == null) {
            mSwitchConfig = new SwitchConfig();
        }
    }

    /**
     * Call this API function with a long interval. Will do as the interval set
     */
    public void update() {
        // mTimeStamp starts at 0 and is set only on a successful response, so the first call
        // always fetches, and after a failed or empty response the next call retries.
        if (System.currentTimeMillis() - mTimeStamp > UPDATE_INTERVAL) {
            // Send out a network request
            mCall.enqueue(new Callback<ConfigResult<SwitchConfig>>() {
                @Override
                public void onResponse(Call<ConfigResult<SwitchConfig>> call, Response<ConfigResult<SwitchConfig>> response) {
                    // A response without a body or without data leaves the previous config and
                    // timestamp untouched.
                    if (response.body() != null && response.body().data != null) {
                        mSwitchConfig = response.body().data;
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        editor.putString(SWITCH_CONFIG, mGson.toJson(mSwitchConfig));
                        // commit() writes synchronously, so the cache is on disk before the
                        // timestamp moves.
                        editor.commit();
                        mTimeStamp = System.currentTimeMillis();
                    }
                }

                @Override
                public void onFailure(Call<ConfigResult<SwitchConfig>> call, Throwable t) {
                    Log.e(TAG, "SwitchApi.update() failed", t);
                }
            });

            //If you have called the enqueue function of a certain Call, it matters that Call cannot be reused.
            // worry not. Just clone it and you are good
            mCall = mCall.clone();
        }
    }

    private interface ConfigInterface {
        @GET(CONFIG_PATH)
        Call<ConfigResult<SwitchConfig>> get(@Query(CONFIG_PARAMETER) String configName);
    }

    public boolean isSwitchOaUrl() {
        return mSwitchConfig.switchOaUrl;
    }

    private class SwitchConfig {
        public boolean switchOaUrl = true;
    }

    /**
     * Response envelope; update() reads just data, the config payload.
     */
    private class ConfigResult<T> {
        public T data;
        public int result;
    }

    private Context mContext;
    private Gson mGson;
    private SharedPreferences mSharedPreferences;
    private SwitchConfig mSwitchConfig;
    private long mTimeStamp;
    private Call<ConfigResult<SwitchConfig>> mCall;
}
