/*
 * Handles the server reply to renaming a group. On a "result" of 1 it takes the new name from the
 * response's "name" field and sends a rename command message that carries the stored member list.
 * After a short pause it sends a tips message and notifies success listeners with that name. A
 * transport error, any other result or an exception notifies failure listeners; exceptions are also printed.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.GroupMember;
import cn.lormerel.ares.chat.model.chatenum.GroupCmdEnum;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.log.MLog;

import com.zhy.http.okhttp.callback.StringCallback;

import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

class ChatController$20 extends StringCallback {
    final ChatController chatController;
    final ChatAccount account;
    final String groupId;

    ChatController$20(ChatController chatController, ChatAccount chatAccount, String groupId) {
        this.chatController = chatController;
        this.account = chatAccount;
        this.groupId = groupId;
    }

    /**
     * The failure callback receives a null group id and the exception's text as its reason.
     */
    public void onError(Call call, Exception e, int id) {
        MLog.e("LogCollector", ">>>GROUP# post change group name error <<<" + e.toString());
        for (ChatControllerCallBack back : this.chatController.getCallbacks(null)) {
            back.changeGroupNameFailed(this.account, null, e.toString());
        }
    }

    public void onResponse(String response, int id) {
        try {
            JSONObject obj = new JSONObject(response);
            boolean result = obj.optInt("result") == 1;
            if (result) {
                MLog.i("LogCollector", ">>>GROUP# post change group name success <<<");
                ChatLocalStore chatLocalStore = ChatLocalStore.getInstance(this.account, ChatController.mContext);
                List<GroupMember> groupMemberList = chatLocalStore.listGroupMembers(this.groupId);
                // The name comes from the server reply, not from the request; optString returns an
                // empty string when "name" is absent.
                String newGroupName = obj.optString("name");
                // The member list is read before the command is sent and may be null if nothing is
                // stored.
                this.chatController.sendGroupCmdMessage(this.account, chatLocalStore, this.groupId, newGroupName, groupMemberList, GroupCmdEnum.CMD_RENAME);
                try {
                    // Pauses half a second before the tips message; an interrupt is printed and
                    // ignored.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String showName = ChatHelper.getUserNickName(this.account.getEmail(), BaseContactManager.getInstance().getContact(this.account.getEmail(), this.account.getEmail()));
                // The tips message names the current account as the one who renamed the group,
                // together with the new name.
                ChatMessage tipsMessage = ChatHelper.create2ParmsTips(this.account, this.groupId, showName, newGroupName, ChatController.mContext.getString(R.string.change_group_name_message));
                this.chatController.sendTipsMessage(this.account, this.groupId, tipsMessage);
                for (ChatControllerCallBack back : this.chatController.getCallbacks()) {
                    back.changeGroupNameSuccess(this.account, this.groupId, newGroupName);
                }
                return;
            }
            MLog.json("LogCollector", ">>>GROUP# post change group name failed <<<" + response);
            for (ChatControllerCallBack back : this.chatController.getCallbacks(null)) {
                // A non-success result passes null for both the group id and the reason, unlike
                // onError.
                back.changeGroupNameFailed(this.account, null, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            for (ChatControllerCallBack back : this.chatController.getCallbacks(null)) {
                back.changeGroupNameFailed(this.account, null, e.toString());
            }
        } catch (LormeRelException e) {
            e.printStackTrace();
            for (ChatControllerCallBack back : this.chatController.getCallbacks(null)) {
                back.changeGroupNameFailed(this.account, null, e.toString());
            }
        }
    }
}
