package cn.lormerel.ares.chat.http.base;

import java.io.IOException;

import okhttp3.Response;

/**
 * Turns an OkHttp response into T for OkCallback. It records the HTTP status and the code and
 * message the server put in the body; a failed HTTP status or a non-zero code ends in an
 * IOException, so OkCallback reports a failure with that code and message.
 */
public abstract class OkBaseParser<T> {

    private int mHttpResponseCode;
    private int mCode;
    private String mErrMessage;

    public T parseResponse(Response response) throws IOException {
        mHttpResponseCode = response.code();
        if (!response.isSuccessful()) {
            mErrMessage = response.message();
            throw new IOException("HTTP " + mHttpResponseCode + " " + mErrMessage);
        }
        T result = parse(response);
        if (mCode != 0) {
            throw new IOException("code " + mCode + " " + mErrMessage);
        }
        return result;
    }

    public abstract T parse(Response response) throws IOException;

    public int getHttpResponseCode() {
        return mHttpResponseCode;
    }

    public int getCode() {
        return mCode;
    }

    protected void setCode(int code) {
        mCode = code;
    }

    public String getErrMessage() {
        return mErrMessage;
    }

    protected void setErrMessage(String errMessage) {
        mErrMessage = errMessage;
    }
}
