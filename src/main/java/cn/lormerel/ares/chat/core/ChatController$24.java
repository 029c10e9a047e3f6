/*
 * Handles the server's reply to changing the delete state of the conversation with peerId.
 * When the JSON "result" equals 1, updateConversationDeleteState applies operation to the
 * local conversation and setRemoteDeleteStateSuccess follows. A network error, a different result,
 * or a JSONException leads to setRemoteDeleteStateFailed. Only controllerCallBack is notified,
 * and nothing is called when it is null.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

class ChatController$24 extends StringCallback {
    final ChatController chatController;
    final ChatControllerCallBack controllerCallBack;
    /**
     * operation: the delete state sent to the server, reused unchanged for the local update
     * after acceptance.
     */
    final int operation;
    final String peerId;
    final ChatAccount account;

    ChatController$24(ChatController chatController, ChatControllerCallBack chatControllerCallBack, ChatAccount chatAccount, String peerId, int i) {
        this.chatController = chatController;
        this.controllerCallBack = chatControllerCallBack;
        this.account = chatAccount;
        this.peerId = peerId;
        this.operation = i;
    }

    public void onError(Call call, Exception e, int i) {
        if (this.controllerCallBack != null) {
            this.controllerCallBack.setRemoteDeleteStateFailed(this.account);
        }
    }

    public void onResponse(String response, int i) {
        boolean result = true;
        // With a null response neither callback method runs.
        if (response != null) {
            try {
                // A missing "result" reads as 0 through optInt, so it takes the failure branch.
                if (new JSONObject(response).optInt("result") != 1) {
                    result = false;
                }
                if (result) {
                    // The local update comes before the success notice, so the callback sees the
                    // new delete state already stored.
                    this.chatController.updateConversationDeleteState(this.account, this.peerId, this.operation);
                    if (this.controllerCallBack != null) {
                        this.controllerCallBack.setRemoteDeleteStateSuccess(this.account);
                    }
                } else if (this.controllerCallBack != null) {
                    this.controllerCallBack.setRemoteDeleteStateFailed(this.account);
                }
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
                if (this.controllerCallBack != null) {
                    this.controllerCallBack.setRemoteDeleteStateFailed(this.account);
                }
            }
        }
    }
}
