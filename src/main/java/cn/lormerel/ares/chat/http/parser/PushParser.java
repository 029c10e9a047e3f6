/*
 * Reads a push configuration response to decide whether push stays on for one email address while
 * a PC client is online.
 */
package cn.lormerel.ares.chat.http.parser;

import org.json.JSONException;
import org.json.JSONObject;

public class PushParser {
    /**
     * Returns true only when "push_email_address_config" has an entry keyed by this email whose
     * "disabled_when_pc_online" is not true. A missing config object, a missing entry or malformed
     * JSON all give false, the first through the caught JSONException.
     */
    public static boolean parserPushConfigWindowsOnlinePushState(String responses, String email){
        boolean result = false;
        try {
            JSONObject jsonObject = new JSONObject(responses);
            JSONObject emailConfigJsonObjectList = jsonObject.getJSONObject("push_email_address_config");
            JSONObject emailConfigJsonObject = emailConfigJsonObjectList.optJSONObject(email);
            if(emailConfigJsonObject != null){
                 result =  !emailConfigJsonObject.optBoolean("disabled_when_pc_online");
            }
        }catch (JSONException e) {
        }
        return result;
    }
}
