/*
 * Completes a request that bans or unbans speaking in a group, as chosen by the ban flag. On a
 * result of 1 it sets the stored group's banned flag and sends a CMD_GROUP_BAN command carrying 1
 * for ban or 0 for unban. It then waits 500 ms, posts a ban or unban tip with the account's
 * display name, and reports banGroupSuccess. A result other than 1, an HTTP error or any exception
 * reports banGroupFail to every listener.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.Group;
import cn.lormerel.ares.chat.model.chatenum.GroupCmdEnum;
import cn.lormerel.ares.framework.contact.BaseContactManager;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.tencent.mars.xlog.Log;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONObject;

class ChatController$16 extends StringCallback {
    final ChatController chatController;
    final ChatAccount account;
    final String groupId;
    final boolean ban;

    ChatController$16(ChatController chatController, ChatAccount chatAccount, String groupId, boolean ban) {
        this.chatController = chatController;
        this.account = chatAccount;
        this.groupId = groupId;
        this.ban = ban;
    }

    public void onError(Call call, Exception e, int id) {
        Log.printErrStackTrace("ChatController", e, "群组禁言设置接口调用失败");
        for (ChatControllerCallBack l : this.chatController.getCallbacks(null)) {
            l.banGroupFail(this.account, this.groupId, this.ban);
        }
    }

    public void onResponse(String response, int id) {
        Log.i("ChatController", "群组禁言设置, 服务端返回为>>>" + response);
        try {
            boolean isSuccess;
            if (new JSONObject(response).optInt("result") == 1) {
                isSuccess = true;
            } else {
                isSuccess = false;
            }
            if (isSuccess) {
                ChatLocalStore chatLocalStore = ChatLocalStore.getInstance(this.account, this.chatController.mContext);
                Group chatGroupByGroupUid = chatLocalStore.getChatGroupByGroupUid(this.groupId);
                // The group may be absent from the local store; the command and tip are still sent
                // in that case.
                if (chatGroupByGroupUid != null) {
                    chatGroupByGroupUid.setGroupBaned(this.ban);
                    chatLocalStore.updateGroupByGid(chatGroupByGroupUid);
                }
                // Both string arrays are passed empty, and the ban state travels as 1 or 0.
                this.chatController.sendGroupCmdMessage_Ban(this.account, chatLocalStore, this.groupId, GroupCmdEnum.CMD_GROUP_BAN, this.ban ? 1 : 0, new String[0], new String[0]);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                // The display name comes from the contact manager's entry for the account's own
                // address, looked up with that same address as both arguments.
                String accountShowName = ChatHelper.getUserNickName(this.account.getEmail(), BaseContactManager.getInstance().getContact(this.account.getEmail(), this.account.getEmail()));
                ChatMessage chatMessage;
                if (this.ban) {
                    chatMessage = ChatHelper.create1ParmsTips(this.account, this.groupId, accountShowName, this.chatController.mContext.getString(R.string.ban_group_message));
                } else {
                    chatMessage = ChatHelper.create1ParmsTips(this.account, this.groupId, accountShowName, this.chatController.mContext.getString(R.string.unban_group_message));
                }
                // Unlike member add or removal, this tip is not stored locally here and no
                // chatMessageArrived is raised.
                this.chatController.sendTipsMessage(this.account, this.groupId, chatMessage);
                // Success uses getCallbacks(), while every failure path uses getCallbacks(null).
                for (ChatControllerCallBack l : this.chatController.getCallbacks()) {
                    l.banGroupSuccess(this.account, this.groupId, this.ban);
                }
            } else {
                for (ChatControllerCallBack l : this.chatController.getCallbacks(null)) {
                    l.banGroupFail(this.account, this.groupId, this.ban);
                }
            }
        } catch (Exception e) {
            for (ChatControllerCallBack l : this.chatController.getCallbacks(null)) {
                l.banGroupFail(this.account, this.groupId, this.ban);
            }
        }
    }
}
