/*
 * Lets Glide fetch URLs through the shared OkHttpClient. The factory builds a loader around the
 * client, and the loader creates one fetcher per load. The fetcher runs the call synchronously,
 * hands Glide the body stream, and closes the body in cleanup; cancel aborts the call in progress.
 */
package cn.lormerel.ares.framework.glide;

import android.content.Context;

import cn.lormerel.ares.framework.http.OkHttpHelper;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Lets Glide load URLs with the app's OkHttpClient.
 */
public class OkHttpUrlLoader implements ModelLoader<GlideUrl, InputStream> {

    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {

        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
            // Uses whatever client OkHttpHelper holds when Glide builds the loader.
            return new OkHttpUrlLoader(OkHttpHelper.getInstance());
        }

        /**
         * Nothing to release: the client is shared with the rest of the app.
         */
        @Override
        public void teardown() {
        }
    }

    private final OkHttpClient client;

    public OkHttpUrlLoader(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
        // One fetcher per load; width and height do not affect the request.
        return new OkHttpStreamFetcher(client, model);
    }

    private static class OkHttpStreamFetcher implements DataFetcher<InputStream> {
        private final OkHttpClient client;
        private final GlideUrl url;
        /**
         * cancel runs on a different thread from loadData, and volatile lets it see the call that
         * loadData assigned.
         */
        private volatile Call call;
        /**
         * Kept so cleanup can close it after Glide has read the stream.
         */
        private ResponseBody responseBody;

        OkHttpStreamFetcher(OkHttpClient client, GlideUrl url) {
            this.client = client;
            this.url = url;
        }

        @Override
        public InputStream loadData(Priority priority) throws Exception {
            Request.Builder builder = new Request.Builder().url(url.toStringUrl());
            // Every header carried by the GlideUrl is added to the request; addHeader keeps
            // repeated names.
            for (Map.Entry<String, String> header : url.getHeaders().entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
            call = client.newCall(builder.build());
            // execute blocks the calling thread until the response headers arrive.
            Response response = call.execute();
            responseBody = response.body();
            // On failure responseBody stays set, so cleanup can still close it.
            if (!response.isSuccessful() || responseBody == null) {
                throw new IOException("Request failed with code: " + response.code());
            }
            // The stream is left open for Glide to read; cleanup closes it afterwards.
            return responseBody.byteStream();
        }

        @Override
        public void cleanup() {
            if (responseBody != null) {
                responseBody.close();
            }
        }

        @Override
        public String getId() {
            // The cache key identifies this image in Glide's caches.
            return url.getCacheKey();
        }

        @Override
        public void cancel() {
            // Copied into a local so the null check and the cancel use the same reference; a
            // cancel before loadData assigns the call does nothing.
            Call local = call;
            if (local != null) {
                local.cancel();
            }
        }
    }
}
