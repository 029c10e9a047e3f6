/*
 * Parses a user's online status into a ChatUserOnlineInfo and hands it to the single callback
 * captured at construction, not the controller's callback list. A result of 1 fills the
 * per-platform flags and reports true. Error code 2002 reports only the email, with false. Other
 * failures, transport errors and parse errors report nothing.
 */
package cn.lormerel.ares.chat.core;

import android.util.Log;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.model.ChatUserOnlineInfo;
import cn.lormerel.ares.chat.model.chatenum.ClientStateEnum;

import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

class ChatController$54 extends StringCallback {

    final ChatController chatController;
    final ChatControllerCallBack chatControllerCallBack;
    final ChatAccount account;

    ChatController$54(ChatController controller, ChatControllerCallBack chatControllerCallBack, ChatAccount chatAccount) {
        this.chatController = controller;
        this.chatControllerCallBack = chatControllerCallBack;
        this.account = chatAccount;
    }

    public void onError(Call call, Exception e, int id) {
        Log.d("xxx", "e=" + e);
    }

    public void onResponse(String response, int id) {
        try {
            JSONObject json = new JSONObject(response);
            // getInt and getString throw when result or email is missing, so such a reply ends in
            // the catch and no callback fires.
            int result = json.getInt("result");
            ChatUserOnlineInfo onlineInfo = new ChatUserOnlineInfo();
            onlineInfo.setEmail(json.getString("email"));
            if (result == 1) {
                // pc_online is a separate flag from the per-platform pc field and must equal
                // exactly 1.
                onlineInfo.setPcOnline(json.optInt("pc_online") == 1);
                // Each platform field defaults to the OFFLINE ordinal when absent, so a missing
                // key reads as offline; ClientStateEnum decides which values count as online.
                onlineInfo.setWindowsOnline(ClientStateEnum.isOnline(json.optInt("pc", ClientStateEnum.OFFLINE.ordinal())));
                onlineInfo.setMacOnline(ClientStateEnum.isOnline(json.optInt("mac", ClientStateEnum.OFFLINE.ordinal())));
                onlineInfo.setAndroidOnline(ClientStateEnum.isOnline(json.optInt("and", ClientStateEnum.OFFLINE.ordinal())));
                onlineInfo.setIOSOnline(ClientStateEnum.isOnline(json.optInt("ios", ClientStateEnum.OFFLINE.ordinal())));
                if (this.chatControllerCallBack != null) {
                    this.chatControllerCallBack.getEmailInfoSuccess(this.account, onlineInfo, true);
                }
            } else if (json.getInt("code") == 2002 && this.chatControllerCallBack != null) {
                this.chatControllerCallBack.getEmailInfoSuccess(this.account, onlineInfo, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
