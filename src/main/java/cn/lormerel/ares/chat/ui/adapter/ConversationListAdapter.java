/*
 * Fills each conversation row from a Conversation through convert, which the CommonAdapter base
 * calls for each bound row, and forwards avatar taps to an optional ViewOnClick. removeItem drops
 * a row from the base adapter's data list and animates its removal.
 */
package cn.lormerel.ares.chat.ui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.ui.adapter.viewholder.ChatConversationListRecyclerHolder;
import cn.lormerel.ares.framework.view.recycleview.CommonAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 会话列表适配器
 */
public class ConversationListAdapter extends CommonAdapter<ChatConversationListRecyclerHolder, Conversation> {

    protected ViewOnClick mViewOnClick;
    private ChatAccount mAccount;
    private RecyclerView mRecyclerView;

    public ConversationListAdapter(Activity context, ChatAccount account, List<Conversation> datas, RecyclerView recyclerView) {
        super(context, datas, R.layout.item_conversation_list);
        mAccount = account;
        mRecyclerView = recyclerView;
    }

    @Override
    protected ChatConversationListRecyclerHolder onCreateRecycleItemView(LayoutInflater inflater, ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_conversation_list, parent, false);
        return new ChatConversationListRecyclerHolder(mContext, v);
    }

    @Override
    public void convert(final ChatConversationListRecyclerHolder holder, final Conversation conversation) {
        String name = conversation.getUserNickName();
        // Falls back to the peer id when the nick name is null or empty. The avatar below reuses
        // whichever text ends up here.
        holder.mTextViewChatName.setText(name == null || name.isEmpty() ? conversation.getPeerId() : name);
        String draft = conversation.getDraft();
        // A non-empty draft takes the preview place of the last message.
        holder.mTextViewChatPreview.setText(draft != null && !draft.isEmpty() ? draft : conversation.getLastMsgContent());
        long time = conversation.getLastMsgSendTime();
        // A time of zero or below means no message time and shows as empty text. Otherwise, for
        // example, 5 March at 14:07 reads 03-05 14:07.
        holder.mTextViewChatTime.setText(time > 0 ? new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(time)) : "");
        int unread = conversation.getUnreadCount();
        holder.mTextViewUnreadCount.setText(String.valueOf(unread));
        // The count text is set even when it is zero, but the badge is hidden unless the count is
        // above 0.
        holder.mTextViewUnreadCount.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        // Only an explicit false shows the muted icon, and only an explicit true shows the sticky
        // icon; null hides both.
        holder.mImageViewNoNotify.setVisibility(Boolean.FALSE.equals(conversation.getNotificationBarAlert()) ? View.VISIBLE : View.GONE);
        holder.mImageSticky.setVisibility(Boolean.TRUE.equals(conversation.getSticked()) ? View.VISIBLE : View.GONE);
        holder.mAvatarCircleView.setUserAvatarUrl(conversation.getPeerId(), holder.mTextViewChatName.getText().toString(), conversation.getUserAvatar());
        // The listener is read at tap time, so setViewOnClick may be called after binding. With no
        // listener set, a tap does nothing.
        holder.mAvatarCircleView.setOnClickListener(view -> {
            if (mViewOnClick != null) {
                mViewOnClick.onViewClick(holder, conversation);
            }
        });
    }

    public void removeItem(Conversation conversation) {
        List<Conversation> datas = getDatas();
        // indexOf relies on Conversation's equals. When nothing matches, the list and the view
        // stay unchanged.
        int index = datas.indexOf(conversation);
        if (index >= 0) {
            datas.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void setAccount(ChatAccount account) {
        this.mAccount = account;
    }

    public void setViewOnClick(ViewOnClick viewOnClick) {
        mViewOnClick = viewOnClick;
    }

    /**
     * Callback for taps on a row's avatar, given the holder and the bound conversation.
     */
    public interface ViewOnClick {
        void onViewClick(ChatConversationListRecyclerHolder holder, Conversation conversation);
    }
}
