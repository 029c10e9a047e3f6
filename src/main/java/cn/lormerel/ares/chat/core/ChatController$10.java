/*
 * Handles the server reply to a group-info request for one account and group. On success, the
 * parsed group is written to the local store, its member list is merged with the stored one and
 * pruned, and the result is handed to the controller to load member contacts. Every failure is
 * broadcast as asynloadGroupInfoFail to every listener from getCallbacks(null): an HTTP error, a
 * result other than 1, or a parse error. The success notice goes only to the single callback
 * passed in.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.http.parser.GroupJsonParser;
import cn.lormerel.ares.chat.model.Group;
import cn.lormerel.ares.chat.model.GroupMember;
import cn.lormerel.ares.framework.LormeRelException;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

class ChatController$10 extends StringCallback {
    final ChatController chatController;
    final ChatAccount account;
    final String groupUuid;
    /**
     * May be null. This callback alone receives getGroupNoticeSuccess, whereas failures go to the
     * controller's listener list.
     */
    final ChatControllerCallBack chatControllerCallBack;

    ChatController$10(ChatController chatController, ChatAccount chatAccount, String groupUuid, ChatControllerCallBack chatControllerCallBack) {
        this.chatController = chatController;
        this.account = chatAccount;
        this.groupUuid = groupUuid;
        this.chatControllerCallBack = chatControllerCallBack;
    }

    public void onError(Call call, Exception e, int id) {
        for (ChatControllerCallBack l : this.chatController.getCallbacks(null)) {
            l.asynloadGroupInfoFail(this.account, this.groupUuid);
        }
    }

    public void onResponse(String response, int id) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.optInt("result") == 1) {
                Group remoteGroup = GroupJsonParser.parserGroup(jsonObject, this.account.getEmail());
                ChatLocalStore chatLocalStore = ChatLocalStore.getInstance(this.account, this.chatController.mContext);
                chatLocalStore.updateGroupByGid(remoteGroup);
                if (this.chatControllerCallBack != null) {
                    this.chatControllerCallBack.getGroupNoticeSuccess(this.account, remoteGroup);
                }
                // Members are upserted before the local list is read, so localMembers already
                // holds every remote member plus any extra entries kept from earlier syncs.
                if (remoteGroup.getMembers() != null) {
                    chatLocalStore.saveOrUpdateGroupMembers(this.groupUuid, remoteGroup.getMembers());
                }
                List<GroupMember> localMembers = chatLocalStore.listGroupMembers(this.groupUuid);
                // Pruning runs only when the server sent a member list and the store holds more
                // entries than it. For example, 5 stored against 3 remote puts into removeMembers
                // the stored members not equal to any remote one. Those are dropped from both the
                // list and the database.
                if (!(remoteGroup.getMembers() == null || localMembers.size() <= remoteGroup.getMembers().size())) {
                    List<GroupMember> removeMembers = new ArrayList();
                    removeMembers.addAll(localMembers);
                    removeMembers.removeAll(remoteGroup.getMembers());
                    localMembers.removeAll(removeMembers);
                    chatLocalStore.deleteGroupMemberByGroupId(this.groupUuid, ChatHelper.getGroupMemberUidsArray(removeMembers));
                }
                remoteGroup.setMembers(localMembers);
                this.chatController.loadGroupMemberContacts(this.account, remoteGroup, true);
            } else {
                for (ChatControllerCallBack l : this.chatController.getCallbacks(null)) {
                    l.asynloadGroupInfoFail(this.account, this.groupUuid);
                }
            }
        } catch (LormeRelException | JSONException e) {
            Exception exception = e;
            for (ChatControllerCallBack l : this.chatController.getCallbacks(null)) {
                l.asynloadGroupInfoFail(this.account, this.groupUuid);
            }
            ThrowableExtension.printStackTrace(exception);
        }
    }
}
