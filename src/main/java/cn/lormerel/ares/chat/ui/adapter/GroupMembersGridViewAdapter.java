/*
 * Lays out a group's members in a grid followed by trailing action cells: an "add" cell and, for
 * admins, a "delete" cell. addItemCount sets how many action cells getCount adds after the
 * members. getView compares each position with mMembers.size() to choose a member cell, the add
 * cell (position equal to size) or the delete cell (size + 1). Member cells show the avatar, the
 * name (or the email prefix), and an owner or crown icon for admins or an inviting tag. setAdmin
 * and setGroupMembers change these inputs and redraw.
 */
package cn.lormerel.ares.chat.ui.adapter;

import android.content.Context;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.model.Group;
import cn.lormerel.ares.chat.model.GroupMember;
import cn.lormerel.ares.framework.glide.GlideHelper;
import cn.lormerel.ares.framework.util.StringUtils;
import cn.lormerel.ares.framework.view.AvatarCircleView;

import java.util.List;

/**
 * 聊天群成员显示
 */
public class GroupMembersGridViewAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private List<GroupMember> mMembers;
    private boolean isAdmin;
    private Group mGroup;
    private MemberViewHolder mMemberViewHolder;
    /**
     * Number of action cells after the members. It is 1 (add only) by default, 2 (add and delete)
     * for admins, and 0 after setAdmin(false, true).
     */
    private int addItemCount = 1;

    public GroupMembersGridViewAdapter(Context context,Group group, boolean isAdmin) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mGroup = group;
        // Starts from the group's own member list, so the group must be non-null.
        this.mMembers = this.mGroup.getMembers();
        this.isAdmin = isAdmin;
        if (this.isAdmin) {
            this.addItemCount = 2;
        }
    }

    @UiThread
    public void setAdmin(boolean admin, boolean isAdd) {
        this.isAdmin = admin;
        if (this.isAdmin) {
            this.addItemCount = 2;
        } else {
            this.addItemCount = isAdd ? 0 : 1;
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (mMembers.size() + addItemCount);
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Init view
        if (convertView == null) {
            mMemberViewHolder = new MemberViewHolder();
            convertView = mInflater.inflate(R.layout.item_gridview_members, null);

            mMemberViewHolder.headView = (AvatarCircleView) convertView.findViewById(R.id.img_group_member_head);
            mMemberViewHolder.memberName = (TextView) convertView.findViewById(R.id.tv_group_member_name);
            mMemberViewHolder.mGroupMemberAdminSign = (ImageView) convertView.findViewById(R.id.img_group_member_admin_sign);
            mMemberViewHolder.mGroupMemberInvitingSign = (TextView) convertView.findViewById(R.id.img_group_member_inviting_sign);

            convertView.setTag(mMemberViewHolder);
        } else {
            mMemberViewHolder = (MemberViewHolder) convertView.getTag();
        }
        // Set up title and logo
        if (position < mMembers.size()) {
            GroupMember membersBean = this.mMembers.get(position);
            String name = membersBean.getName();
            String email = membersBean.getEmail();
            if (StringUtils.isEmpty(name)) {
                name = StringUtils.getEmailPrefix(email);
            }
            mMemberViewHolder.headView.setUserAvatarUrl(email, name, membersBean.getThumbnailAvatar());
            mMemberViewHolder.memberName.setText(name);

            if (membersBean.isAdmin()) {
                mMemberViewHolder.mGroupMemberAdminSign.setVisibility(View.VISIBLE);
                mMemberViewHolder.mGroupMemberInvitingSign.setVisibility(View.GONE);
                // An admin in the first cell gets the group-main icon, and admins anywhere else
                // get the crown.
                if (position == 0){
                    mMemberViewHolder.mGroupMemberAdminSign.setImageResource(R.drawable.icon_chat_group_main);
                }else{
                    mMemberViewHolder.mGroupMemberAdminSign.setImageResource(R.drawable.icon_crown_admin);
                }

            } else if (membersBean.isInvite()){
                mMemberViewHolder.mGroupMemberAdminSign.setVisibility(View.GONE);
                mMemberViewHolder.mGroupMemberInvitingSign.setVisibility(View.VISIBLE);

            } else {
                mMemberViewHolder.mGroupMemberAdminSign.setVisibility(View.GONE);
                mMemberViewHolder.mGroupMemberInvitingSign.setVisibility(View.GONE);
            }
        } else {
            // Both markers are hidden on action cells, since a recycled view may still show them
            // from an earlier member cell.
            mMemberViewHolder.mGroupMemberAdminSign.setVisibility(View.GONE);
            mMemberViewHolder.mGroupMemberInvitingSign.setVisibility(View.GONE);
            // The position right after the last member is the add cell, whatever addItemCount is,
            // as long as getCount includes it.
            if (position == mMembers.size()) {
                // add member item
                GlideHelper.getInstance().loadUserHeadImage(mContext, mMemberViewHolder.headView, R.drawable.chat_group_set_member_add);
                mMemberViewHolder.memberName.setText(mContext.getString(R.string.chat_add));
            } else if (position == mMembers.size() + 1) {
                // delete member item
                GlideHelper.getInstance().loadUserHeadImage(mContext, mMemberViewHolder.headView, R.drawable.chat_group_set_member_del);
                // The delete cell sits at size + 1, which getCount only reaches when addItemCount
                // is 2.
                mMemberViewHolder.memberName.setText(mContext.getString(R.string.chat_del));
            }
        }

        return convertView;
    }


    /**
     * Replaces the list shown. getCount picks up the new size on the redraw that follows.
     */
    public void setGroupMembers(List<GroupMember> groupMembers) {
        this.mMembers = groupMembers;
        this.notifyDataSetChanged();
    }

    public List<GroupMember> getGroupMembers() {
        return this.mMembers;
    }

    static class MemberViewHolder {
        AvatarCircleView headView;
        TextView memberName;
        ImageView mGroupMemberAdminSign;
        TextView mGroupMemberInvitingSign;
    }
}
