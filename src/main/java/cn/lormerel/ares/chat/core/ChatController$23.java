/*
 * Handles the server's reply to changing the sticked state of the conversation with val$peerId.
 * Only a JSON reply whose "result" is 1 applies val$operation locally through
 * updateConversationStickedState and then reports setRemoteStickedStateSuccess. A transport error,
 * any other result, or unparseable JSON reports setRemoteStickedStateFailed. Only the single
 * val$controllerCallBack is told, and only when it is non-null.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

class ChatController$23 extends StringCallback {
    final /* synthetic */ ChatController this$0;
    final /* synthetic */ ChatControllerCallBack val$controllerCallBack;
    /**
     * val$operation: the sticked value requested from the server, applied locally unchanged once
     * the server accepts it.
     */
    final /* synthetic */ int val$operation;
    final /* synthetic */ String val$peerId;
    final /* synthetic */ ChatAccount val$account;

    ChatController$23(ChatController this$0, ChatControllerCallBack chatControllerCallBack, ChatAccount chatAccount, String str, int i) {
        this.this$0 = this$0;
        this.val$controllerCallBack = chatControllerCallBack;
        this.val$account = chatAccount;
        this.val$peerId = str;
        this.val$operation = i;
    }

    public void onError(Call call, Exception e, int i) {
        if (this.val$controllerCallBack != null) {
            this.val$controllerCallBack.setRemoteStickedStateFailed(this.val$account);
        }
    }

    public void onResponse(String response, int i) {
        boolean result = true;
        // A null response reaches neither success nor failure, so the caller gets no answer.
        if (response != null) {
            try {
                // optInt returns 0 for a missing or non-numeric "result", so only an explicit 1
                // counts as success.
                if (new JSONObject(response).optInt("result") != 1) {
                    result = false;
                }
                if (result) {
                    // The local conversation changes only after the server confirms, so a rejected
                    // request leaves the local sticked state as it was.
                    this.this$0.updateConversationStickedState(this.val$account, this.val$peerId, this.val$operation);
                    if (this.val$controllerCallBack != null) {
                        this.val$controllerCallBack.setRemoteStickedStateSuccess(this.val$account);
                    }
                } else if (this.val$controllerCallBack != null) {
                    this.val$controllerCallBack.setRemoteStickedStateFailed(this.val$account);
                }
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
                if (this.val$controllerCallBack != null) {
                    this.val$controllerCallBack.setRemoteStickedStateFailed(this.val$account);
                }
            }
        }
    }
}
