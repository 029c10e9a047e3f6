/*
 * Handles the reply to resending an authorization mail. A transport error tells every registered
 * callback that authorization failed, with a fixed "Server error" message. Any reply body,
 * whatever its content, is passed with the account's base UUID to the controller's addMailSuccess.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.framework.log.MLog;

import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

class ChatController$47 extends StringCallback {

    final ChatController chatController;
    final ChatAccount account;

    ChatController$47(ChatController controller, ChatAccount chatAccount) {
        this.chatController = controller;
        this.account = chatAccount;
    }

    public void onError(Call call, Exception e, int id) {
        MLog.d("LogCollector", ">>>resend auth mail error >>>" + e);
        for (ChatControllerCallBack mCallback : this.chatController.getCallbacks())
            mCallback.accountAuthFailed(this.account, "Server error");
    }

    public void onResponse(String response, int id) {
        // No result check happens here; interpreting the body is left to addMailSuccess.
        chatController.addMailSuccess(this.account.getBaseAccount().getUuid(), response);
    }
}
