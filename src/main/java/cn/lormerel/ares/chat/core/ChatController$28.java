/*
 * Response handler for a deletePush request that only logs, under the LogCollector tag, the
 * exception message on error or the raw response on success, and changes no state.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.framework.log.MLog;

import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

class ChatController$28 extends StringCallback {
    final ChatController chatController;

    ChatController$28(ChatController chatController) {
        this.chatController = chatController;
    }

    public void onError(Call call, Exception e, int i) {
        MLog.d("LogCollector", ">>>start deletePush Exception >>>" + e.getMessage());
    }

    public void onResponse(String response, int i) {
        MLog.d("LogCollector", ">>>start deletePush response >>>" + response);
    }
}
