/*
 * Handles the server's reply to changing the sticked state of the conversation with peerId.
 * Only a JSON reply whose "result" is 1 applies operation locally through
 * updateConversationStickedState and then reports setRemoteStickedStateSuccess. A transport error,
 * any other result, or unparseable JSON reports setRemoteStickedStateFailed. Only the single
 * controllerCallBack is told, and only when it is non-null.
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
    final ChatController chatController;
    final ChatControllerCallBack controllerCallBack;
    /**
     * operation: the sticked value requested from the server, applied locally unchanged once
     * the server accepts it.
     */
    final int operation;
    final String peerId;
    final ChatAccount account;

    ChatController$23(ChatController chatController, ChatControllerCallBack chatControllerCallBack, ChatAccount chatAccount, String peerId, int i) {
        this.chatController = chatController;
        this.controllerCallBack = chatControllerCallBack;
        this.account = chatAccount;
        this.peerId = peerId;
        this.operation = i;
    }

    public void onError(Call call, Exception e, int i) {
        if (this.controllerCallBack != null) {
            this.controllerCallBack.setRemoteStickedStateFailed(this.account);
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
                    this.chatController.updateConversationStickedState(this.account, this.peerId, this.operation);
                    if (this.controllerCallBack != null) {
                        this.controllerCallBack.setRemoteStickedStateSuccess(this.account);
                    }
                } else if (this.controllerCallBack != null) {
                    this.controllerCallBack.setRemoteStickedStateFailed(this.account);
                }
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
                if (this.controllerCallBack != null) {
                    this.controllerCallBack.setRemoteStickedStateFailed(this.account);
                }
            }
        }
    }
}
