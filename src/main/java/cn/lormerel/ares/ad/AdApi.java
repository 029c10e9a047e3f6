/*
 * Keeps a recommendation link and decides when to flag it with a red dot. Two configs are tracked:
 * the newest one fetched from the server and the one the user has already seen. Both are saved as
 * JSON in shared preferences and reloaded by the private constructor. update fetches
 * asynchronously and replaces the fetched config, isRecommendRedDot compares the two, and
 * setRecommendRedDot promotes the fetched one to seen. show returns the seen config's url while it
 * has not expired, and otherwise the default url.
 */
package cn.lormerel.ares.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class AdApi {
    private static AdApi sInstance;
    private static final String TAG = AdApi.class.getSimpleName();
    private static final String CONFIG_NAME = "android_recommend";
    private static final String CONFIG_PARAMETER = "n";
    private static final String CONFIG_PATH = "/app/scripts";
    private static final String CONFIG_DATE_FORMAT = "yyyy-MM-dd hh:mm";
    private static final String DEFAULT_URL = "http://recommend.example";
    private static final String PREFERENCES_NAME = "mc_settings";
    private static final String CURRENT_RECOMMEND_CONFIG = "mc_settings_current_recommend_config";
    private static final String RECOMMEND_CONFIG = "mc_settings_recommend_config";
    private Context mContext;
    private Gson mGson;
    private SharedPreferences mSharedPreferences;
    /**
     * A Retrofit call can run only once, so update replaces it with a clone after each enqueue.
     */
    private Call<ConfigResult<RecommendConfig>> mCall;
    /**
     * Latest config from the server; it may become null if a response body carries no data.
     */
    private RecommendConfig mRecommendConfig;
    /**
     * Config the user has acknowledged; it is never null after construction, since the constructor
     * falls back to the default and only non-null configs are promoted.
     */
    private RecommendConfig mCurrentRecommendConfig;

    private interface ConfigInterface {
        @GET(CONFIG_PATH)
        Call<ConfigResult<RecommendConfig>> get(@Query(CONFIG_PARAMETER) String name);
    }

    private class RecommendConfig {
        public Date due_date;
        public int version;
        public String url;

    }

    private class ConfigResult<T> {
        public int result;
        public T data;
    }

    /**
     * The first call's context and base url build the single instance; arguments of later calls
     * are ignored.
     */
    public synchronized static AdApi getInstance(Context context, String baseUrl) {
        if (sInstance == null) {
            sInstance = new AdApi(context, baseUrl);
        }
        return sInstance;
    }

    private AdApi(Context context, String baseUrl) {
        mContext = context;
        // Dates are parsed and written with CONFIG_DATE_FORMAT, and the same Gson serves both
        // network responses and stored preferences.
        mGson = new GsonBuilder()
            .setDateFormat(CONFIG_DATE_FORMAT)
            .create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .build();
        mCall = retrofit
                .create(ConfigInterface.class)
                .get(CONFIG_NAME);
        mSharedPreferences = mContext.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_APPEND);
        // A missing preference yields null, for which fromJson returns null, handled by the
        // default fallbacks below.
        String recommendConfigString = mSharedPreferences.getString(
            RECOMMEND_CONFIG, null);
        mRecommendConfig = mGson.fromJson(recommendConfigString, RecommendConfig.class);
        String currentRecommendConfigString = mSharedPreferences.getString(
            CURRENT_RECOMMEND_CONFIG, null);
        mCurrentRecommendConfig = mGson.fromJson(
            currentRecommendConfigString, RecommendConfig.class);

        if (mRecommendConfig == null) {
            mRecommendConfig = generateDefaultRecommendConfig();
        }

        if (mCurrentRecommendConfig == null) {
            mCurrentRecommendConfig = generateDefaultRecommendConfig();
            // When no seen config was stored, two other recommend keys are removed as well.
            SharedPreferences.Editor edit = mSharedPreferences.edit();
            edit.remove("mc_settings_recommend_timestamp");
            edit.remove("mc_settings_recommend_is_clicked");
            edit.commit();
        }
    }

    public boolean isRecommendRedDot() {
        // Got a valid config.
        if (mRecommendConfig == null || mRecommendConfig.due_date == null) {
            return false;
        }
        // New version available.
        if (mRecommendConfig.version <= mCurrentRecommendConfig.version) {
            return false;
        }
        // Nonexpired.
        if (mRecommendConfig.due_date.getTime() <= System.currentTimeMillis()) {
            return false;
        }
        return true;
    }

    public void setRecommendRedDot() {
        // Example: a fetched version 3 over a seen version 2 copies the fetched config into the
        // seen slot and saves it, so isRecommendRedDot turns false until a version above 3
        // arrives.
        if (mRecommendConfig != null
            && mRecommendConfig.version > mCurrentRecommendConfig.version) {
            mCurrentRecommendConfig = mRecommendConfig;
            SharedPreferences.Editor edit = mSharedPreferences.edit();
            edit.putString(
                CURRENT_RECOMMEND_CONFIG,
                mGson.toJson(mCurrentRecommendConfig));
            edit.commit();
        }
    }

    public void update() {
        // The request runs in the background and the result lands in mRecommendConfig later, so
        // code reading it right after update still sees the old value.
        mCall.enqueue(new Callback<ConfigResult<RecommendConfig>>() {
            @Override
            public void onResponse(
                Call<ConfigResult<RecommendConfig>> call,
                Response<ConfigResult<RecommendConfig>> response) {
                if (response.body() != null) {
                    // Only the data part of the body is kept and saved.
                    mRecommendConfig = response.body().data;
                    SharedPreferences.Editor edit = mSharedPreferences.edit();
                    edit.putString(RECOMMEND_CONFIG, mGson.toJson(mRecommendConfig));
                    edit.commit();
                }
            }

            @Override
            public void onFailure(
                Call<ConfigResult<RecommendConfig>> call,
                Throwable t) {
                Log.e(TAG, "AdApi.update() failed", t);
            }
        });
        mCall = mCall.clone();
    }

    public void prefetch() {
    }

    public String show() {
        update();
        // The url comes from the seen config as it stands before this call's fetch completes; with
        // the default config, its epoch due date makes this return DEFAULT_URL.
        if (mCurrentRecommendConfig.due_date != null
            && mCurrentRecommendConfig.due_date.getTime()
            > System.currentTimeMillis()) {
            return mCurrentRecommendConfig.url;
        }
        return DEFAULT_URL;
    }

    private RecommendConfig generateDefaultRecommendConfig() {
        // Version 0 makes any fetched version of 1 or more count as new, and the epoch due date
        // counts as already expired.
        RecommendConfig recommendConfig = new RecommendConfig();
        recommendConfig.version = 0;
        recommendConfig.due_date = new Date(0);
        recommendConfig.url = DEFAULT_URL;
        return recommendConfig;
    }

}
