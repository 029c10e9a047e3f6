/*
 * Received-file row that only forwards its arguments to ChatRowFile; the flag passed in, not this
 * class, picks the received layout.
 */
package cn.lormerel.ares.chat.ui.view.chatrow;

import android.content.Context;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.ui.adapter.ChattingViewAdapter;

public class ChatRowFileReceive extends ChatRowFile {

    public ChatRowFileReceive(Context context, int flag, ChatAccount account,
                              ChatMessage msg, int position, ChattingViewAdapter adapter) {
        super(context, flag, account, msg, position, adapter);
    }

}
