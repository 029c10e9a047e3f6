// Replacement for okhttputils: runs a built request on the shared okhttp3 client.
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {

    /** No caller numbers its requests, so every callback gets id 0. */
    private static final int REQUEST_ID = 0;

    private final Request request;

    public RequestCall(Request request) {
        this.request = request;
    }

    /**
     * Blocking; the caller reads and closes the response, whatever its HTTP status.
     */
    public Response execute() throws IOException {
        return OkHttpUtils.getOkHttpClient().newCall(request).execute();
    }

    /**
     * Runs in the background; the body is parsed there, and onResponse or onError is delivered on
     * the main thread. A non-2xx status goes to onError.
     */
    public <T> void execute(final Callback<T> callback) {
        OkHttpUtils.getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendError(callback, call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        sendError(callback, call, new IOException("request failed, response's code is : " + response.code()));
                        return;
                    }
                    final T result = callback.parseNetworkResponse(response, REQUEST_ID);
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(result, REQUEST_ID);
                        }
                    });
                } catch (Exception e) {
                    sendError(callback, call, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    /** Callbacks are delivered on the main thread. */
    private static void runOnMainThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    private static void sendError(final Callback<?> callback, final Call call, final Exception e) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, REQUEST_ID);
            }
        });
    }
}
