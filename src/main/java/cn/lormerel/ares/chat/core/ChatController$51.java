/*
 * Checks whether a Windows client is logged in for the account by scanning the server's list of
 * online clients. On a result of 1 it stores the flag on the account and notifies every listener
 * from getCallbacks(null). It then asks the controller for the notification state that applies
 * under that condition. Any other reply, a transport error or a parse error leaves the account's
 * flag as it was and notifies no one.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.api.HttpJsonParser;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.model.Client;
import cn.lormerel.ares.chat.model.chatenum.ClientTypeEnum;
import cn.lormerel.ares.framework.log.MLog;

import com.zhy.http.okhttp.callback.StringCallback;

import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

class ChatController$51 extends StringCallback {

    final ChatController chatController;
    final ChatAccount account;

    ChatController$51(ChatController controller, ChatAccount chatAccount) {
        this.chatController = controller;
        this.account = chatAccount;
    }

    public void onError(Call call, Exception e, int id) {
    }

    public void onResponse(String response, int id) {
        boolean isWindowsLogined = false;
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                // optInt defaults to 0, so a missing result is treated as failure.
                boolean success = json.optInt("result") == 1;
                MLog.d("LogCollector", ">>>check Windows Client Logined state success >>>" + response);
                if (success) {
                    List<Client> onlineClientList = HttpJsonParser.parseOnlineClient(json);
                    // Only clients of type WINDOW count, and the loop stops at the first one
                    // found.
                    for (Client client : onlineClientList) {
                        if (ClientTypeEnum.WINDOW == client.getClientTypeEnum()) {
                            isWindowsLogined = true;
                            break;
                        }
                    }
                    // The flag is written even when false, so it clears an earlier true once no
                    // Windows client is online.
                    this.account.setWindowsClientLogined(isWindowsLogined);
                    for (ChatControllerCallBack mCallback : this.chatController.getCallbacks(null))
                        mCallback.checkWindowsClientLoginedSuccess(this.account);
                    // This runs after listeners have seen the new flag, and the return that
                    // follows keeps the failure log below from firing.
                    this.chatController.getNotificationStateWhenWinClientLogined(this.account);
                    return;
                }
                MLog.d("LogCollector", ">>>check Windows Client Logined state error >>>" + response);
            } catch (JSONException e) {
                e.printStackTrace();
                MLog.e("LogCollector", ">>>check Windows Client Logined state error >>>" + e.toString());
            }
        }
    }
}
