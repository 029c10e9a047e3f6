package cn.lormerel.ares.framework.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.mockwebserver.MockWebServer;

/** Tests: an okhttp client that sends every request, whatever host the code names, to a local server. */
public final class LoopbackClient {

    private LoopbackClient() {
    }

    public static OkHttpClient to(final MockWebServer server) {
        return new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                return chain.proceed(chain.request().newBuilder().url(chain.request().url().newBuilder()
                        .scheme("http").host(server.getHostName()).port(server.getPort()).build()).build());
            }
        }).build();
    }
}
