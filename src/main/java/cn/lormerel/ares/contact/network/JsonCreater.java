/*
 * Builds the JSON body for a contact sync, wrapping each email as {"e": email} inside a "data"
 * array.
 */
package cn.lormerel.ares.contact.network;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonCreater {

    //  {"data":[{"e":<email>},{"e":<email>}]}
    public static JSONObject createSyncContactsParam(List<String> contactsEmails){
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for(int i = 0 ; i < contactsEmails.size() ; i++){
                JSONObject json = new JSONObject();
                json.put("e",contactsEmails.get(i));
                array.put(json);
            }
            jsonObject.put("data",array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

}
