/*
 * Handles the server reply to a request that transfers group ownership to another member. On a
 * "result" of 1 it records the new creator in the local store and rewrites every member's admin
 * flag so that only the new owner keeps it. It then sends a transfer command message and a tips
 * message, and notifies success listeners. Transport errors, other results and exceptions notify
 * only failure listeners, with the same account, group id and target email.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.Group;
import cn.lormerel.ares.chat.model.GroupMember;
import cn.lormerel.ares.chat.model.chatenum.GroupCmdEnum;
import cn.lormerel.ares.framework.contact.BaseContactManager;

import com.tencent.mars.xlog.Log;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.List;

import okhttp3.Call;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

class ChatController$18 extends StringCallback {
    final ChatController chatController;
    final ChatAccount account;
    final String groupId;
    final String toAccountEmail;

    /**
     * Keeps the account, group id and target email so every callback reports exactly what was
     * requested.
     */
    ChatController$18(ChatController chatController, ChatAccount chatAccount, String groupId, String toAccountEmail) {
        this.chatController = chatController;
        this.account = chatAccount;
        this.groupId = groupId;
        this.toAccountEmail = toAccountEmail;
    }

    public void onError(Call call, Exception e, int id) {
        Log.printErrStackTrace("ChatController", e, "转让群失败");
        for (ChatControllerCallBack back : this.chatController.getCallbacks(null)) {
            back.transferGroupFail(this.account, this.groupId, this.toAccountEmail);
        }
    }

    public void onResponse(String response, int id) {
        try {
            JSONObject obj = new JSONObject(response);
            boolean result = obj.optInt("result") == 1;
            if (result) {
                // The response is logged only after the result has been checked, so success and
                // failure each log under their own message.
                Log.i("ChatController", "转让群成功, 服务端返回为>>>" + response);
                ChatLocalStore chatLocalStore = ChatLocalStore.getInstance(this.account, ChatController.mContext);
                Group group = chatLocalStore.getChatGroupByGroupUid(this.groupId);
                // A group missing from the local store skips the creator update, but the member
                // list below is still rewritten.
                if (group != null) {
                    group.setCreator(this.toAccountEmail);
                    chatLocalStore.updateGroupCreator(group);
                }
                List<GroupMember> groupMemberList = chatLocalStore.listGroupMembers(this.groupId);
                if (groupMemberList != null) {
                    // StringUtils.equals is null-safe; for example, with members a, b and c and a
                    // transfer to b, only b ends up as admin and a and c lose the flag.
                    for (GroupMember gMember : groupMemberList) {
                        if (StringUtils.equals(this.toAccountEmail, gMember.getEmail())) {
                            gMember.setAdmin(true);
                        } else {
                            gMember.setAdmin(false);
                        }
                    }
                    // The whole list is saved back, so admin flags set earlier for other members
                    // are replaced, not merged.
                    chatLocalStore.saveOrUpdateGroupMembers(this.groupId, groupMemberList);
                }
                // The command message is sent only after the local store already reflects the new
                // owner.
                this.chatController.sendGroupCmdMessage_TransferGroup(this.account, chatLocalStore, this.groupId, GroupCmdEnum.CMD_TRANSFER_GROUP, this.toAccountEmail);
                try {
                    // Waits half a second before the tips message; an interrupt is printed and
                    // ignored.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String accountShowName = ChatHelper.getUserNickName(this.account.getEmail(), BaseContactManager.getInstance().getContact(this.account.getEmail(), this.account.getEmail()));
                String toShowName = ChatHelper.getUserNickName(this.toAccountEmail, BaseContactManager.getInstance().getContact(this.toAccountEmail, this.account.getEmail()));
                // The tips names the current account as the former owner and the target email as
                // the new one, each shown by nickname.
                ChatMessage tipsMessage = ChatHelper.create2ParmsTips(this.account, this.groupId, accountShowName, toShowName, ChatController.mContext.getString(R.string.transfer_group_message));
                this.chatController.sendTipsMessage(this.account, this.groupId, tipsMessage);
                for (ChatControllerCallBack back : this.chatController.getCallbacks()) {
                    back.transferGroupSuccess(this.account, this.groupId, this.toAccountEmail);
                }
                return;
            }
            Log.i("ChatController", "转让群失败, 服务端返回为>>>" + response);
            for (ChatControllerCallBack back : this.chatController.getCallbacks(null)) {
                back.transferGroupFail(this.account, this.groupId, this.toAccountEmail);
            }
        } catch (Exception e) {
            Log.i("ChatController", "转让群失败, 异常为>>>" + e);
            for (ChatControllerCallBack back : this.chatController.getCallbacks(null)) {
                back.transferGroupFail(this.account, this.groupId, this.toAccountEmail);
            }
        }
    }
}
