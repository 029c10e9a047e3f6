/*
 * Completes a request removing members from a group. On a result of 1 it deletes those members
 * from the local store by uid and announces the removal with a tip naming the remover and the
 * removed. It then sends a CMD_KICKEDOFF_GROUP command with the removed members and tells
 * listeners both that a message arrived and that deletion succeeded; the tip is stored locally
 * last. A result other than 1 passes the server's error text to deleteGroupMembersFail.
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
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.log.MLog;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

class ChatController$13 extends StringCallback {
    final ChatController chatController;
    final ChatAccount account;
    final Group group;
    /**
     * Raw list of the GroupMember entries being removed; it supplies their uids, their display
     * names and the command's member list.
     */
    final List removeGroupMembers;

    ChatController$13(ChatController chatController, ChatAccount chatAccount, Group group, List removeGroupMembers) {
        this.chatController = chatController;
        this.account = chatAccount;
        this.group = group;
        this.removeGroupMembers = removeGroupMembers;
    }

    public void onError(Call call, Exception e, int id) {
        MLog.e("LogCollector", ">>>GROUP# delete group member error " + e.toString());
        for (ChatControllerCallBack l : this.chatController.getCallbacks()) {
            // Transport errors carry no server text, so an empty reason is passed.
            l.deleteGroupMembersFail(this.account, "");
        }
    }

    public void onResponse(String response, int id) {
        try {
            boolean isSuccess;
            JSONObject json = new JSONObject(response);
            if (json.optInt("result") == 1) {
                isSuccess = true;
            } else {
                isSuccess = false;
            }
            if (isSuccess) {
                MLog.i("LogCollector", ">>>GROUP# delete group member success ");
                ChatLocalStore chatLocalStore = ChatLocalStore.getInstance(this.account, this.chatController.mContext);
                chatLocalStore.deleteGroupMemberByGroupId(this.group.getGid(), ChatHelper.getGroupMemberUidsArray(this.removeGroupMembers));
                String inviteMembersName = ChatHelper.getGroupMemberName(this.removeGroupMembers);
                ChatMessage chatMessage = ChatHelper.create2ParmsTips(this.account, this.group.getGid(), this.account.getNickName(), inviteMembersName, this.chatController.mContext.getString(R.string.chat_notify_delete_member));
                this.chatController.sendTipsMessage(this.account, this.group.getGid(), chatMessage);
                // The command is sent after the local rows are already gone. A LormeRelException
                // here therefore leaves the store updated while listeners are told it failed.
                this.chatController.sendGroupCmdMessage(this.account, chatLocalStore, this.group.getGid(), null, this.removeGroupMembers, GroupCmdEnum.CMD_KICKEDOFF_GROUP);
                for (ChatControllerCallBack l : this.chatController.getCallbacks()) {
                    l.chatMessageArrived(this.account, chatMessage);
                }
                for (ChatControllerCallBack l : this.chatController.getCallbacks()) {
                    l.deleteGroupMembersSuccess(this.account, this.group, this.removeGroupMembers);
                }
                // Saved after listeners are notified, so a listener reading the store during its
                // callback will not yet find this tip.
                chatLocalStore.saveOrUpdateChatMessage(chatMessage);
                return;
            }
            for (ChatControllerCallBack l : this.chatController.getCallbacks()) {
                // optString yields an empty string when the reply has no error field.
                l.deleteGroupMembersFail(this.account, json.optString("error"));
            }
        } catch (LormeRelException e) {
            ThrowableExtension.printStackTrace(e);
            for (ChatControllerCallBack l : this.chatController.getCallbacks()) {
                l.deleteGroupMembersFail(this.account, "");
            }
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
            for (ChatControllerCallBack l : this.chatController.getCallbacks()) {
                l.deleteGroupMembersFail(this.account, "");
            }
        }
    }
}
