/*
 * Feeds a pinned-section list of conversations to forward to, where position 0 is always a
 * placeholder Conversation shown as a pinned "recent" header. Both the constructor and
 * setForwardConversations insert that placeholder at index 0, so real conversations start at
 * position 1. All rows inflate one layout; getView switches between the header part and the
 * conversation part by visibility. Group chats with no avatar get a bundled group icon, and every
 * other conversation loads its avatar from its peer id, nickname and avatar.
 */
package cn.lormerel.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.framework.glide.GlideHelper;
import cn.lormerel.ares.framework.util.StringUtils;
import cn.lormerel.ares.framework.view.AvatarCircleView;
import cn.lormerel.ares.framework.view.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;

public class ForwardAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

    /**
     * View type values; ListView needs each to be in the range 0 to getViewTypeCount() minus 1.
     */
    public static final int ITEM = 0;
    public static final int SECTION = 1;

    private Context mContext;
    private Account mAccount;

    private List<Conversation> mForwardConversations;

    public ForwardAdapter(Context context, Account account){
        mContext = context;
        mAccount = account;
        mForwardConversations = new ArrayList<>();
        addFirstItem();
    }

    /**
     * Inserts the header placeholder into the list it is given, so the caller's list grows by one
     * and its entries move up one index.
     */
    public void setForwardConversations(List<Conversation> forwardConversations) {
        mForwardConversations = forwardConversations;
        addFirstItem();
        notifyDataSetChanged();
    }

    /**
     * Takes up position 0, which getItemViewType and getView treat as the header and never read as
     * a conversation.
     */
    private void addFirstItem(){
        mForwardConversations.add(0,new Conversation());
    }

    public List<Conversation> getForwardConversations() {
        return mForwardConversations;
    }

    @Override
    public int getCount() {
        // Includes the placeholder, so an empty conversation list still gives a count of 1, the
        // header alone.
        return mForwardConversations.size();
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
    public boolean isItemViewTypePinned(int viewType) {
        // Only the header type stays pinned at the top while the list scrolls.
        return viewType == SECTION;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Position alone decides the type: 0 is the header and every later position is a
        // conversation row.
        return (position == 0) ? SECTION : ITEM;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if(convertView == null){
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_item_forword,null);
            viewHolder.forwordRecentLayout = (LinearLayout) convertView.findViewById(R.id.ly_forword_recent);
            viewHolder.forwordLayout = (LinearLayout) convertView.findViewById(R.id.ly_forword);
            viewHolder.forwardHeadImg = (AvatarCircleView) convertView.findViewById(R.id.img_forward_head);
            viewHolder.forwardName = (TextView) convertView.findViewById(R.id.tv_forward_name);
            viewHolder.forwordLineView = convertView.findViewById(R.id.view_forword_line);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Both row kinds share one layout, so each branch must set all three visibilities, or a
        // recycled row would keep the other kind's parts.
        if(position == 0){
            viewHolder.forwordRecentLayout.setVisibility(View.VISIBLE);
            viewHolder.forwordLayout.setVisibility(View.GONE);
            viewHolder.forwordLineView.setVisibility(View.GONE);
        }else{
            viewHolder.forwordRecentLayout.setVisibility(View.GONE);
            viewHolder.forwordLayout.setVisibility(View.VISIBLE);
            viewHolder.forwordLineView.setVisibility(View.VISIBLE);
            Conversation data = mForwardConversations.get(position);
            viewHolder.forwardName.setText(data.getUserNickName());
            // Group chats without an avatar fall back to the bundled group icon; any conversation
            // with an avatar, and every non-group conversation, loads from peer id, nickname and
            // avatar.
            if (data.getChatType() == ChatTypeEnum.CHAT_GROUP) {
                if (StringUtils.isEmpty(data.getUserAvatar())) {
                    GlideHelper.getInstance().loadUserHeadImage(mContext, viewHolder.forwardHeadImg, mContext.getResources().getDrawable(R.mipmap.icon_group_chat_head));
                } else {
                    viewHolder.forwardHeadImg.setUserAvatarUrl(data.getPeerId(), data.getUserNickName(), data.getUserAvatar());
                }
            } else
                viewHolder.forwardHeadImg.setUserAvatarUrl(data.getPeerId(), data.getUserNickName(), data.getUserAvatar());
        }
        return convertView;
    }

    /**
     * Caches the views of one inflated row, stored as its tag so recycled rows skip the view
     * lookups.
     */
    class ViewHolder{
        LinearLayout forwordRecentLayout;
        LinearLayout forwordLayout;
        AvatarCircleView forwardHeadImg;
        TextView forwardName;
        View forwordLineView;
    }
}
