/*
 * Handles the reply of a message-history sync for one conversation. It normalizes each returned
 * message, stores those not yet present locally, then reloads a page of local messages and hands
 * it to the single listener. Every message in a reply is stamped with one sync id, either the
 * caller's or a fresh server time. The store is then updated so that local messages in the reply's
 * time span share that id. Quoted messages missing locally are fetched through
 * getChatMessageByMid. Newly stored recall and jitter messages get display text built from string
 * resources and contact names. Any failure except a transport error calls
 * loadChatMessageListFailed when a listener exists.
 */
package cn.lormerel.ares.chat.core;

import android.text.TextUtils;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.api.IMJsonParser;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.chatenum.ChatDirectEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.contact.BaseContact;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.log.MLog;
import cn.lormerel.ares.framework.util.StringUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.tencent.mars.xlog.Log;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ChatController$7 extends StringCallback {
    
    /**
     * Sync id given by the caller; 0 means none and forces a fresh one.
     */
    final long syncId;
    
    /**
     * When true, a fresh server-time sync id replaces syncId even when syncId is non-zero.
     */
    final boolean isNewAsyncID;
    
    final ChatAccount account;
    
    final ChatLocalStore chatLocalStore;
    
    final String peerId;
    
    final int chatType;
    
    final ChatControllerCallBack listener;
    
    /**
     * count and maxTime are passed to listLocalChatMessage to select the page handed to the
     * listener after the sync.
     */
    final int count;
    
    final long maxTime;
    
    /**
     * Forwarded unchanged to loadChatMessageListSuccess.
     */
    final boolean isMustCleanData;
    
    final ChatController chatController;
    
    ChatController$7(ChatController chatController, long syncId, boolean isNewAsyncID, ChatAccount chatAccount, ChatLocalStore chatLocalStore, String peerId, int chatType, ChatControllerCallBack chatControllerCallBack, int count, long maxTime, boolean isMustCleanData) {
        this.chatController = chatController;
        this.syncId = syncId;
        this.isNewAsyncID = isNewAsyncID;
        this.account = chatAccount;
        this.chatLocalStore = chatLocalStore;
        this.peerId = peerId;
        this.chatType = chatType;
        this.listener = chatControllerCallBack;
        this.count = count;
        this.maxTime = maxTime;
        this.isMustCleanData = isMustCleanData;
    }
    
    @Override
    public void onError(Call call, Exception e, int id) {
        Log.v("ChatController", ">>>CHAT_CONTROLLER# syncChatMessage failed.>>>" + e);
        MLog.i("LogCollector", ">>>syncChatMessage# sync chat message list error <<<" + e.toString());
    }
    
    @Override
    public void onResponse(String response, int id) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            MLog.i("LogCollector", ">>>syncChatMessage# onResponse success <<<");
            int result = jsonObject.optInt("result");
            // Only result 1 counts as success, and a missing result reads as 0.
            if (result == 1) {
                Log.v("ChatController", ">>>CHAT_CONTROLLER# syncChatMessage success.>>>");
                MLog.i("LogCollector", ">>>syncChatMessage# sync chat message list success <<<");
                JSONArray dataJsonArray = jsonObject.optJSONArray("data");
                // An empty or absent data array skips all store writes, but the local page is
                // still reloaded and reported below.
                if (dataJsonArray != null && dataJsonArray.length() > 0) {
                    long newSyncId = this.syncId;
                    // For example, syncId 0, or any syncId with isNewAsyncID true, gives
                    // ChatHelper.getRealServerTime(), while syncId 42 with the flag false keeps
                    // 42.
                    if (newSyncId == 0L || this.isNewAsyncID) {
                        newSyncId = ChatHelper.getRealServerTime();
                    }
                    List<ChatMessage> chatMessageList = new ArrayList<>();
                    HashSet<ChatMessage> remoteChatMessageListIfLocalNoExist = new HashSet<>();
                    for (int i = 0; i < dataJsonArray.length(); i++) {
                        ChatMessage chatMessage = IMJsonParser.parseMessage(dataJsonArray.getJSONObject(i));
                        if (chatMessage == null) {
                            continue;
                        }
                        // Synced history is marked read, and every message of this batch shares
                        // newSyncId.
                        chatMessage.setRead(true);
                        chatMessage.setSyncId(newSyncId);
                        String senderEmail = chatMessage.getSender();
                        String receiverEmail = chatMessage.getReceiver();
                        // A group message belongs to the conversation named by its receiver. Its
                        // direction fields change only when this account sent it.
                        if (chatMessage.getChatType() == ChatTypeEnum.CHAT_GROUP) {
                            chatMessage.setConversationId(chatMessage.getReceiver());
                            if (this.account.getEmail().equalsIgnoreCase(chatMessage.getSender())) {
                                chatMessage.setDelivered(false);
                                chatMessage.setDirect(ChatDirectEnum.SEND);
                                chatMessage.setFromSameAccount(true);
                            }
                        } else if (this.account.getEmail().equalsIgnoreCase(chatMessage.getSender())) {
                            chatMessage.setConversationId(receiverEmail);
                            chatMessage.setDelivered(false);
                            chatMessage.setDirect(ChatDirectEnum.SEND);
                            chatMessage.setFromSameAccount(true);
                        } else {
                            chatMessage.setConversationId(senderEmail);
                            chatMessage.setDelivered(false);
                            chatMessage.setDirect(ChatDirectEnum.RECEIVE);
                            chatMessage.setFromSameAccount(false);
                        }
                        // Only messages whose id is absent locally and that are not HELLO are
                        // queued for storage.
                        if (!this.chatLocalStore.isChatMessageExists(chatMessage.getMsgId())
                                && chatMessage.getMessageType() != ChatMessageTypeEnum.HELLO) {
                            remoteChatMessageListIfLocalNoExist.add(chatMessage);
                        }
                        // A quoted message that is missing locally is fetched on its own
                        if (!TextUtils.isEmpty(chatMessage.getQuote())
                                && this.chatLocalStore.getChatMessageByMsgId(chatMessage.getQuote()) == null) {
                            this.chatController.getChatMessageByMid(this.account, this.peerId, this.chatType, chatMessage.getQuote(),
                                    this.chatLocalStore, this.listener);
                        }
                        // Every parsed message is kept in reply order for the time-span update,
                        // including ones already stored and HELLO messages.
                        chatMessageList.add(chatMessage);
                    }
                    if (chatMessageList.size() > 0) {
                        // The first entry's time becomes the lower bound and the last entry's the
                        // upper bound of the span.
                        ChatMessage serverFirstChatMessage = chatMessageList.get(0);
                        ChatMessage localChatMessage = this.chatLocalStore.getChatMessageByMsgId(serverFirstChatMessage.getMsgId());
                        // If the first message is already stored with a positive sync id, every
                        // message of its conversation under that id is moved to newSyncId.
                        if (localChatMessage != null && localChatMessage.getSyncId() > 0L) {
                            this.chatLocalStore.updataAllChatMessageSyncIdByConversationId(localChatMessage.getConversationId(),
                                    localChatMessage.getSyncId(), newSyncId);
                        }
                        ChatMessage serverLastChatMessage = chatMessageList.get(chatMessageList.size() - 1);
                        long minTime = serverFirstChatMessage.getTime();
                        long serverMaxTime = serverLastChatMessage.getTime();
                        // Then local messages of that conversation timed between minTime and
                        // serverMaxTime get newSyncId; for example, a reply spanning 1000 to 5000
                        // restamps local messages in that range.
                        this.chatLocalStore.updataAllChatMessageByConversationIdWithDuringTime(serverFirstChatMessage.getConversationId(),
                                newSyncId, minTime, serverMaxTime);
                    }
                    if (remoteChatMessageListIfLocalNoExist.size() > 0) {
                        // New messages are saved as one batch before attachments and recall
                        // targets are processed, so the lookups below can find messages from this
                        // batch.
                        this.chatLocalStore.saveChatMessageList(remoteChatMessageListIfLocalNoExist);
                        for (ChatMessage msg : remoteChatMessageListIfLocalNoExist) {
                            this.chatController.parseChatAttachment(this.account, this.chatLocalStore, msg, false);
                            // A recall message replaces the content of the message it recalls
                            if (ChatMessageTypeEnum.REPEAL == msg.getMessageType()) {
                                ChatMessage recallMessage = this.chatLocalStore.getChatMessageByMsgId(msg.getRepealId());
                                // Skipped when the target is missing or already recalled, so a
                                // second recall never overwrites repealContent.
                                if (recallMessage != null && !recallMessage.getRecall()) {
                                    // The target keeps the recall message's content as
                                    // repealContent, then its visible text becomes the repeal_msg
                                    // string naming who recalled it.
                                    recallMessage.setRepealContent(msg.getMessageContent());
                                    if (msg.getFromSameAccount()) {
                                        recallMessage.setMessageContent(ChatController.mContext.getString(R.string.repeal_msg,
                                                ChatController.mContext.getString(R.string.you)));
                                    } else {
                                        // For other senders the name is the message's nickname
                                        // when present, otherwise one derived from the sender
                                        // address and contact record.
                                        BaseContact chatContact = BaseContactManager.getInstance()
                                                .getContact(msg.getSender(), this.account.getEmail());
                                        recallMessage.setMessageContent(ChatController.mContext.getString(R.string.repeal_msg,
                                                StringUtils.isEmpty(msg.getNickName())
                                                ? ChatHelper.getUserNickName(msg.getSender(), chatContact)
                                                : msg.getNickName()));
                                    }
                                    // The target also takes the REPEAL type and the recall flag,
                                    // and updateChatMessageWithRecall writes these changes.
                                    recallMessage.setMessageType(msg.getMessageType());
                                    recallMessage.setRecall(true);
                                    this.chatLocalStore.updateChatMessageWithRecall(recallMessage);
                                }
                            }
                            // Jitter messages get the jitter_msg text. Only the content column is
                            // updated, since the row was saved just above.
                            if (ChatMessageTypeEnum.JITTER == msg.getMessageType()) {
                                if (msg.getFromSameAccount()) {
                                    msg.setMessageContent(ChatController.mContext.getString(R.string.jitter_msg,
                                            ChatController.mContext.getString(R.string.me)));
                                } else {
                                    BaseContact chatContact = BaseContactManager.getInstance()
                                            .getContact(msg.getSender(), this.account.getEmail());
                                    msg.setMessageContent(ChatController.mContext.getString(R.string.jitter_msg,
                                            StringUtils.isEmpty(msg.getNickName())
                                            ? ChatHelper.getUserNickName(msg.getSender(), chatContact)
                                            : msg.getNickName()));
                                }
                                this.chatLocalStore.updateChatMessageContent(msg.getMsgId(), msg.getMessageContent());
                            }
                        }
                    }
                }
                // On success, with or without new data, the page returned comes from the local
                // store and not from the reply.
                List<ChatMessage> list = this.chatLocalStore.listLocalChatMessage(this.peerId, this.count, this.maxTime);
                if (list != null && list.size() > 0) {
                    // Names and avatars are attached only to a non-empty page; a null or empty
                    // page goes to the listener as is.
                    list = ChatHelper.getChatMessageWithContactAvatarAndName(list, this.account.getEmail());
                }
                // listener may be null, and then results are dropped.
                if (this.listener != null) {
                    this.listener.loadChatMessageListSuccess(list, this.isMustCleanData, true);
                }
            } else {
                // A result other than 1 reports failure without writing anything.
                Log.v("ChatController", ">>>CHAT_CONTROLLER# syncChatMessage failed <<<" + response);
                MLog.i("LogCollector", ">>>syncChatMessage# sync chat message list failed <<<" + response);
                if (this.listener != null) {
                    this.listener.loadChatMessageListFailed();
                }
            }
        } catch (JSONException e) {
            // A JSONException inside the message loop comes before the batch save, so no message
            // of the reply is stored, though quote fetches for earlier messages have already been
            // started.
            ThrowableExtension.printStackTrace(e);
            Log.e("ChatController", ">>>CHAT_CONTROLLER# syncChatMessage failed <<<");
            if (this.listener != null) {
                this.listener.loadChatMessageListFailed();
            }
        } catch (LormeRelException e) {
            ThrowableExtension.printStackTrace(e);
            Log.e("ChatController", ">>>CHAT_CONTROLLER# syncChatMessage failed <<<");
            if (this.listener != null) {
                this.listener.loadChatMessageListFailed();
            }
        }
    }
}
