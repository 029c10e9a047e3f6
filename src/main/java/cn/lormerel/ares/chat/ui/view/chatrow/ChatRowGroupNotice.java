/*
 * Shows a group notice as a single text view filled from the message content. Tapping it does
 * nothing, and an update notifies the whole adapter.
 */
package cn.lormerel.ares.chat.ui.view.chatrow;

import android.content.Context;
import android.widget.TextView;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.ui.adapter.ChattingViewAdapter;

public class ChatRowGroupNotice extends BaseChatRow {

    private TextView mTextViewGroupNotice;

    public ChatRowGroupNotice(Context context, int flag, ChatAccount account, ChatMessage msg,  int position, ChattingViewAdapter adapter) {
        super(context, flag, account, msg, position, adapter);
    }

    @Override
    protected void onInflatView(int flag) {
        inflater.inflate(R.layout.item_chat_row_group_notice_message, this);
    }

    @Override
    protected void onFindViewById() {
        mTextViewGroupNotice = (TextView) findViewById(R.id.textView_group_notice);
    }

    @Override
    protected void onUpdateView() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onBindView() {
        String content = message.getMessageContent();
        // Null content leaves the text view as the layout or an earlier bind left it.
        if(content != null){
            mTextViewGroupNotice.setText(content);
        }
    }

    @Override
    protected void onBubbleClick() {

    }

}
