/*
 * Handles the server's reply to changing the delete state of the conversation with val$peerId.
 * When the JSON "result" equals 1, updateConversationDeleteState applies val$operation to the
 * local conversation and setRemoteDeleteStateSuccess follows. A network error, a different result,
 * or a JSONException leads to setRemoteDeleteStateFailed. Only val$controllerCallBack is notified,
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
    final /* synthetic */ ChatController this$0;
    final /* synthetic */ ChatControllerCallBack val$controllerCallBack;
    /**
     * val$operation: the delete state sent to the server, reused unchanged for the local update
     * after acceptance.
     */
    final /* synthetic */ int val$operation;
    final /* synthetic */ String val$peerId;
    final /* synthetic */ ChatAccount val$account;

    ChatController$24(ChatController this$0, ChatControllerCallBack chatControllerCallBack, ChatAccount chatAccount, String str, int i) {
        this.this$0 = this$0;
        this.val$controllerCallBack = chatControllerCallBack;
        this.val$account = chatAccount;
        this.val$peerId = str;
        this.val$operation = i;
    }

    public void onError(Call call, Exception e, int i) {
        if (this.val$controllerCallBack != null) {
            this.val$controllerCallBack.setRemoteDeleteStateFailed(this.val$account);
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
                    this.this$0.updateConversationDeleteState(this.val$account, this.val$peerId, this.val$operation);
                    if (this.val$controllerCallBack != null) {
                        this.val$controllerCallBack.setRemoteDeleteStateSuccess(this.val$account);
                    }
                } else if (this.val$controllerCallBack != null) {
                    this.val$controllerCallBack.setRemoteDeleteStateFailed(this.val$account);
                }
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
                if (this.val$controllerCallBack != null) {
                    this.val$controllerCallBack.setRemoteDeleteStateFailed(this.val$account);
                }
            }
        }
    }
}
