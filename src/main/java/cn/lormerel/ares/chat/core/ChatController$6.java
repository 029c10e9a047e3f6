/*
 * Handles the HTTP reply of a group-list sync for one account by reconciling the server's groups
 * with the groups read earlier from the local store and with the local conversations, then
 * chaining into asyncConversationList. Local groups are split by state into deleted and live id
 * sets. Each remote group is then either applied as a deletion or checked against those sets to
 * decide whether it is saved, renamed or resubscribed with its delete state cleared. Failures
 * report to every callback registered on chatController, using the group-only method when
 * isJsutGetGroupList is set, except onError, which always uses listLocalConversationFailed.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.api.HttpJsonParser;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.model.Group;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.log.MLog;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.tencent.mars.xlog.Log;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

class ChatController$6 extends StringCallback {
    
    /**
     * Picks which failure callback fires, and is passed on to asyncConversationList after a
     * successful sync.
     */
    final boolean isJsutGetGroupList;
    
    final ChatController chatController;
    
    final ChatAccount account;
    
    /**
     * Groups read from the local store before the request. It may be null or empty, and then every
     * live remote group falls into the new-group batch below.
     */
    final List localGroupList;
    
    final ChatLocalStore chatLocalStore;
    
    ChatController$6(ChatController chatController, ChatAccount chatAccount, List localGroupList, ChatLocalStore chatLocalStore, boolean isJsutGetGroupList) {
        this.chatController = chatController;
        this.account = chatAccount;
        this.localGroupList = localGroupList;
        this.chatLocalStore = chatLocalStore;
        this.isJsutGetGroupList = isJsutGetGroupList;
    }
    
    @Override
    public void onError(Call call, Exception e, int id) {
        MLog.e("LogCollector", ">>>asyncGroupList# sync group list error <<<" + e);
        Log.v("ChatController", ">>>CHAT_CONTROLLER# asyncGroupList failed.>>>" + e);
        for (ChatControllerCallBack l : this.chatController.getCallbacks()) {
            l.listLocalConversationFailed(this.account, null);
        }
    }
    
    @Override
    public void onResponse(String response, int id) {
        try {
            MLog.i("LogCollector", ">>>asyncGroupList# sync group list success <<<");
            JSONObject jsonObject = new JSONObject(response);
            // The server timestamp is stored before result is checked, so it is written for any
            // parsed reply; optLong yields 0 when "ts" is absent.
            long asyncGroupTime = jsonObject.optLong("ts");
            this.account.setAsyncGroupLastTime(asyncGroupTime);
            int result = jsonObject.optInt("result");
            // Only result 1 is handled as success; optInt returns 0 for a missing field, which
            // takes the error path.
            if (result == 1) {
                List<Group> remoteGroupListTemp = new ArrayList();
                List remotePeerIdListTemp = new ArrayList();
                List<Group> localGroupDeletedListTemp = new ArrayList();
                HashSet remoteGroupIds = new HashSet();
                HashSet localUids = new HashSet();
                HashSet localDeleteUids = new HashSet();
                HashSet localConversationUids = new HashSet();
                // State 1 is treated as deleted, matching updateGroupDeleteStateById(..., 1)
                // below; those ids go into localDeleteUids and all other states into localUids.
                if (this.localGroupList != null && this.localGroupList.size() > 0) {
                    for (Group localGroup : (List<Group>) this.localGroupList) {
                        if (localGroup.getState() == 1) {
                            localDeleteUids.add(localGroup.getGid());
                        } else {
                            localUids.add(localGroup.getGid());
                        }
                    }
                }
                // Collects the peer id of every local conversation so each remote group id can be
                // tested for an existing conversation.
                List<Conversation> localConversationList = this.chatLocalStore.getAllLocalConversation();
                if (localConversationList != null && localConversationList.size() > 0) {
                    for (Conversation localConversation : localConversationList) {
                        localConversationUids.add(localConversation.getPeerId());
                    }
                }
                List<Group> remoteGroupList = HttpJsonParser.parseRemoteGroupList(jsonObject, this.account.getEmail());
                for (Group remoteGroupBean : remoteGroupList) {
                    // A remote deletion drops member relations and marks the local row deleted
                    // only if the group exists locally, but setConversationCanRead runs in either
                    // case.
                    if (remoteGroupBean.getState() == 1) {
                        String groupUid = remoteGroupBean.getGid();
                        if (this.chatLocalStore.getChatGroupByGroupUid(groupUid) != null) {
                            this.chatLocalStore.deleteGroupMemberRelationByGroupId(groupUid);
                            this.chatLocalStore.updateGroupDeleteStateById(groupUid, 1);
                        }
                        this.chatController.setConversationCanRead(this.chatLocalStore, groupUid, null, true);
                    } else {
                        if (!localConversationUids.contains(remoteGroupBean.getGid())) {
                            remotePeerIdListTemp.add(remoteGroupBean.getGid());
                        }
                        // A live remote group with no live local row is queued to be subscribed
                        // and saved; a locally deleted group is not in localUids, so it is queued
                        // here as well.
                        if (!localUids.contains(remoteGroupBean.getGid())) {
                            remoteGroupListTemp.add(remoteGroupBean);
                        }
                        // A rename flag of 1 writes the remote group's fields over the local row.
                        if (remoteGroupBean.getRename() == 1) {
                            this.chatLocalStore.updateGroupByGid(remoteGroupBean);
                        }
                        // Any live remote group marked deleted locally is queued. For example,
                        // with local live {A}, local deleted {B} and remote live {A, B, C}, this
                        // list holds B while the new-group list holds B and C.
                        if (localDeleteUids.contains(remoteGroupBean.getGid())) {
                            localGroupDeletedListTemp.add(remoteGroupBean);
                        }
                        remoteGroupIds.add(remoteGroupBean.getGid());
                    }
                }
                // The whole new batch is subscribed first and then saved in one call.
                if (remoteGroupListTemp.size() > 0) {
                    this.chatController.subscribeGroupTopicList(this.account, remoteGroupListTemp);
                    this.chatLocalStore.saveGroupList(remoteGroupListTemp);
                }
                // Each queued group is resubscribed, and both its conversation and its group row
                // get delete state 0.
                if (localGroupDeletedListTemp.size() > 0) {
                    this.chatController.subscribeGroupTopicList(this.account, localGroupDeletedListTemp);
                    for (Group group : localGroupDeletedListTemp) {
                        this.chatController.updateConversationDeleteState(this.account, group.getGid(), 0);
                        this.chatLocalStore.updateGroupDeleteStateById(group.getGid(), 0);
                    }
                }
                Log.v("ChatController", ">>>CHAT_CONTROLLER# asyncGroupList success.>>>");
                // Success does not notify listeners here; it continues into the conversation sync
                // with the same flag.
                this.chatController.asyncConversationList(this.account, this.isJsutGetGroupList);
                return;
            }
            MLog.e("LogCollector", ">>>asyncGroupList# sync group list error <<<" + response.toString());
            String errStr = jsonObject.optString("error");
            // Server-side failure: the "error" text reaches listeners only on the conversation
            // path, and the group-only path passes null.
            if (this.isJsutGetGroupList) {
                for (ChatControllerCallBack listener : this.chatController.getCallbacks()) {
                    listener.listLocalGroupConversationListFailed(this.account, null);
                }
                return;
            }
            Log.v("ChatController", ">>>CHAT_CONTROLLER# asyncGroupList failed.>>>" + response.toString());
            for (ChatControllerCallBack listener : this.chatController.getCallbacks()) {
                listener.listLocalConversationFailed(this.account, errStr);
            }
        } catch (JSONException e) {
            // Malformed JSON and LormeRelException are reported the same way as a server failure,
            // but always with a null error text.
            ThrowableExtension.printStackTrace(e);
            if (this.isJsutGetGroupList) {
                for (ChatControllerCallBack listener : this.chatController.getCallbacks()) {
                    listener.listLocalGroupConversationListFailed(this.account, null);
                }
                return;
            }
            Log.v("ChatController", ">>>CHAT_CONTROLLER# asyncGroupList failed.>>>" + e);
            for (ChatControllerCallBack listener : this.chatController.getCallbacks()) {
                listener.listLocalConversationFailed(this.account, null);
            }
        } catch (LormeRelException e) {
            ThrowableExtension.printStackTrace(e);
            if (this.isJsutGetGroupList) {
                for (ChatControllerCallBack listener : this.chatController.getCallbacks()) {
                    listener.listLocalGroupConversationListFailed(this.account, null);
                }
                return;
            }
            Log.v("ChatController", ">>>CHAT_CONTROLLER# asyncGroupList failed.>>>" + e);
            for (ChatControllerCallBack listener : this.chatController.getCallbacks()) {
                listener.listLocalConversationFailed(this.account, null);
            }
        }
    }
}
