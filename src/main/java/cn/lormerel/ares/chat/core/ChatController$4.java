/*
 * Merges the server's conversation list into the local store and then triggers a local listing. On
 * a JSON "result" of 1, remote conversations whose peer id is absent locally and not in DELETE
 * state are saved. Local conversations that the server also lists and that are not in CAN_READ
 * state are overwritten with the remote last-message, delete, unread and sticked fields. The
 * reply's "max_ts" then becomes the account's conversation time when positive, and
 * listLocalConversation or listLocalGroupConversation runs depending on isJsutGetGroupList. A
 * transport error, a non-1 result or an exception makes every listener from getCallbacks() hear
 * listLocalConversationFailed with a null second argument.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.api.HttpJsonParser;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.model.chatenum.ChatSendStatusEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatStateEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.log.MLog;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.tencent.mars.xlog.Log;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

class ChatController$4 extends StringCallback {
    final ChatController chatController;
    final ChatAccount account;
    final ChatLocalStore chatLocalStore;
    /**
     * isJsutGetGroupList: true selects listLocalGroupConversation after the merge, false
     * selects listLocalConversation.
     */
    final boolean isJsutGetGroupList;

    ChatController$4(ChatController chatController, ChatAccount chatAccount, ChatLocalStore chatLocalStore, boolean isJsutGetGroupList) {
        this.chatController = chatController;
        this.account = chatAccount;
        this.chatLocalStore = chatLocalStore;
        this.isJsutGetGroupList = isJsutGetGroupList;
    }

    public void onError(Call call, Exception e, int i) {
        MLog.i("LogCollector", ">>>asyncConversationList# get remote conversation list error <<<" + e.toString());
        for (ChatControllerCallBack callback : this.chatController.getCallbacks()) {
            callback.listLocalConversationFailed(this.account, null);
        }
    }

    public void onResponse(String response, int i) {
        try {
            JSONObject object = new JSONObject(response);
            int result = object.optInt("result");
            // optLong yields 0 when "max_ts" is missing, which the check further down treats as
            // keeping the stored time.
            long maxTime = object.optLong("max_ts");
            if (result == 1) {
                MLog.i("LogCollector", ">>>asyncConversationList# get remote conversation list  success <<<" + maxTime);
                MLog.i("LogCollector", ">>>asyncConversationList# get remote conversation list  success <<<" + response);
                List<Conversation> remoteConversations = HttpJsonParser.parseRemoteConversationList(object, this.account);
                if (remoteConversations != null && remoteConversations.size() >= 0) {
                    // Peer id is the matching key. localPeerIdset decides which remote entries are
                    // new, while remotePeerIdset and remoteConversationMap find the remote
                    // counterpart of each local entry.
                    Set<String> remotePeerIdset = new HashSet<>();
                    Set<String> localPeerIdset = new HashSet<>();
                    Map<String, Conversation> remoteConversationMap = new HashMap<>();
                    // Local rows are read once before any remote row is saved, so conversations
                    // inserted by the loop below are not revisited by the update loop.
                    List<Conversation> localConversations = this.chatLocalStore.getAllLocalConversation();
                    if (localConversations != null && localConversations.size() > 0) {
                        for (Conversation c : localConversations) {
                            localPeerIdset.add(c.getPeerId());
                        }
                    }
                    for (Conversation conversation : remoteConversations) {
                        String sPeerId = conversation.getPeerId();
                        remotePeerIdset.add(sPeerId);
                        // If the remote list repeats a peer id, the map keeps the last entry for
                        // it, and that entry is the one copied onto the local row.
                        remoteConversationMap.put(sPeerId, conversation);
                        // Example: remote peer "a" with no local row and a state other than DELETE
                        // is saved; a remote "a" already stored locally is left to the update
                        // loop; a new remote peer in DELETE state is not stored.
                        if (!localPeerIdset.contains(sPeerId) && conversation.getDeleteState() != ChatStateEnum.DELETE) {
                            this.chatLocalStore.saveOrUpdateChatConversation(conversation);
                            // Contacts are added only for non-group chats, keyed by the peer id
                            // and the store's account email.
                            if (ChatTypeEnum.CHAT_GROUP != conversation.getChatType()) {
                                BaseContactManager.getInstance().addContactIfNotExist(sPeerId, this.chatLocalStore.getChatAccount().getEmail());
                            }
                        }
                    }
                    for (Conversation c : localConversations) {
                        if (remotePeerIdset.size() >= 0 && remotePeerIdset.contains(c.getPeerId())) {
                            String localPeerId = c.getPeerId();
                            // Local rows in CAN_READ state keep their own values; a row in any
                            // other state takes every listed field from the server, including the
                            // server's delete state.
                            if (ChatStateEnum.CAN_READ != c.getDeleteState()) {
                                // The row is fetched again from the store by peer id instead of
                                // using c; its send state is set to SUCCESS whatever it was
                                // locally.
                                Conversation localConversation = this.chatLocalStore.getChatConversationByPeerId(localPeerId);
                                Conversation remoteConversation = remoteConversationMap.get(localPeerId);
                                localConversation.setLastMsgContent(remoteConversation.getLastMsgContent());
                                localConversation.setLastMsgType(remoteConversation.getLastMsgType());
                                localConversation.setLastMsgSendTime(remoteConversation.getLastMsgSendTime());
                                localConversation.setLastMsgSenderName(remoteConversation.getLastMsgSenderName());
                                localConversation.setSendState(ChatSendStatusEnum.SUCCESS);
                                localConversation.setDeleteState(remoteConversation.getDeleteState());
                                localConversation.setUnreadCount(remoteConversation.getUnreadCount());
                                localConversation.setSticked(remoteConversation.getSticked());
                                localConversation.setStickedTime(remoteConversation.getStickedTime());
                                localConversation.setUnReadNoticeCount(remoteConversation.getUnReadNoticeCount());
                                this.chatLocalStore.updateChatConversation(localConversation);
                            }
                        }
                    }
                }
                // Only a positive max_ts moves the account's conversation time; for example a
                // reply with "max_ts": 0 leaves the previous value.
                if (maxTime > 0) {
                    this.account.setConversationLastMagTime(maxTime);
                }
                // The listing runs only after the merge loops finish, so it reads the merged rows.
                if (!this.isJsutGetGroupList) {
                    this.chatController.listLocalConversation(this.account);
                } else {
                    this.chatController.listLocalGroupConversation(this.account);
                }
                Log.v("ChatController", ">>>CHAT_CONTROLLER# asyncConversationList success.>>>");
                return;
            }
            // A non-1 result is logged twice and reported to every listener as a failure.
            Log.v("ChatController", ">>>CHAT_CONTROLLER# asyncConversationList failed.>>>" + response);
            MLog.i("LogCollector", ">>>asyncConversationList# get remote conversation list  failed <<<" + response);
            for (ChatControllerCallBack callback : this.chatController.getCallbacks()) {
                callback.listLocalConversationFailed(this.account, null);
            }
        } catch (JSONException e) {
            // JSON parse errors and LormeRelException from the store or parser end the same way:
            // printed, logged, and reported to every listener as listLocalConversationFailed.
            ThrowableExtension.printStackTrace(e);
            Log.v("ChatController", ">>>CHAT_CONTROLLER# asyncConversationList failed.>>>" + e);
            Iterator it = this.chatController.getCallbacks().iterator();
            while (it.hasNext()) {
                ((ChatControllerCallBack) it.next()).listLocalConversationFailed(this.account, null);
            }
        } catch (LormeRelException e) {
            ThrowableExtension.printStackTrace(e);
            Log.v("ChatController", ">>>CHAT_CONTROLLER# asyncConversationList failed.>>>" + e);
            Iterator it = this.chatController.getCallbacks().iterator();
            while (it.hasNext()) {
                ((ChatControllerCallBack) it.next()).listLocalConversationFailed(this.account, null);
            }
        }
    }
}
