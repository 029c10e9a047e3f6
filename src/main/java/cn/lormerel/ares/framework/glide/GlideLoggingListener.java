/*
 * Logs each failed Glide load with its model. Both callbacks return false, so Glide still does its
 * own handling (error placeholder, setting the resource on the target).
 */
package cn.lormerel.ares.framework.glide;

import android.util.Log;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Logs failed Glide loads.
 */
public class GlideLoggingListener<T, R> implements RequestListener<T, R> {

    private static final String TAG = "GlideLoggingListener";

    @Override
    public boolean onException(Exception e, T model, Target<R> target, boolean isFirstResource) {
        Log.e(TAG, "load failed: " + model, e);
        return false;
    }

    @Override
    public boolean onResourceReady(R resource, T model, Target<R> target, boolean isFromMemoryCache,
                                   boolean isFirstResource) {
        return false;
    }
}
