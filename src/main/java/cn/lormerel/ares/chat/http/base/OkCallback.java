/*
 * Adapts the OkHttp utility callback so that response parsing is handed to a required
 * OkBaseParser, and the library's onError and onResponse hooks become onFailure and onSuccess. The
 * parser carries state between calls: after parseResponse runs, its code, error message and HTTP
 * status code are read back in the outcome hooks.
 */
package cn.lormerel.ares.chat.http.base;

import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class OkCallback<T> extends Callback<T> {

    private OkBaseParser<T> mParser;

    public OkCallback(OkBaseParser<T> parser) {
        // A parser is required because every hook below dereferences mParser without a check.
        if (parser == null) {
            throw new IllegalArgumentException("Parser can't be null");
        }
        mParser = parser;
    }

    @Override
    public T parseNetworkResponse(Response response, int id) throws Exception {
        return mParser.parseResponse(response);
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        // Code and message are whatever the parser last recorded, so a failure before parsing
        // reports its initial values.
        onFailure(e, mParser.getCode(), mParser.getErrMessage());
    }

    @Override
    public void onResponse(T response, int id) {
        int httpCode = mParser.getHttpResponseCode();
        onSuccess(httpCode, response);
    }

    public abstract void onSuccess(int httpCode, T response);

    public abstract void onFailure(Throwable error, int code, String errMsg);
}
