/*
 * Builds a merged message from the server's reply to creating a chat history record. It combines
 * the reply's history id, chat key and expiry with the peer id, account email and brief captured
 * at construction. The result goes only to the single callback given at construction, and only
 * when HttpHelper judges the reply successful. Errors, failed replies and exceptions are only
 * logged or printed, so the callback gets no failure notice.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.framework.http.HttpHelper;
import cn.lormerel.ares.framework.log.MLog;

import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONObject;

class ChatController$55 extends StringCallback {

    final ChatController chatController;
    final ChatControllerCallBack callBack;
    final Account account;
    final String brief;
    final String peerId;

    ChatController$55(ChatController controller, String peerId, Account account, String brief, ChatControllerCallBack chatControllerCallBack) {
        this.chatController = controller;
        this.peerId = peerId;
        this.account = account;
        this.brief = brief;
        this.callBack = chatControllerCallBack;
    }

    public void onError(Call call, Exception e, int id) {
        MLog.e("LogCollector", ">>>finish create chat history error .>>>" + e);
    }

    public void onResponse(String response, int id) {
        try {
            JSONObject jsonObj = new JSONObject(response);
            if (HttpHelper.responseSuccess(jsonObj)) {
                String historyId = jsonObj.optString("history_id");
                String chatKey = jsonObj.optString("chat_key");
                // optLong yields 0 when expire is missing, and that 0 is passed on as the expiry.
                Long expire = Long.valueOf(jsonObj.optLong("expire"));
                // callBack must be non-null; otherwise the NullPointerException is caught below
                // and swallowed.
                this.callBack.onCreateMergeMessageSuccess(ChatHelper.createMergeMessage(this.peerId, this.account.getEmail(), this.brief, historyId, chatKey, expire));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
