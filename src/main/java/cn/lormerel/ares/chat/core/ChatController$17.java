/*
 * Handles the server reply to a request that bans and unbans group members. A reply whose "result"
 * is 1 leads to a group command message, then one tips message for the banned names and one for
 * the unbanned names, and then success callbacks. A transport error, any other result, or an
 * exception while handling the reply leads only to failure callbacks. The account, group id and
 * both email arrays are fixed at construction and are reused unchanged in every callback.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.chatenum.GroupCmdEnum;
import cn.lormerel.ares.framework.contact.BaseContactManager;

import com.tencent.mars.xlog.Log;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

class ChatController$17 extends StringCallback {
    final ChatController chatController;
    final ChatAccount account;
    final String[] banList;
    final String groupId;
    final String[] unbanList;

    /**
     * Captures the controller and the request arguments so both response paths can pass the same
     * banList and unbanList back to listeners.
     */
    ChatController$17(ChatController chatController, ChatAccount chatAccount, String groupId, String[] banList, String[] unbanList) {
        this.chatController = chatController;
        this.account = chatAccount;
        this.groupId = groupId;
        this.banList = banList;
        this.unbanList = unbanList;
    }

    /**
     * A transport-level failure; nothing is written locally and no command or tips message is
     * sent.
     */
    public void onError(Call call, Exception e, int id) {
        Log.printErrStackTrace("ChatController", e, "群组成员禁言接口调用失败");
        for (ChatControllerCallBack back : this.chatController.getCallbacks(null)) {
            back.banGroupMemberFail(this.account, this.groupId, this.banList, this.unbanList);
        }
    }

    public void onResponse(String response, int id) {
        Log.i("ChatController", "群组成员禁言, 服务端返回为>>>" + response);
        try {
            JSONObject obj = new JSONObject(response);
            // optInt yields 0 when "result" is missing or not numeric, so only an explicit 1
            // counts as success.
            boolean result = obj.optInt("result") == 1;
            if (result) {
                ChatLocalStore chatLocalStore = ChatLocalStore.getInstance(this.account, ChatController.mContext);
                // The ban command goes out before any tips message and carries both lists in one
                // message, passing -1 as its numeric argument.
                this.chatController.sendGroupCmdMessage_Ban(this.account, chatLocalStore, this.groupId, GroupCmdEnum.CMD_GROUP_BAN, -1, this.banList, this.unbanList);
                try {
                    // Pauses this callback for half a second between sending the command message
                    // and the tips messages; an interrupt is only printed and the flow carries on.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                List<String> showNameList;
                String showName;
                StringBuilder fmStrArgBuilder;
                ChatMessage tipsMessage;
                // An empty banList skips this block entirely, so no "banned" tips message is
                // produced.
                if (this.banList.length > 0) {
                    showNameList = new ArrayList();
                    for (int i = 0; i < this.banList.length; i++) {
                        // Each banned email is turned into a display name through the contact
                        // looked up for this account, keeping the order of banList.
                        showNameList.add(ChatHelper.getUserNickName(this.banList[i], BaseContactManager.getInstance().getContact(this.banList[i], this.account.getEmail())));
                    }
                    // The operator shown in the tips is always the current account itself.
                    showName = ChatHelper.getUserNickName(this.account.getEmail(), BaseContactManager.getInstance().getContact(this.account.getEmail(), this.account.getEmail()));
                    fmStrArgBuilder = new StringBuilder();
                    // At most two names are listed in full; for example 5 banned members give
                    // "A、B" followed by the suffix string formatted with "5", while 2 members give
                    // just "A、B".
                    if (showNameList.size() <= 2) {
                        fmStrArgBuilder.append(StringUtils.join(showNameList, "、"));
                    } else {
                        fmStrArgBuilder.append(StringUtils.join(showNameList.subList(0, 2), "、"));
                        fmStrArgBuilder.append(String.format(ChatController.mContext.getString(R.string.ban_group_member_more_account_suffix), new Object[]{"" + showNameList.size()}));
                    }
                    // The tips text is built from the operator name, the joined name string and
                    // the "ban" message template.
                    tipsMessage = ChatHelper.create2ParmsTips(this.account, this.groupId, showName, fmStrArgBuilder.toString(), ChatController.mContext.getString(R.string.ban_group_member_message));
                    this.chatController.sendTipsMessage(this.account, this.groupId, tipsMessage);
                }
                // Mirrors the ban block for unbanList, differing only in the message template;
                // both tips can be sent from one response.
                if (this.unbanList.length > 0) {
                    showNameList = new ArrayList();
                    for (int i = 0; i < this.unbanList.length; i++) {
                        showNameList.add(ChatHelper.getUserNickName(this.unbanList[i], BaseContactManager.getInstance().getContact(this.unbanList[i], this.account.getEmail())));
                    }
                    showName = ChatHelper.getUserNickName(this.account.getEmail(), BaseContactManager.getInstance().getContact(this.account.getEmail(), this.account.getEmail()));
                    fmStrArgBuilder = new StringBuilder();
                    if (showNameList.size() <= 2) {
                        fmStrArgBuilder.append(StringUtils.join(showNameList, "、"));
                    } else {
                        fmStrArgBuilder.append(StringUtils.join(showNameList.subList(0, 2), "、"));
                        fmStrArgBuilder.append(String.format(ChatController.mContext.getString(R.string.ban_group_member_more_account_suffix), new Object[]{"" + showNameList.size()}));
                    }
                    tipsMessage = ChatHelper.create2ParmsTips(this.account, this.groupId, showName, fmStrArgBuilder.toString(), ChatController.mContext.getString(R.string.unban_group_member_message));
                    this.chatController.sendTipsMessage(this.account, this.groupId, tipsMessage);
                }
                // Success listeners are notified only after every local send has been issued; any
                // exception before this point falls through to the catch and reports failure
                // instead.
                for (ChatControllerCallBack back : this.chatController.getCallbacks()) {
                    back.banGroupMemberSuccess(this.account, this.groupId, this.banList, this.unbanList);
                }
                return;
            }
            for (ChatControllerCallBack back : this.chatController.getCallbacks(null)) {
                back.banGroupMemberFail(this.account, this.groupId, this.banList, this.unbanList);
            }
        } catch (Exception e) {
            for (ChatControllerCallBack back : this.chatController.getCallbacks(null)) {
                back.banGroupMemberFail(this.account, this.groupId, this.banList, this.unbanList);
            }
        }
    }
}
