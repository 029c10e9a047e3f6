/*
 * Converts a fetched chat history into ChatMessage objects and delivers them to the single
 * callback captured at construction. Each message is parsed and run through the controller's
 * attachment handling for the default chat account and its local store. Any attachment is then
 * marked as read before the message is added. A transport error or any exception during parsing
 * reports failure, while a reply HttpHelper does not treat as successful reports nothing.
 */
package cn.lormerel.ares.chat.core;

import android.content.Context;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.api.IMJsonParser;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.framework.http.HttpHelper;
import cn.lormerel.ares.framework.log.MLog;

import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

class ChatController$56 extends StringCallback {

    final ChatController chatController;
    final ChatControllerCallBack callBack;
    final Context context;

    ChatController$56(ChatController controller, ChatControllerCallBack chatControllerCallBack, Context context) {
        this.chatController = controller;
        this.callBack = chatControllerCallBack;
        this.context = context;
    }

    public void onError(Call call, Exception e, int id) {
        MLog.e("LogCollector", ">>>finish get chat history error .>>>" + e);
        this.callBack.onGetChatHistoryFail();
    }

    public void onResponse(String response, int id) {
        try {
            JSONObject jsonObj = new JSONObject(response);
            if (HttpHelper.responseSuccess(jsonObj)) {
                JSONArray msgJsonArr = jsonObj.optJSONArray("messages");
                ArrayList<ChatMessage> messageList = new ArrayList<>();
                // The default account is used no matter which account requested the history. The
                // store is obtained with the controller's static context rather than the one
                // passed in.
                ChatAccount mAccount = ChatAccountManager.getInstance(this.context).getDefaultAccount();
                ChatLocalStore chatLocalStore = ChatLocalStore.getInstance(mAccount, ChatController.mContext);
                // A missing or empty messages array still produces a success with an empty list.
                if (msgJsonArr != null && msgJsonArr.length() > 0) {
                    for (int i = 0; i < msgJsonArr.length(); i++) {
                        JSONObject msgJson = msgJsonArr.getJSONObject(i);
                        ChatMessage chatMessage = IMJsonParser.parseMessage(msgJson);
                        if (chatMessage == null) {
                            continue;
                        }
                        this.chatController.parseChatAttachment(mAccount, chatLocalStore, chatMessage, false);
                        if (chatMessage.getAttachment() != null) {
                            // Every attachment from the history is marked as read, whatever state
                            // the server gave it.
                            chatMessage.getAttachment().setMediaReaded(true);
                        }
                        messageList.add(chatMessage);
                    }
                }
                this.callBack.onGetChatHistorySuccess(messageList);
            }
        } catch (Exception e) {
            // An exception on any single message discards the whole list, because the callback
            // then only gets onGetChatHistoryFail.
            e.printStackTrace();
            this.callBack.onGetChatHistoryFail();
        }
    }
}
