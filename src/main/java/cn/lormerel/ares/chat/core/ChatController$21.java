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
    final /* synthetic */ ChatController this$0;
    final /* synthetic */ ChatAccount val$account;
    final /* synthetic */ ChatMessage val$message;
    /**
     * Id handed to listeners on success; it is separate from the message, whose own msgId becomes
     * its repeal id.
     */
    final /* synthetic */ String val$repealMsgId;

    ChatController$21(ChatController this$0, ChatMessage chatMessage, ChatAccount chatAccount, String str) {
        this.this$0 = this$0;
        this.val$message = chatMessage;
        this.val$account = chatAccount;
        this.val$repealMsgId = str;
    }

    public void onError(Call call, Exception e, int i) {
        for (ChatControllerCallBack callback : this.this$0.getCallbacks(null)) {
            callback.repealChatMessageFailed(this.val$account);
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
                        this.val$message.setMessageType(ChatMessageTypeEnum.REPEAL);
                        // The message's own msgId is copied into repealId before storage, so the
                        // stored record points at the message it stands for.
                        this.val$message.setRepealId(this.val$message.getMsgId());
                        this.val$message.setFromSameAccount(true);
                        this.val$message.setSender(this.val$account.getEmail());
                        this.this$0.headerRepealMessage(this.val$account, ChatLocalStore.getInstance(this.val$account, ChatController.mContext), this.val$message);
                        // On success each listener gets the account and val$repealMsgId; the
                        // failure paths below pass only the account.
                        for (ChatControllerCallBack callback : this.this$0.getCallbacks(null)) {
                            callback.repealChatMessageSuccess(this.val$account, this.val$repealMsgId);
                        }
                    } catch (LormeRelException e) {
                        // The message object has already been changed in memory when this fails;
                        // the listeners are still told the repeal failed.
                        ThrowableExtension.printStackTrace(e);
                        for (ChatControllerCallBack callback : this.this$0.getCallbacks(null)) {
                            callback.repealChatMessageFailed(this.val$account);
                        }
                    }
                } else {
                    for (ChatControllerCallBack callback : this.this$0.getCallbacks(null)) {
                        callback.repealChatMessageFailed(this.val$account);
                    }
                }
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
                for (ChatControllerCallBack callback : this.this$0.getCallbacks(null)) {
                    callback.repealChatMessageFailed(this.val$account);
                }
            }
        }
    }
}
