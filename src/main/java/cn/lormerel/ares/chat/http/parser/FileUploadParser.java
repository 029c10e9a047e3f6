/*
 * Parses a file upload response by logging the raw body, recording its top-level "result" integer,
 * and then turning the entire body, not a nested field, into the configured type with Gson.
 */
package cn.lormerel.ares.chat.http.parser;

import cn.lormerel.ares.chat.http.base.OkJsonParser;
import cn.lormerel.ares.framework.log.MLog;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadParser<T> extends OkJsonParser<T> {
    private Type mDataType;

    public FileUploadParser(Type paramType) {
        mDataType = paramType;
    }

    @Override
    public T parse(Response response) throws IOException {
        String jsonStr = response.body().string();
        MLog.d("qxian", ">>>"+jsonStr.toString());
        if (jsonStr != null) {
            // A JSON parse failure only skips setResult; the same raw body is still handed to
            // Gson.
            try {
                JSONObject jsonTmp = new JSONObject(jsonStr);
                setResult(jsonTmp.optInt("result"));


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mGson.fromJson(jsonStr, mDataType);
    }
}
