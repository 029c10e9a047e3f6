/*
 * Receives the reply to a group-setting request identified by the opt string and the ban flag.
 * HTTP errors are logged and reported as groupSettingFail to every listener. Any response body is
 * logged and passed unchanged to the controller's groupSettingResultOpt, which decides success or
 * failure.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;

import com.tencent.mars.xlog.Log;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

class ChatController$14 extends StringCallback {
    final ChatController chatController;
    final ChatAccount account;
    final String groupId;
    final String opt;
    final boolean ban;

    ChatController$14(ChatController chatController, ChatAccount chatAccount, String str, String opt, boolean ban) {
        this.chatController = chatController;
        this.account = chatAccount;
        this.groupId = str;
        this.opt = opt;
        this.ban = ban;
    }

    public void onError(Call call, Exception e, int id) {
        Log.printErrStackTrace("ChatController", e, "群组禁言设置接口调用失败");
        for (ChatControllerCallBack l : this.chatController.getCallbacks(null)) {
            l.groupSettingFail(this.account, this.groupId, this.opt, this.ban);
        }
    }

    public void onResponse(String response, int id) {
        Log.i("ChatController", "群组设置," + this.opt + " 服务端返回为>>>" + response);
        // No parsing happens here, so even a result other than 1 reaches groupSettingResultOpt.
        this.chatController.groupSettingResultOpt(this.account, this.groupId, this.ban, this.opt, response);
    }
}
