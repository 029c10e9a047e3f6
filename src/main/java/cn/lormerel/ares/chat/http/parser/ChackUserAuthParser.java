/*
 * Reads a JSON response body, records its integer "result" through setResult, and turns the nested
 * "user" value into the configured type with the inherited Gson instance. It returns null when
 * "user" is absent or empty.
 */
package cn.lormerel.ares.chat.http.parser;

import android.text.TextUtils;

import cn.lormerel.ares.chat.http.base.OkJsonParser;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ChackUserAuthParser<T> extends OkJsonParser<T> {

    private Type mDataType;

    public ChackUserAuthParser(Type dataType) {
        this.mDataType = dataType;
    }

    @Override
    public T parse(Response response) throws IOException {

        String jsonStr = response.body().string();
        // If the body is not valid JSON, the exception is printed and the whole raw body, not a
        // "user" value, goes to Gson.
        if (jsonStr != null) {
            try {
                JSONObject json = new JSONObject(jsonStr);

                // A missing "result" records 0, since optInt falls back to 0.
                setResult(json.optInt("result"));

                if (TextUtils.isEmpty(json.optString("user"))) {
                    return null;
                }

                jsonStr = json.optString("user");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return mGson.fromJson(jsonStr, mDataType);
    }
}
