/*
 * Parses envelope responses with "code", "result", "error" and "data" fields. It records the first
 * three on the parser for the callback to read, returns null for a non-zero code or an empty
 * "data", and otherwise turns "data" into the configured type with Gson.
 */
package cn.lormerel.ares.chat.http.parser;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.lormerel.ares.chat.http.base.OkJsonParser;
import cn.lormerel.ares.framework.log.MLog;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser<T> extends OkJsonParser<T> {

    private Type mDataType;

    public JsonParser(Type dataType) {
        this.mDataType = dataType;
    }

    @Nullable
    @Override
    public T parse(Response response) throws IOException {

        String jsonStr = response.body()
                .string();
        if (jsonStr != null) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                setCode(json.optInt("code"));
                setResult(json.optInt("result"));
                setErrMessage(json.optString("error"));

                // A non-zero code logs the raw body and returns null, leaving code, result and
                // error readable from the parser.
                if (getCode() != 0) {
                    MLog.e("JsonParser",jsonStr);
                    return null;
                }

                // optString also turns a nested object or array into its JSON text, which Gson
                // then parses.
                if (TextUtils.isEmpty(json.optString("data"))) {
                    return null;
                }

                jsonStr = json.optString("data");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return mGson.fromJson(jsonStr, mDataType);
    }
}
