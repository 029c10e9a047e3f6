/*
 * A received-direction text row that adds nothing to ChatRowText, so layout, binding and state
 * handling all come from the parent through the viewType passed in.
 */
package cn.lormerel.ares.chat.ui.view.chatrow;

import android.content.Context;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.ui.adapter.ChattingViewAdapter;

public class ChatRowTextReceive extends ChatRowText{

    public ChatRowTextReceive(Context context, int viewType, ChatAccount account, ChatMessage message, int position, ChattingViewAdapter adapter) {
        super(context, viewType, account, message, position, adapter);
    }

}
