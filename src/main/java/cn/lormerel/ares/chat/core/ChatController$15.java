/*
 * Completes a request inviting addresses into a group. Any HTTP response, whatever its body, is
 * handled as success. Each address becomes a GroupMember, a CMD_JOIN_GROUP_INVITE command is sent
 * with them, a tip naming inviter and invitees is posted, and the invitees are appended to the
 * in-memory group. Listeners then get chatMessageArrived and addGroupMemberSuccess before the tip
 * is stored. Only an HTTP error yields addGroupMemberFail.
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
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.log.MLog;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

class ChatController$15 extends StringCallback {
    final ChatController chatController;
    final ChatAccount account;
    final Group group;
    /**
     * Addresses of the invitees, with one GroupMember built per entry. An empty array still runs
     * the full success path with an empty invitee list.
     */
    final String[] members;

    ChatController$15(ChatController chatController, ChatAccount chatAccount, Group group, String[] members) {
        this.chatController = chatController;
        this.account = chatAccount;
        this.group = group;
        this.members = members;
    }

    public void onError(Call call, Exception e, int id) {
        MLog.e("LogCollector", ">>>GROUP# add group  members error <<<" + e.toString());
        for (ChatControllerCallBack l : this.chatController.getCallbacks()) {
            l.addGroupMemberFail(this.account, this.group);
        }
    }

    public void onResponse(String response, int id) {
        boolean notified = false;
        try {
            // A body with a result other than 1 is the server refusing the invite.
            if (new JSONObject(response).optInt("result") != 1) {
                MLog.e("LogCollector", ">>>GROUP# add group members refused <<<" + response);
                for (ChatControllerCallBack l : this.chatController.getCallbacks()) {
                    l.addGroupMemberFail(this.account, this.group);
                }
                return;
            }
            MLog.i("LogCollector", ">>>GROUP# post add group members success <<<");
            List<GroupMember> inviteMembers = new ArrayList();
            for (String str : this.members) {
                GroupMember groupMember = ChatHelper.createGroupMember(str, false, true);
                inviteMembers.add(groupMember);
            }
            ChatLocalStore chatLocalStore = this.account.getChatLocalStore(this.chatController.mContext);
            // The command goes first, then a 500 ms pause, then the tip message. An interrupt only
            // prints, and the flow continues.
            this.chatController.sendGroupCmdMessage(this.account, chatLocalStore, this.group.getGid(), null, inviteMembers, GroupCmdEnum.CMD_JOIN_GROUP_INVITE);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }
            String inviteMembersName = ChatHelper.getGroupMemberName(inviteMembers);
            ChatMessage chatMessage = ChatHelper.create2ParmsTips(this.account, this.group.getGid(), this.account.getNickName(), inviteMembersName, this.chatController.mContext.getString(R.string.chat_notify_add_invitation_item));
            this.chatController.sendTipsMessage(this.account, this.group.getGid(), chatMessage);
            List<GroupMember> groupMembers = this.group.getMembers();
            // Appends to the list the Group already holds, so the caller's Group object sees the
            // invitees too. setMembers then stores that same list back.
            groupMembers.addAll(inviteMembers);
            this.group.setMembers(groupMembers);
            for (ChatControllerCallBack l : this.chatController.getCallbacks()) {
                l.chatMessageArrived(this.account, chatMessage);
            }
            for (ChatControllerCallBack l : this.chatController.getCallbacks(null)) {
                l.addGroupMemberSuccess(this.account, this.group);
            }
            notified = true;
            chatLocalStore.saveOrUpdateChatMessage(chatMessage);
        } catch (LormeRelException | JSONException e) {
            ThrowableExtension.printStackTrace(e);
            if (!notified) {
                for (ChatControllerCallBack l : this.chatController.getCallbacks()) {
                    l.addGroupMemberFail(this.account, this.group);
                }
            }
        }
    }
}
