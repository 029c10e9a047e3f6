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
    final /* synthetic */ ChatController this$0;
    final /* synthetic */ ChatAccount val$account;
    final /* synthetic */ String val$groupId;
    final /* synthetic */ String val$toAccountEmail;

    /**
     * Keeps the account, group id and target email so every callback reports exactly what was
     * requested.
     */
    ChatController$18(ChatController chatController, ChatAccount chatAccount, String groupId, String toAccountEmail) {
        this.this$0 = chatController;
        this.val$account = chatAccount;
        this.val$groupId = groupId;
        this.val$toAccountEmail = toAccountEmail;
    }

    public void onError(Call call, Exception e, int id) {
        Log.printErrStackTrace("ChatController", e, "转让群失败");
        for (ChatControllerCallBack back : this.this$0.getCallbacks(null)) {
            back.transferGroupFail(this.val$account, this.val$groupId, this.val$toAccountEmail);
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
                ChatLocalStore chatLocalStore = ChatLocalStore.getInstance(this.val$account, ChatController.mContext);
                Group group = chatLocalStore.getChatGroupByGroupUid(this.val$groupId);
                // A group missing from the local store skips the creator update, but the member
                // list below is still rewritten.
                if (group != null) {
                    group.setCreator(this.val$toAccountEmail);
                    chatLocalStore.updateGroupCreator(group);
                }
                List<GroupMember> groupMemberList = chatLocalStore.listGroupMembers(this.val$groupId);
                if (groupMemberList != null) {
                    // StringUtils.equals is null-safe; for example, with members a, b and c and a
                    // transfer to b, only b ends up as admin and a and c lose the flag.
                    for (GroupMember gMember : groupMemberList) {
                        if (StringUtils.equals(this.val$toAccountEmail, gMember.getEmail())) {
                            gMember.setAdmin(true);
                        } else {
                            gMember.setAdmin(false);
                        }
                    }
                    // The whole list is saved back, so admin flags set earlier for other members
                    // are replaced, not merged.
                    chatLocalStore.saveOrUpdateGroupMembers(this.val$groupId, groupMemberList);
                }
                // The command message is sent only after the local store already reflects the new
                // owner.
                this.this$0.sendGroupCmdMessage_TransferGroup(this.val$account, chatLocalStore, this.val$groupId, GroupCmdEnum.CMD_TRANSFER_GROUP, this.val$toAccountEmail);
                try {
                    // Waits half a second before the tips message; an interrupt is printed and
                    // ignored.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String accountShowName = ChatHelper.getUserNickName(this.val$account.getEmail(), BaseContactManager.getInstance().getContact(this.val$account.getEmail(), this.val$account.getEmail()));
                String toShowName = ChatHelper.getUserNickName(this.val$toAccountEmail, BaseContactManager.getInstance().getContact(this.val$toAccountEmail, this.val$account.getEmail()));
                // The tips names the current account as the former owner and the target email as
                // the new one, each shown by nickname.
                ChatMessage tipsMessage = ChatHelper.create2ParmsTips(this.val$account, this.val$groupId, accountShowName, toShowName, ChatController.mContext.getString(R.string.transfer_group_message));
                this.this$0.sendTipsMessage(this.val$account, this.val$groupId, tipsMessage);
                for (ChatControllerCallBack back : this.this$0.getCallbacks()) {
                    back.transferGroupSuccess(this.val$account, this.val$groupId, this.val$toAccountEmail);
                }
                return;
            }
            Log.i("ChatController", "转让群失败, 服务端返回为>>>" + response);
            for (ChatControllerCallBack back : this.this$0.getCallbacks(null)) {
                back.transferGroupFail(this.val$account, this.val$groupId, this.val$toAccountEmail);
            }
        } catch (Exception e) {
            Log.i("ChatController", "转让群失败, 异常为>>>" + e);
            for (ChatControllerCallBack back : this.this$0.getCallbacks(null)) {
                back.transferGroupFail(this.val$account, this.val$groupId, this.val$toAccountEmail);
            }
        }
    }
}
