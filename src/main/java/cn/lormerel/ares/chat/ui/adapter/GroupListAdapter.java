/*
 * Binds each Group to a row of a RecyclerView list, showing its name and avatar, and greys out the
 * name of groups whose state is 1. The CommonAdapter base creates holders through
 * onCreateRecycleItemView and then calls convert for each item. Taps on the avatar go to an
 * optional ViewOnClick listener, which can be set at any time after construction.
 */
package cn.lormerel.ares.chat.ui.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.model.Group;
import cn.lormerel.ares.chat.ui.adapter.viewholder.GroupListRecyclerHolder;
import cn.lormerel.ares.framework.glide.GlideHelper;
import cn.lormerel.ares.framework.util.StringUtils;
import cn.lormerel.ares.framework.view.recycleview.CommonAdapter;

import java.util.List;

/**
 * 群列表适配器
 */
public class GroupListAdapter extends CommonAdapter<GroupListRecyclerHolder, Group> {

    protected ViewOnClick mViewOnClick;
    private ChatAccount mAccount;
    private RecyclerView mRecyclerView;

    public GroupListAdapter(Context context, ChatAccount account, List<Group> datas, RecyclerView recyclerView) {
        super(context, datas, R.layout.item_group_list);
        mAccount = account;
        mRecyclerView = recyclerView;
    }


    @Override
    protected GroupListRecyclerHolder onCreateRecycleItemView(LayoutInflater inflater, ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params
        // while leaving RecyclerView to attach the view itself.
        View v = inflater.inflate(R.layout.item_group_list, parent, false);
        return new GroupListRecyclerHolder(mContext, v);
    }

    @Override
    public void convert(final GroupListRecyclerHolder holder, final Group group) {
        holder.mTextViewGroupName.setText(group.getName());
        // The listener looks up getViewOnClick() when the tap happens, not when the row is bound,
        // so a listener set later still gets taps. With no listener set, the tap does nothing.
        holder.mAvatarCircleView.setOnClickListener(view ->
                {
                    if(getViewOnClick() != null){
                        getViewOnClick().onViewClick(holder, group);
                    }
                }
        );

        // An empty avatar string shows the bundled group-chat head image. Otherwise the avatar
        // view loads the URL and also gets the gid and the group name.
        if (StringUtils.isEmpty(group.getAvatar())) {
            GlideHelper.getInstance().loadUserHeadImage(mContext, holder.mAvatarCircleView, R.mipmap.icon_group_chat_head);
        } else {
            holder.mAvatarCircleView.setUserAvatarUrl(group.getGid(), group.getName(), group.getAvatar());
        }
        // Both colours are set explicitly because holders are recycled. If only the grey were set,
        // a reused row could keep grey text for a group that is not deleted.
        setGroupDeleteState(holder, group);
    }

    /**
     * 设置群删除状态
     */
    private void setGroupDeleteState(GroupListRecyclerHolder holder, Group group) {
        // state 1 means the group has been deleted
        if (1 == group.getState()) {
            holder.mTextViewGroupName.setTextColor(ContextCompat.getColor(mContext, R.color.d9d2d2));
        } else {
            holder.mTextViewGroupName.setTextColor(ContextCompat.getColor(mContext, R.color.c333333));
        }
    }

    public void setAccount(ChatAccount account) {
        this.mAccount = account;
    }

    public ViewOnClick getViewOnClick() {
        return mViewOnClick;
    }

    public void setViewOnClick(ViewOnClick viewOnClick) {
        mViewOnClick = viewOnClick;
    }

    /**
     * Callback for avatar taps, receiving the holder that was tapped and the group bound to it.
     */
    public interface ViewOnClick{
        void onViewClick(GroupListRecyclerHolder holder, Group group);
    }


}
