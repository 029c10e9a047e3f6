/*
 * Received-image row with no behaviour of its own; everything, including the layout choice by view
 * type, comes from ChatRowImage.
 */
package cn.lormerel.ares.chat.ui.view.chatrow;

import android.content.Context;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.ui.adapter.ChattingViewAdapter;

public class ChatRowImageReceive extends ChatRowImage {

    public ChatRowImageReceive(Context context, int mViewType, ChatAccount mAccount, ChatMessage message, int position, ChattingViewAdapter adapter) {
        super(context, mViewType, mAccount, message, position, adapter);
    }

}
