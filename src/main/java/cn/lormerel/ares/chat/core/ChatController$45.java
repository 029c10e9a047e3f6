/*
 * Handles the server reply to adding an email account for chat. On success it records the
 * first-login flag and the authorization status on the account's base account. When the account is
 * authorized it also syncs conversations and subscribes to topics, then reports the status to
 * every registered callback. A failure reply reports status -1 and a conversation-list failure.
 * Hidden accounts get no updates or callbacks at all, and a network error or unparseable body is
 * only logged.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.framework.log.MLog;

import com.tencent.mars.xlog.Log;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

class ChatController$45 extends StringCallback {

    final ChatController chatController;
    final ChatAccount newChatAccount;

    ChatController$45(ChatController controller, ChatAccount chatAccount) {
        this.chatController = controller;
        this.newChatAccount = chatAccount;
    }

    public void onError(Call call, Exception e, int id) {
        MLog.e("LogCollector", ">>>finish add email error .>>>" + e);
    }

    public void onResponse(String response, int id) {
        boolean isFirstLogin = false;
        MLog.i("LogCollector", ">>>finish add email .>>>" + this.newChatAccount.getEmail() + ">>response>" + response.toString());
        try {
            JSONObject object = new JSONObject(response);
            // optInt returns 0 when "result" is missing or not a number, so anything but an
            // explicit 1 counts as failure.
            boolean success = object.optInt("result") == 1;
            // Hidden accounts are skipped entirely, so nothing is updated and no callback fires,
            // whether or not the call succeeded.
            if (!this.newChatAccount.isHideAccount()) {
                if (success) {
                    this.chatController.checkTraffic(this.newChatAccount);
                    if (object.optInt("is_new") == 1) {
                        isFirstLogin = true;
                    }
                    // The flag is only ever set to true here; a reply without is_new=1 leaves any
                    // earlier first-login value untouched.
                    if (isFirstLogin) {
                        this.newChatAccount.getBaseAccount().setIsFirstLogin(isFirstLogin);
                    }
                    int accountAuthSuccess = object.optInt("status");
                    this.newChatAccount.getBaseAccount().setAccountAuthStatus(accountAuthSuccess);

                    // Status is stored whatever its value, but only status 1 triggers the
                    // conversation sync and topic subscription. Listeners still receive the raw
                    // status, e.g. 0, so they can tell unauthorized from failed (-1).
                    if (accountAuthSuccess == 1) {
                        this.chatController.syncRemoteConversationList(this.newChatAccount, false);
                        this.chatController.subscribeAllTopic();
                    }
                    for (ChatControllerCallBack l : this.chatController.getCallbacks())
                        l.accountAuthSuccess(this.newChatAccount, accountAuthSuccess);
                } else {
                    for (ChatControllerCallBack l : this.chatController.getCallbacks())
                        l.accountAuthSuccess(this.newChatAccount, -1);
                    Log.v("ChatController", ">>>CHAT_CONTROLLER# asyncGroupList failed.>>>" + response.toString());
                    for (ChatControllerCallBack l : this.chatController.getCallbacks())
                        l.listLocalConversationFailed(this.newChatAccount, null);
                }
            }
        } catch (JSONException e) {
            // A malformed body is only printed; no listener is told anything in that case.
            e.printStackTrace();
        }
    }
}
