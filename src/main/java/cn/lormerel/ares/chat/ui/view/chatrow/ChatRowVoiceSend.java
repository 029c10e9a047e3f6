/*
 * A sent-direction voice row that adds nothing to ChatRowVoice, so all of its behaviour is
 * inherited and selected by the viewType passed through.
 */
package cn.lormerel.ares.chat.ui.view.chatrow;

import android.content.Context;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.ui.adapter.ChattingViewAdapter;

public class ChatRowVoiceSend extends ChatRowVoice {
    public ChatRowVoiceSend(Context context, int viewType, ChatAccount account, ChatMessage message, int position, ChattingViewAdapter adapter) {
        super(context, viewType, account, message, position, adapter);
    }

}
