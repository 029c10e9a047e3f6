/*
 * Turns a JSON string into an object of the Type given to the constructor, using one Gson built
 * per parser and logging the raw string first. On API level M and newer that Gson skips final,
 * transient and static fields, and below M it keeps Gson's default exclusions.
 */
package cn.lormerel.ares.chat.api.parser;

import android.os.Build;

import cn.lormerel.ares.framework.log.MLog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

public class JsonParser<T> {

    protected Gson mGson;
    private Type mDataType;

    public JsonParser(Type parseType){
        this.mDataType = parseType;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            GsonBuilder builder = new GsonBuilder();
            builder.excludeFieldsWithModifiers(Modifier.FINAL ,Modifier.TRANSIENT, Modifier.STATIC);
            this.mGson = builder.create();
        }else{
            this.mGson = new Gson();
        }
    }

    public T parse(String json) {
        MLog.d("StingParseToJson", json);
        // A null string returns null without reaching Gson, and the cast to T is unchecked.
        if(json != null) return (T)mGson.fromJson(json, mDataType);
        else return null;
    }
}
