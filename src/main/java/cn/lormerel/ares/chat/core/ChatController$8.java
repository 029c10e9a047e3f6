/*
 * Handles the reply to a single-message lookup by id. A parsed message is saved or updated
 * locally, its attachment is processed, and the listener is told to refresh. Errors are only
 * logged or printed and never reach the listener.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.api.IMJsonParser;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.framework.log.MLog;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.tencent.mars.xlog.Log;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONObject;

class ChatController$8 extends StringCallback {
    
    final ChatLocalStore chatLocalStore;
    
    final ChatAccount account;
    
    final ChatControllerCallBack listener;
    
    final ChatController chatController;
    
    ChatController$8(ChatController chatController, ChatLocalStore chatLocalStore, ChatAccount chatAccount, ChatControllerCallBack chatControllerCallBack) {
        this.chatController = chatController;
        this.chatLocalStore = chatLocalStore;
        this.account = chatAccount;
        this.listener = chatControllerCallBack;
    }
    
    @Override
    public void onError(Call call, Exception e, int id) {
        // Only logged; no store change and no listener call.
        Log.v("ChatController", ">>>CHAT_CONTROLLER# getChatMessageByMid failed.>>>" + e);
    }
    
    @Override
    public void onResponse(String response, int id) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            MLog.i("LogCollector", ">>>getChatMessageByMid# onResponse success <<<");
            // Only result 1 is processed; any other result does nothing, not even a refresh.
            if (jsonObject.optInt("result") == 1) {
                Log.v("ChatController", ">>>CHAT_CONTROLLER# syncChatMessage success.>>>");
                MLog.i("LogCollector", ">>>syncChatMessage# sync chat message list success <<<");
                JSONObject msgJson = jsonObject.optJSONObject("data");
                ChatMessage chatMessage = IMJsonParser.parseMessage(msgJson);
                // The refresh below runs even when parsing yields null, provided result was 1.
                if (chatMessage != null) {
                    this.chatLocalStore.saveOrUpdateChatMessage(chatMessage);
                    // Attachment parsing follows the save, with the same false flag the history
                    // sync passes.
                    this.chatController.parseChatAttachment(this.account, this.chatLocalStore, chatMessage, false);
                }
                this.listener.onNotifyAdapter();
            }
        } catch (Exception ex) {
            // Any exception from parsing, storing or the listener lands here and is only printed.
            ThrowableExtension.printStackTrace(ex);
        }
    }
}
