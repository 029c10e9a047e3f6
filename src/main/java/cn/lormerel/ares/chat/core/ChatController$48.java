/*
 * Relays the result of a share request to the callbacks the controller returns for the given
 * callback. A transport error yields weiXinShareFailed, and any reply yields weiXinShareSucceed
 * with the raw body, without checking its content.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.callback.ChatControllerCallBack;

import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

class ChatController$48 extends StringCallback {
    final ChatController chatController;
    final ChatControllerCallBack callback;

    ChatController$48(ChatController controller, ChatControllerCallBack chatControllerCallBack) {
        this.chatController = controller;
        this.callback = chatControllerCallBack;
    }

    public void onError(Call call, Exception e, int id) {
        for (ChatControllerCallBack mCallback : this.chatController.getCallbacks(this.callback))
            mCallback.weiXinShareFailed();
    }

    /**
     * Even an error JSON body counts as success here; interpreting it is up to the listeners.
     */
    public void onResponse(String response, int id) {
        for (ChatControllerCallBack mCallback : this.chatController.getCallbacks(this.callback))
            mCallback.weiXinShareSucceed(response);
    }
}
