/*
 * Turns the reply to an invitation-email request into exactly one success or failure notification
 * for each listener from getCallbacks(null). Success requires a JSON body whose result is 1. A
 * transport error, a different or missing result, or a body that is not JSON all end in
 * sendInvitationEmailFailed for the same account.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.framework.log.MLog;

import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

class ChatController$49 extends StringCallback {

    final ChatController chatController;
    final ChatAccount account;

    ChatController$49(ChatController controller, ChatAccount chatAccount) {
        this.chatController = controller;
        this.account = chatAccount;
    }

    public void onError(Call call, Exception e, int id) {
        MLog.e("LogCollector", ">>>finish send Invitation Email failed .>>> " + e);
        for (ChatControllerCallBack mCallback : this.chatController.getCallbacks(null))
            mCallback.sendInvitationEmailFailed(this.account);
    }

    public void onResponse(String response, int id) {
        boolean success = true;
        // This is logged as success before the body is checked, so it appears even when the server
        // rejects the request.
        MLog.d("LogCollector", ">>>finish send Invitation Email success.>>> ");
        try {
            JSONObject object = new JSONObject(response);
            // optInt defaults to 0, so a missing result counts as failure.
            if (object.optInt("result") != 1) {
                success = false;
            }
            if (success) {
                for (ChatControllerCallBack mCallback : this.chatController.getCallbacks(null))
                    mCallback.sendInvitationEmailSuccess(this.account);
            } else {
                for (ChatControllerCallBack mCallback : this.chatController.getCallbacks(null))
                    mCallback.sendInvitationEmailFailed(this.account);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed body still notifies listeners of failure rather than only being logged.
            for (ChatControllerCallBack mCallback : this.chatController.getCallbacks(null))
                mCallback.sendInvitationEmailFailed(this.account);
        }
    }
}
