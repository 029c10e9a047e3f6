/*
 * Fills a list of group members, one row each, showing the avatar, the name (or the email prefix
 * if the name is empty), the email when it looks like an address, and an admin or inviting marker.
 * When isShowCheckbox is set, tapping a row flips a per-position flag in mCheckedMap and redraws
 * the list, and getCheckedMmebers maps the checked positions back to members. The map is keyed by
 * row position, not by member. getView reads a Boolean for every position it shows, so
 * initCheckBoxMap must have filled an entry for each position in the current list.
 */
package cn.lormerel.ares.chat.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.model.GroupMember;
import cn.lormerel.ares.framework.image.StringUtil;
import cn.lormerel.ares.framework.util.StringUtils;
import cn.lormerel.ares.framework.view.AvatarCircleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupMembersAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Checked flag per row position. initCheckBoxMap sets every entry to false, and row taps
     * toggle them.
     */
    private Map<Integer, Boolean> mCheckedMap;
    private Context mContext;
    /**
     * Holder of the row currently being bound, reassigned on every getView call. It is only
     * meaningful during that call.
     */
    private MemberViewHolder mMemberViewHolder;
    private boolean isShowCheckbox;
    private List<GroupMember> mMembers;

    public GroupMembersAdapter(Context context, ChatAccount chatAccount, List<GroupMember> members, boolean isShowCheckbox) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        mMembers = members;
        this.isShowCheckbox = isShowCheckbox;
        // Sizes the checked map to the initial list, so members must be non-null here.
        initCheckBoxMap(this.mMembers.size());
    }

    @Override
    public int getCount() {
        return mMembers.size();
    }

    @Override
    public Object getItem(int position) {
        // Members are not exposed through getItem or getItemId. Callers read them with getMembers
        // or getCheckedMmebers instead.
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
            convertView = mInflater.inflate(R.layout.item_group_members, null);

            mMemberViewHolder.mChoseMemberCheckBox = (CheckBox) convertView.findViewById(R.id.cb_chose_member);
            mMemberViewHolder.mMemberHeadAvatarCircleView = (AvatarCircleView) convertView.findViewById(R.id.img_group_member_head);
            mMemberViewHolder.mMemberNameTv = (TextView) convertView.findViewById(R.id.tv_group_member_name);
            mMemberViewHolder.mMemberEmailTv = (TextView) convertView.findViewById(R.id.tv_group_member_email);
            mMemberViewHolder.mGroupMemberUsedTv = (TextView) convertView.findViewById(R.id.tv_group_member_used);

            mMemberViewHolder.mGroupMemberAdminSign = (ImageView) convertView.findViewById(R.id.img_group_member_admin_sign);
            mMemberViewHolder.mGroupMemberInvitingSign = (TextView) convertView.findViewById(R.id.tv_group_member_inviting_sign);

            // The holder is stored as the view's tag, so a recycled row skips the findViewById
            // lookups.
            convertView.setTag(mMemberViewHolder);
        } else {
            mMemberViewHolder = (MemberViewHolder) convertView.getTag();
        }
        // Checkbox visibility is reset on every bind because the convert view may come from
        // another row.
        if (isShowCheckbox) {
            mMemberViewHolder.mChoseMemberCheckBox.setVisibility(View.VISIBLE);
        } else {
            mMemberViewHolder.mChoseMemberCheckBox.setVisibility(View.GONE);
        }
        GroupMember groupMember = this.mMembers.get(position);
        String email = groupMember.getEmail();
        String name = groupMember.getName();
        if (!StringUtil.isEmpty(email) && email.contains("@")) {
            mMemberViewHolder.mMemberEmailTv.setText(email);
            mMemberViewHolder.mMemberEmailTv.setVisibility(View.VISIBLE);
        } else {
            mMemberViewHolder.mMemberEmailTv.setVisibility(View.GONE);
        }
        // The fallback name is also the one passed to the avatar view, so the avatar and the label
        // always agree.
        if (StringUtils.isEmpty(name)) {
            name = StringUtils.getEmailPrefix(email);
        }
        mMemberViewHolder.mMemberHeadAvatarCircleView.setUserAvatarUrl(email, name, groupMember.getThumbnailAvatar());

        mMemberViewHolder.mMemberNameTv.setText(name);

        // The admin marker wins over the inviting marker, so a member flagged as both shows only
        // the admin icon. Every branch sets both views because rows are recycled.
        if (groupMember.isAdmin()) {
            mMemberViewHolder.mGroupMemberAdminSign.setVisibility(View.VISIBLE);
            mMemberViewHolder.mGroupMemberInvitingSign.setVisibility(View.GONE);
        } else if (groupMember.isInvite()) {
            mMemberViewHolder.mGroupMemberAdminSign.setVisibility(View.GONE);
            mMemberViewHolder.mGroupMemberInvitingSign.setVisibility(View.VISIBLE);
        } else {
            mMemberViewHolder.mGroupMemberAdminSign.setVisibility(View.GONE);
            mMemberViewHolder.mGroupMemberInvitingSign.setVisibility(View.GONE);
        }

        if (isShowCheckbox) {
            // The listener captures this row's position. A tap on row 2 turns a false entry 2 into
            // true and redraws the whole list, which rebinds the checkbox from the map.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isChecked = mCheckedMap.get(position);
                    mCheckedMap.put(position, !isChecked);
                    GroupMembersAdapter.this.notifyDataSetChanged();
                }
            });
            // The checkbox state comes from the map rather than from the view, so a recycled view
            // shows the right state for its new position.
            mMemberViewHolder.mChoseMemberCheckBox.setChecked(mCheckedMap.get(position));
        } else {
            mMemberViewHolder.mChoseMemberCheckBox.setChecked(false);
        }

        return convertView;
    }

    /**
     * 当前选中状态初始化
     */
    public void initCheckBoxMap(int size) {
        // Replaces the map and drops all earlier selections. For example, size 3 yields {0:false,
        // 1:false, 2:false}.
        mCheckedMap = new HashMap<Integer, Boolean>();
        for (int i = 0; i < size; i++) {
            mCheckedMap.put(i, false);
        }
    }

    /**
     * 获取选中成员
     */
    public List<GroupMember> getCheckedMmebers() {
        List<GroupMember> delMembers = new ArrayList<GroupMember>();
        // The result follows the HashMap's iteration order, which is not guaranteed to match list
        // order.
        for (Map.Entry<Integer, Boolean> entry : mCheckedMap.entrySet()) {
            if (entry.getValue()) {
                int index = entry.getKey();
                // Keys are resolved against the current mMembers, so the map has to describe this
                // list.
                delMembers.add(this.mMembers.get(index));
            }
        }
        return delMembers;
    }

    /**
     * Swaps the list and redraws but leaves the checked map as it is.
     */
    public void setMembers(List<GroupMember> mMembers) {
        this.mMembers = mMembers;
        this.notifyDataSetChanged();
    }

    public List<GroupMember> getMembers() {
        return this.mMembers;
    }

    static class MemberViewHolder {
        AvatarCircleView mMemberHeadAvatarCircleView;
        TextView mMemberNameTv;
        TextView mMemberEmailTv;
        TextView mGroupMemberUsedTv;

        CheckBox mChoseMemberCheckBox;

        ImageView mGroupMemberAdminSign;
        TextView mGroupMemberInvitingSign;
    }
}
