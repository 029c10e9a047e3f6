/*
 * Processes the server's list of pending group invitations, joining each invited group through the
 * controller with the local store given at construction. Only a reply with result 1 counts. Such a
 * reply also records the current time as the last invitation fetch, whether or not the list has
 * entries. Transport errors and failed replies are only logged.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.framework.log.MLog;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;

import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ChatController$5 extends StringCallback {
   final ChatController chatController;
   final ChatLocalStore chatLocalStore;

   ChatController$5(ChatController controller, ChatLocalStore chatLocalStore) {
      this.chatController = controller;
      this.chatLocalStore = chatLocalStore;
   }

   public void onError(Call call, Exception e, int id) {
      MLog.i("LogCollector", ">>>getInvitationGroupList# get invitation group list error <<<" + e);
   }

   public void onResponse(String response, int id) {
      try {
         JSONObject json = new JSONObject(response);
         if (json.optInt("result") == 1) {
            // The timestamp is saved before the entries are processed, so a later JSONException
            // still leaves the fetch marked as done.
            GlobalPreferences.setLastGetInvitionGroup(System.currentTimeMillis());
            MLog.i("LogCollector", ">>>getInvitationGroupList# get invitation group list success <<<" + json);
            JSONArray dataJsonArray = json.optJSONArray("invitations");
            if (dataJsonArray != null && dataJsonArray.length() > 0) {
               for (int i = 0; i < dataJsonArray.length(); ++i) {
                  // getJSONObject throws on an entry that is not an object, which aborts the loop
                  // and skips every remaining invitation.
                  JSONObject object = dataJsonArray.getJSONObject(i);
                  String gid = object.optString("gid");
                  String by = object.optString("by");
                  String ts = object.optString("ts");
                  // Each invitation passes its gid and inviter to joinGroup with a null final
                  // argument. optString yields an empty string for a missing key, and that value
                  // is passed on unchanged.
                  this.chatController.joinGroup(this.chatLocalStore, gid, by, null);
               }
            }
         } else {
            MLog.i("LogCollector", ">>>getInvitationGroupList# get invitation group list failed <<<" + response);
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }

   }
}
