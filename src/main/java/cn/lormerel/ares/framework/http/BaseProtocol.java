/*
 * Base for request classes: builds the shared device credential parameters and sends GET or POST
 * requests through OkHttpUtils, either asynchronously to a Callback or synchronously with the body
 * parsed as a JSON object.
 */
package cn.lormerel.ares.framework.http;

import cn.lormerel.ares.framework.image.StringUtil;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONObject;

public class BaseProtocol {

    protected HashMap<String, String> getParams_d_p() {
        // Each call reads the stored device id and password afresh and returns a new map that the
        // caller may extend.
        HashMap<String, String> params = new HashMap<>();
        params.put("d", GlobalPreferences.getUserDevice());
        params.put("p", GlobalPreferences.getUserDevicePwd());
        return params;
    }

    protected HashMap<String, String> getParams_e_d_p(String email) {
        HashMap<String, String> params = getParams_d_p();
        // The e key is added only when StringUtil.isEmpty reports the email as not empty.
        if (!StringUtil.isEmpty(email)) {
            params.put("e", email);
        }
        return params;
    }


    protected void postCallback(String URL, Map<String, String> params, Callback callback) {
        OkHttpUtils.post().url(URL).params(params).build().execute(callback);
    }

    protected void getCallback(String URL, Map<String, String> params, Callback callback) {
        OkHttpUtils.get().url(URL).params(params).build().execute(callback);
    }

    protected void getCallback(String URL, Callback callback) {
        OkHttpUtils.get().url(URL).build().execute(callback);
    }

    /**
     * Blocks the calling thread until the body is read and decoded as UTF-8 JSON; any network,
     * read or parse failure is printed and returns null.
     */
    protected JSONObject postResponse(String URL, Map<String, String> params) {
        JSONObject result = null;
        try {
            Response response = OkHttpUtils.post().url(URL).params(params).build().execute();
            String resultStr = new String(response.body().bytes(), "utf-8");
            result = new JSONObject(resultStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Works like postResponse, including the null result on failure, but sends a GET.
     */
    protected JSONObject getResponse(String URL, Map<String, String> params) {
        JSONObject result = null;
        try {
            Response response = OkHttpUtils.get().url(URL).params(params).build().execute();
            String resultStr = new String(response.body().bytes(), "utf-8");
            result = new JSONObject(resultStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
