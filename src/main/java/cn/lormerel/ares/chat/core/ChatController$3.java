/*
 * Handles the server's reply to creating a group chat. On a JSON "result" of 1 the group is parsed
 * from the reply, its topic subscribed, and the group saved. A join-invite command then goes to
 * its members, and a group tips message and conversation are created. A second tips message naming
 * the added members is sent and set as the conversation's last message before
 * createChattingSuccess receives that conversation. Every failure path calls createChattingFailed
 * once when a callback was given: transport error, other result, JSONException or
 * LormeRelException.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.callback.CreateChattingCallback;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.http.parser.GroupJsonParser;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.model.Group;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.GroupCmdEnum;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.log.MLog;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

class ChatController$3 extends StringCallback {
    final ChatController chatController;
    final ChatAccount account;
    final ChatLocalStore chatLocalStore;
    final CreateChattingCallback createChattingCallback;
    /**
     * membersBeanList: member list passed in by the caller, used here only to build the
     * added-names text through ChatHelper.getGroupMemberName.
     */
    final List membersBeanList;

    ChatController$3(ChatController chatController, CreateChattingCallback createChattingCallback, ChatAccount chatAccount, ChatLocalStore chatLocalStore, List membersBeanList) {
        this.chatController = chatController;
        this.createChattingCallback = createChattingCallback;
        this.account = chatAccount;
        this.chatLocalStore = chatLocalStore;
        this.membersBeanList = membersBeanList;
    }

    public void onError(Call call, Exception e, int i) {
        MLog.i("LogCollector", ">>>GROUP# create group chat error <<<" + e.toString());
        if (this.createChattingCallback != null) {
            this.createChattingCallback.createChattingFailed();
        }
    }

    public void onResponse(String response, int i) {
        try {
            JSONObject object = new JSONObject(response);
            if (object.optInt("result") == 1) {
                MLog.i("LogCollector", ">>>GROUP# create group chat success <<<");
                // The reply object and the current account's email go to the parser; the resulting
                // group supplies the gid, name and members for every later step.
                Group group = GroupJsonParser.parserGroup(object, this.account.getEmail());
                MLog.i("LogCollector", ">>>GROUP# parse group info <<<" + group.getCreator() + "\n" + group.getGid() + "\n" + group.getName());
                // The steps run in this order: subscribe, save, invite, tips. A LormeRelException
                // from any of them stops the rest and reports failure, and steps already done are
                // not reverted here.
                this.chatController.subscripeGroupTopic(this.chatLocalStore, group.getGid());
                this.chatController.saveGroup(this.account, this.chatLocalStore, group);
                this.chatController.sendGroupCmdMessage(this.account, this.chatLocalStore, group.getGid(), group.getName(), group.getMembers(), GroupCmdEnum.CMD_JOIN_GROUP_INVITE);
                try {
                    // Blocks the thread running this callback for 500 ms between sending the
                    // invite command and creating the group tips; an interrupt is only printed and
                    // the flow continues.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                this.chatController.createGroupTipsMsgAndSaveConversation(this.account, this.chatLocalStore, group);
                String addName = ChatHelper.getGroupMemberName(this.membersBeanList);
                // The tips text combines the account's nickname and the added names through the
                // chat_notify_add_invitation_item string resource from ChatController.mContext.
                ChatMessage tipsMsg = ChatHelper.create2ParmsTips(this.account, group.getGid(), this.account.getNickName(), addName, ChatController.mContext.getString(R.string.chat_notify_add_invitation_item));
                this.chatController.sendTipsMessage(this.account, group.getGid(), tipsMsg);
                // The conversation takes its last message content, type and time from this tips
                // message, so it is the entry saved as latest by updateConversationLastMessage.
                Conversation chatConversation = ChatHelper.createConversation(group.getGid(), ChatTypeEnum.CHAT_GROUP, tipsMsg.getMessageContent(), tipsMsg.getMessageType(), tipsMsg.getTime());
                this.chatController.updateConversationLastMessage(this.account, chatConversation);
                // Both branches return, which keeps the success path away from the failure logging
                // below.
                if (this.createChattingCallback != null) {
                    this.createChattingCallback.createChattingSuccess(chatConversation);
                    return;
                }
                return;
            }
            // Reached only when "result" is not 1, including a missing key that optInt reads as 0.
            MLog.i("LogCollector", ">>>GROUP# create group chat failed <<<" + response);
            if (this.createChattingCallback != null) {
                this.createChattingCallback.createChattingFailed();
            }
        } catch (LormeRelException e) {
            ThrowableExtension.printStackTrace(e);
            if (this.createChattingCallback != null) {
                this.createChattingCallback.createChattingFailed();
            }
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
            if (this.createChattingCallback != null) {
                this.createChattingCallback.createChattingFailed();
            }
        }
    }
}
