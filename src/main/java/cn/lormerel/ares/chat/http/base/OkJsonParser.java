package cn.lormerel.ares.chat.http.base;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;

/**
 * JSON layer of the OkHttp parsers: the Gson that subclasses decode with, and the "result" field
 * of the reply.
 */
public abstract class OkJsonParser<T> extends OkBaseParser<T> {

    protected Gson mGson;
    private int mResult;

    public OkJsonParser() {
        // Same set-up as api.parser.JsonParser: on API level M and above, final, transient and
        // static fields are left out of parsing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            GsonBuilder builder = new GsonBuilder();
            builder.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
            this.mGson = builder.create();
        } else {
            this.mGson = new Gson();
        }
    }

    protected void setResult(int result) {
        mResult = result;
    }
}
