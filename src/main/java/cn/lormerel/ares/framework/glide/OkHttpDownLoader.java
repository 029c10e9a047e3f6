/*
 * Enqueues a GET on the shared OkHttpClient and returns at once. The callback, on OkHttp's thread,
 * creates the target directory and streams the body to the file, deleting the file on any I/O
 * error. The caller is never told the outcome; failures are only logged.
 */
package cn.lormerel.ares.framework.glide;

import android.util.Log;

import cn.lormerel.ares.framework.http.OkHttpHelper;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Downloads a file in the background with the app's OkHttpClient.
 */
public class OkHttpDownLoader {

    private static final String TAG = "OkHttpDownLoader";

    /**
     * Saves the body of {@code url} as {@code destDir/fileName}; a failed download leaves no file.
     */
    public static void downAsynFile(String url, final String destDir, final String fileName) {
        Request request = new Request.Builder().url(url).build();
        // enqueue does not block; both callbacks run on OkHttp's dispatcher thread.
        OkHttpHelper.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "download failed: " + call.request().url(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                File dir = new File(destDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(dir, fileName);
                try {
                    // A non-2xx code is turned into an IOException so it takes the same
                    // delete-and-log path as a write error.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    BufferedSink sink = Okio.buffer(Okio.sink(file));
                    try {
                        sink.writeAll(response.body().source());
                    } finally {
                        // Closing flushes the buffered bytes, and a failure there is also caught
                        // below.
                        sink.close();
                    }
                } catch (IOException e) {
                    // This also deletes any older file already at that path.
                    file.delete();
                    Log.e(TAG, "download failed: " + call.request().url(), e);
                } finally {
                    // Closes the response on every path so the connection is released.
                    response.close();
                }
            }
        });
    }
}
