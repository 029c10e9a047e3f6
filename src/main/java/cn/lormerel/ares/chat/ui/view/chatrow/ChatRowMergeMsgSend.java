/*
 * Displays a sent merged chat-history message as a card showing a title and the message's stored
 * brief. Tapping the card opens MergeMsgPreviewActivity for that message. It matches the receive
 * row except for the layout.
 */
package cn.lormerel.ares.chat.ui.view.chatrow;

import android.content.Context;
import android.widget.TextView;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.ui.activity.MergeMsgPreviewActivity;
import cn.lormerel.ares.chat.ui.adapter.ChattingViewAdapter;

public class ChatRowMergeMsgSend extends BaseChatRow {

    private TextView mMergeTitleTv;
    private TextView mContentTv;

    public ChatRowMergeMsgSend(Context context, int mViewType, ChatAccount mAccount, ChatMessage message, int position, ChattingViewAdapter adapter) {
        super(context, mViewType, mAccount, message, position, adapter);
    }

    @Override
    protected void onInflatView(int mViewType) {
        inflater.inflate(R.layout.item_chat_row_merge_msg_send, this);
    }

    @Override
    protected void onFindViewById() {
        mMergeTitleTv = findViewById(R.id.merge_title_tv);
        mContentTv = findViewById(R.id.merge_content_brief_tv);
    }

    @Override
    protected void onUpdateView() {

        // Any update refreshes the adapter's whole list, not only this row.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onBindView() {
        // A chat key containing "@" gets the private-chat history title and any other key gets the
        // group-chat title; the chat key must not be null here.
        if (message.getChatKey().contains("@")) {
            mMergeTitleTv.setText("私聊的聊天记录");
        } else {
            mMergeTitleTv.setText("群聊的聊天记录");
        }

        String content = message.getMergeBrief();
        // A null brief clears whatever text the recycled view held before.
        if (content != null) {
            mContentTv.setText(content);
        } else {
            mContentTv.setText("");
        }

    }

    @Override
    protected void onBubbleClick() {
        // The row's own context is passed to the preview activity together with the full message.
        MergeMsgPreviewActivity.start(getContext(), message);
    }
}
