/*
 * Handles the server's reply to a request to repeal a sent chat message. If the JSON "result" is
 * 1, the captured message becomes a REPEAL record sent by the current account. That record is
 * passed to headerRepealMessage with the account's ChatLocalStore, and then every listener from
 * getCallbacks(null) hears repealChatMessageSuccess. A transport error, any other result, a JSONException, or a
 * LormeRelException from the local update makes every listener hear repealChatMessageFailed
 * instead.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.framework.LormeRelException;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

class ChatController$21 extends StringCallback {
    final ChatController chatController;
    final ChatAccount account;
    final ChatMessage message;
    /**
     * Id handed to listeners on success; it is separate from the message, whose own msgId becomes
     * its repeal id.
     */
    final String repealMsgId;

    ChatController$21(ChatController chatController, ChatMessage chatMessage, ChatAccount chatAccount, String repealMsgId) {
        this.chatController = chatController;
        this.message = chatMessage;
        this.account = chatAccount;
        this.repealMsgId = repealMsgId;
    }

    public void onError(Call call, Exception e, int i) {
        for (ChatControllerCallBack callback : this.chatController.getCallbacks(null)) {
            callback.repealChatMessageFailed(this.account);
        }
    }

    public void onResponse(String response, int i) {
        // result starts true and is cleared only when "result" is not exactly 1; optInt gives 0
        // for a missing key, so a reply of {} counts as failure.
        boolean result = true;
        // A null response skips all handling, so no listener hears either outcome.
        if (response != null) {
            try {
                if (new JSONObject(response).optInt("result") != 1) {
                    result = false;
                }
                if (result) {
                    try {
                        this.message.setMessageType(ChatMessageTypeEnum.REPEAL);
                        // The message's own msgId is copied into repealId before storage, so the
                        // stored record points at the message it stands for.
                        this.message.setRepealId(this.message.getMsgId());
                        this.message.setFromSameAccount(true);
                        this.message.setSender(this.account.getEmail());
                        this.chatController.headerRepealMessage(this.account, ChatLocalStore.getInstance(this.account, ChatController.mContext), this.message);
                        // On success each listener gets the account and repealMsgId; the
                        // failure paths below pass only the account.
                        for (ChatControllerCallBack callback : this.chatController.getCallbacks(null)) {
                            callback.repealChatMessageSuccess(this.account, this.repealMsgId);
                        }
                    } catch (LormeRelException e) {
                        // The message object has already been changed in memory when this fails;
                        // the listeners are still told the repeal failed.
                        ThrowableExtension.printStackTrace(e);
                        for (ChatControllerCallBack callback : this.chatController.getCallbacks(null)) {
                            callback.repealChatMessageFailed(this.account);
                        }
                    }
                } else {
                    for (ChatControllerCallBack callback : this.chatController.getCallbacks(null)) {
                        callback.repealChatMessageFailed(this.account);
                    }
                }
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
                for (ChatControllerCallBack callback : this.chatController.getCallbacks(null)) {
                    callback.repealChatMessageFailed(this.account);
                }
            }
        }
    }
}
