/*
 * Completes a delete-group or leave-group request, with the enum choosing the wording:
 * CMD_DELETE_GROUP means delete and any other value is treated as leave. On a result of 1 it posts
 * a tip message into the group, sends the group command with the group's members, and reports
 * deleteOrLeaveGroupSuccess to all listeners. Otherwise it reports deleteOrLeaveGroupFail. The tip
 * uses group.getGid() while the command uses unSubscribeGroupId, so the two ids are passed
 * separately.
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

import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

class ChatController$12 extends StringCallback {
    final ChatController chatController;
    final ChatAccount account;
    final GroupCmdEnum groupCmdEnum;
    final Group group;
    /**
     * Group id the command message is sent with; it is kept apart from group.getGid(), which the
     * tip message uses.
     */
    final String unSubscribeGroupId;

    ChatController$12(ChatController chatController, ChatAccount chatAccount, GroupCmdEnum groupCmdEnum, Group group, String unSubscribeGroupId) {
        this.chatController = chatController;
        this.account = chatAccount;
        this.groupCmdEnum = groupCmdEnum;
        this.group = group;
        this.unSubscribeGroupId = unSubscribeGroupId;
    }

    public void onError(Call call, Exception e, int id) {
        for (ChatControllerCallBack l : this.chatController.getCallbacks(null)) {
            l.deleteOrLeaveGroupFail(this.account, this.groupCmdEnum);
        }
        if (this.groupCmdEnum == GroupCmdEnum.CMD_DELETE_GROUP) {
            MLog.e("LogCollector", ">>>GROUP# delete group error " + e.toString());
        } else {
            MLog.e("LogCollector", ">>>GROUP# leave group error " + e.toString());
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
                ChatMessage chatMessage;
                if (this.groupCmdEnum == GroupCmdEnum.CMD_DELETE_GROUP) {
                    MLog.e("LogCollector", ">>>GROUP# delete group success ");
                    chatMessage = ChatHelper.createParmsTips(this.account, this.group.getGid(), this.chatController.mContext.getString(R.string.group_already_deleted));
                } else {
                    MLog.e("LogCollector", ">>>GROUP# leave group success ");
                    // The leave tip fills the member_leave_message template with the account's own
                    // nickname as its single parameter.
                    chatMessage = ChatHelper.create1ParmsTips(this.account, this.group.getGid(), this.account.getNickName(), this.chatController.mContext.getString(R.string.member_leave_message));
                }
                // The tip goes out first, then a 100 ms pause, then the command. An interrupt
                // during the pause is only printed, and the flow continues.
                this.chatController.sendTipsMessage(this.account, this.group.getGid(), chatMessage);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                ChatLocalStore chatLocalStore = ChatLocalStore.getInstance(this.account, this.chatController.mContext);
                // Members come from the passed Group object as it was at call time, not reloaded
                // from the store, and are handed to sendGroupCmdMessage.
                List<GroupMember> groupMembers = this.group.getMembers();
                this.chatController.sendGroupCmdMessage(this.account, chatLocalStore, this.unSubscribeGroupId, null, groupMembers, this.groupCmdEnum);
                for (ChatControllerCallBack l : this.chatController.getCallbacks(null)) {
                    l.deleteOrLeaveGroupSuccess(this.account, this.groupCmdEnum);
                }
                return;
            }
            // For a result other than 1, the raw response is logged before failure is reported.
            if (this.groupCmdEnum == GroupCmdEnum.CMD_DELETE_GROUP) {
                MLog.e("LogCollector", ">>>GROUP# delete group failed " + response);
            } else {
                MLog.e("LogCollector", ">>>GROUP# leave group failed " + response);
            }
            for (ChatControllerCallBack l : this.chatController.getCallbacks(null)) {
                l.deleteOrLeaveGroupFail(this.account, this.groupCmdEnum);
            }
        } catch (LormeRelException e) {
            for (ChatControllerCallBack l : this.chatController.getCallbacks(null)) {
                l.deleteOrLeaveGroupFail(this.account, this.groupCmdEnum);
            }
            ThrowableExtension.printStackTrace(e);
        } catch (JSONException e) {
            for (ChatControllerCallBack l : this.chatController.getCallbacks(null)) {
                l.deleteOrLeaveGroupFail(this.account, this.groupCmdEnum);
            }
            ThrowableExtension.printStackTrace(e);
        }
    }
}
