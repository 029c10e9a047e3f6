/*
 * Handles the server reply to setting a group's admin list. When "result" is 1, every locally
 * stored member loses the admin flag and then regains it only if their email is in adminList, and
 * the list is saved. After that it sends an update-admin command message and a one-parameter tips
 * message naming the current account, then notifies success listeners. Any other result or an
 * exception notifies failure listeners.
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
import cn.lormerel.ares.framework.contact.BaseContactManager;

import com.zhy.http.okhttp.callback.StringCallback;

import java.util.List;

import okhttp3.Call;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

class ChatController$19 extends StringCallback {
    final ChatController chatController;
    final String[] adminList;
    final ChatAccount chatAccount;
    final String groupId;

    /**
     * The adminList captured here is treated as the complete new set of admins, not as additions.
     */
    ChatController$19(ChatController chatController, ChatAccount chatAccount, String groupId, String[] adminList) {
        this.chatController = chatController;
        this.chatAccount = chatAccount;
        this.groupId = groupId;
        this.adminList = adminList;
    }

    /**
     * A transport error ends here with no store change and notifies failure listeners.
     */
    public void onError(Call call, Exception e, int id) {
        for (ChatControllerCallBack back : this.chatController.getCallbacks(null)) {
            back.updateAdminFail(this.chatAccount, this.groupId);
        }
    }

    public void onResponse(String response, int id) {
        try {
            if (new JSONObject(response).optInt("result") == 1) {
                ChatLocalStore chatLocalStore = ChatLocalStore.getInstance(this.chatAccount, ChatController.mContext);
                List<GroupMember> groupMemberList = chatLocalStore.listGroupMembers(this.groupId);
                // With no stored member list, the flag rewrite is skipped but the command, tips
                // and callbacks still run.
                if (groupMemberList != null) {
                    for (GroupMember gMember : groupMemberList) {
                        // Clearing first means an empty adminList leaves no admins at all in the
                        // stored list.
                        gMember.setAdmin(false);
                    }
                    // Each requested email is matched against every member; emails that match no
                    // member are ignored, and duplicates in adminList only set the same flag
                    // again.
                    for (String email : this.adminList) {
                        for (GroupMember gMember : groupMemberList) {
                            if (StringUtils.equals(gMember.getEmail(), email)) {
                                gMember.setAdmin(true);
                            }
                        }
                    }
                    chatLocalStore.saveOrUpdateGroupMembers(this.groupId, groupMemberList);
                }
                // The command message carries the same adminList, and unlike the ban and transfer
                // replies no pause follows before the tips message.
                this.chatController.sendGroupCmdMessage_UpdateAdmin(this.chatAccount, chatLocalStore, this.groupId, GroupCmdEnum.CMD_GROUP_UPDATE_ADMIN, this.adminList);
                String updateAdminContent = ChatController.mContext.getString(R.string.update_group_admin_list);
                String accountShowName = ChatHelper.getUserNickName(this.chatAccount.getEmail(), BaseContactManager.getInstance().getContact(this.chatAccount.getEmail(), this.chatAccount.getEmail()));
                ChatMessage tipsMessage = ChatHelper.create1ParmsTips(this.chatAccount, this.groupId, accountShowName, updateAdminContent);
                this.chatController.sendTipsMessage(this.chatAccount, this.groupId, tipsMessage);
                for (ChatControllerCallBack back : this.chatController.getCallbacks()) {
                    back.updateAdminSuccess(this.chatAccount, this.groupId);
                }
                return;
            }
            for (ChatControllerCallBack back : this.chatController.getCallbacks(null)) {
                back.updateAdminFail(this.chatAccount, this.groupId);
            }
        } catch (Exception e) {
            for (ChatControllerCallBack back : this.chatController.getCallbacks(null)) {
                back.updateAdminFail(this.chatAccount, this.groupId);
            }
        }
    }
}
