/*
 * Retrofit GET of any URL; @Streaming leaves the body unbuffered for reading as a stream.
 */
package cn.lormerel.ares.framework.http.download;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface RetrofitApi {

    @Streaming
    @GET
    Observable<Response<ResponseBody>> downloadFile(@Url String url);
}
