/*
 * Shows chat messages that match a search keyword in a ListView, with each row giving the sender
 * name, the time and the content, and the first match colored. setSearchMessages swaps the list
 * and the keyword together and refreshes. getView reuses rows through a ViewHolder tag and
 * bindView fills them. Only text rows have a layout, and every position reports the text type.
 * Names come from the contact manager, looked up by sender and account email. Times show hour and
 * minute for today and a month-day date for earlier days.
 */
package cn.lormerel.ares.chat.ui.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.util.TimeUtils;
import cn.lormerel.ares.framework.contact.BaseContact;
import cn.lormerel.ares.framework.contact.BaseContactManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChattingMessageSearchAdapter extends BaseAdapter {
    private static final int TYPE_TEXT = 0;
    private static final int TYPE_COUNT = 1;


    private List<ChatMessage> mMessages;
    private ChatAccount mChatAccount;
    private LayoutInflater mInflater;
    private Context mContext;
    private String mKeyWord = "";

    /**
     * Shared between getView and its helpers: getView points it at the current row's holder before
     * initItemView and bindView read it, so those helpers are only correct when called from
     * getView.
     */
    private ViewHolder holder = null;

    public ChattingMessageSearchAdapter(ChatAccount chatAccount, Context context) {
        mContext = context;
        mChatAccount = chatAccount;
        mMessages = new ArrayList<>();
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The type is found first because initItemView needs it to choose the layout.
        int type = getItemViewType(position);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = initItemView(type);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        bindView(position, type);
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        int type = TYPE_TEXT;
        // The size check skips the lookup on an empty list. A message type other than TEXT also
        // leaves type at TYPE_TEXT.
        if (mMessages.size() > 0) {
            ChatMessageTypeEnum messageType = mMessages.get(position).getMessageType();
            switch (messageType) {
                case TEXT:
                    type = TYPE_TEXT;
                    break;
            }
        }
        return type;
    }

    private View initItemView(int type) {
        View convertView = null;
        switch (type) {
            case TYPE_TEXT:
                convertView = mInflater.inflate(R.layout.item_chat_search_txt_msg, null);
                holder.nameTv = (TextView) convertView.findViewById(R.id.tv_name);
                holder.timeTv = (TextView) convertView.findViewById(R.id.tv_time);
                holder.contentTv = (TextView) convertView.findViewById(R.id.tv_chat_search_txt_msg);
                break;
        }
        return convertView;
    }

    private void bindView(int position, int type) {
        ChatMessage message = mMessages.get(position);
        // The contact is looked up on every bind, and the display name comes from ChatHelper using
        // the sender and that contact.
        BaseContact chatContact = BaseContactManager.getInstance().getContact(message.getSender(), mChatAccount.getEmail());
        holder.nameTv.setText(ChatHelper.getUserNickName(message.getSender(), chatContact));
        holder.timeTv.setText(getDateTime(message.getTime()));
        switch (type) {
            case TYPE_TEXT:
                holder.contentTv.setText(highLightKeyWord(message.getMessageContent()));
                break;
        }
    }


    /**
     * The list reference is kept as given. Both fields are set before notifyDataSetChanged so the
     * redrawn rows use the new highlight.
     */
    public void setSearchMessages(List<ChatMessage> messages, String keyWord) {
        mKeyWord = keyWord;
        mMessages = messages;
        notifyDataSetChanged();
    }

    class ViewHolder {
        TextView nameTv;
        TextView timeTv;
        TextView contentTv;
    }

    //根据时间戳转化为时间
    private String getDateTime(long time) {
        Date date = new Date(time);
        String timeTxt;
        long dayStartTime = TimeUtils.getTimesmorning();
        // Example: a message from 09:30 today is later than today's start from getTimesmorning, so
        // it uses DateFormatHM, while one from yesterday uses DataFormatENMMDD. A time exactly
        // equal to the start also takes the second branch.
        if (time > dayStartTime) {//当天
            timeTxt = TimeUtils.DateFormatHM.format(date);
        } else {
            timeTxt = TimeUtils.DataFormatENMMDD.format(date);
        }
        return timeTxt;
    }

    private SpannableString highLightKeyWord(String content) {
        SpannableString span = new SpannableString(content);
        // Only the first occurrence is colored, and the match is case-sensitive. Example: content
        // "hello world" with keyword "wor" gives start 6 and a colored span from 6 to 9.
        int start = content.indexOf(mKeyWord);
        if (start != -1) {
            span.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.holo_blue_bright)), start, start + mKeyWord.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return span;
    }
}
