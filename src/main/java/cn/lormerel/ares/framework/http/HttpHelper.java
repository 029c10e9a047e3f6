/*
 * Decides success from the result field of a server JSON reply, read with optInt, so a missing or
 * non-numeric field counts as 0 and fails.
 */
package cn.lormerel.ares.framework.http;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {
    public static boolean responseSuccess(JSONObject jsonObject) {
        int result = jsonObject.optInt("result");
        if (result == HttpResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Throws JSONException when the text does not parse as a JSON object.
     */
    public static boolean responseSuccess(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        int result = jsonObject.optInt("result");
        if (result == HttpResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }
}
