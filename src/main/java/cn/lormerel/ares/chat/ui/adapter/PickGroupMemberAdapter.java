/*
 * Backs a member picker that runs in the mode given by PickMemberAction. In SINGLE_SELECT, one
 * chosen position is kept in mSelectedIndex; in MULTI_SELECT, a set of positions is kept in
 * mSelectedIndexes. Row taps go through selectItemInIndex, which updates the selection and
 * redraws. When the list is replaced, selections carry over by matching emails against the new
 * list. setGroupMemberAndBannedList seeds the multi-selection from already-banned emails.
 * getSelectedAndUnSelected then reports only changes against that starting list.
 */
package cn.lormerel.ares.chat.ui.adapter;

import android.content.Context;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.model.GroupMember;
import cn.lormerel.ares.chat.ui.activity.PickGroupMemberActivity;
import cn.lormerel.ares.framework.view.AvatarCircleView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Pick group member adapter
 */
public class PickGroupMemberAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Starts as an empty list, so getCount works before any data arrives.
     */
    private List<GroupMember> mGroupMember = new ArrayList<>();
    /**
     * Emails given as the starting selection. getSelectedAndUnSelected measures changes against
     * this list.
     */
    private List<String> mOrigBannedMember = new ArrayList<>();
    /**
     * -1 means no single selection.
     */
    private int mSelectedIndex = -1;
    private Set<Integer> mSelectedIndexes = new HashSet<>();
    private PickGroupMemberActivity.PickMemberAction mActionMode;

    public PickGroupMemberAdapter(Context context, PickGroupMemberActivity.PickMemberAction actionMode) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mActionMode = actionMode;
    }

    /**
     * Returns null when nothing is chosen. Otherwise it returns the email at the stored position,
     * which must still be within the current list.
     */
    public String getSelectedMemberEmail() {
        if (mSelectedIndex == -1) {
            return null;
        }
        return mGroupMember.get(mSelectedIndex).getEmail();
    }

    @UiThread
    public void setGroupMember(List<GroupMember> groupMember) {
        // Emails are captured before the list is swapped, because the stored indices point into
        // the old list.
        String selectedEmail = getSelectedMemberEmail();
        List<String> selectedEmails = new ArrayList<>();
        for (Integer index : mSelectedIndexes) {
            selectedEmails.add(mGroupMember.get(index).getEmail());
        }
        if (groupMember == null) {
            mGroupMember = new ArrayList<>();
        } else {
            mGroupMember = groupMember;
        }
        // Rebuild the selected positions against the new list, matched by email.
        mSelectedIndex = selectedEmail == null ? -1 : indexIn(selectedEmail, mGroupMember);
        mSelectedIndexes.clear();
        for (String email : selectedEmails) {
            int index = indexIn(email, mGroupMember);
            if (index != -1) {
                mSelectedIndexes.add(index);
            }
        }
        notifyDataSetChanged();
    }

    @UiThread
    public void setGroupMemberAndBannedList(List<GroupMember> groupMember, List<String> bannedMember) {
        if (groupMember == null) {
            mGroupMember = new ArrayList<>();
        } else {
            mGroupMember = groupMember;
        }

        if (bannedMember == null) {
            mOrigBannedMember = new ArrayList<>();
        } else {
            mOrigBannedMember = bannedMember;
        }
        // Rebuilds the multi-selection from the banned list alone, discarding earlier taps.
        // mSelectedIndex is left untouched.
        mSelectedIndexes.clear();
        for (String bannedEmail : mOrigBannedMember) {
            int index = indexIn(bannedEmail, mGroupMember);
            if (index != -1) {
                mSelectedIndexes.add(index);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Linear search that returns the first match, so duplicate emails resolve to the lowest index.
     * Commons-lang3 equals treats two nulls as equal, so a null email matches the first member
     * whose email is null.
     */
    private int indexIn(String bannedEmail, List<GroupMember> members) {
        for (int i = 0; i < members.size(); i++) {
            if (StringUtils.equals(bannedEmail, members.get(i).getEmail())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns a two-element array: newly selected emails first, then emails that were in the
     * starting list but are now unselected.
     */
    public List<String>[] getSelectedAndUnSelected() {
        List<String> selectedList = new ArrayList<String>();
        List<String> unSelectedList = new ArrayList<String>();
        for (int index = 0; index < mGroupMember.size(); index++) {
            String memberEmail = mGroupMember.get(index).getEmail();
            if (mSelectedIndexes.contains(index)) {
                selectedList.add(memberEmail);
            } else {
                unSelectedList.add(memberEmail);
            }
        }

        // Keep only newly banned members in the selected list and newly unbanned ones in the unselected list.
        for (int i = 0; i < selectedList.size(); i++) {
            if (mOrigBannedMember.contains(selectedList.get(i))) {
                // The i-- after remove keeps the loop on the element that shifted into slot i.
                // Without it, the entry after each removed one would be skipped.
                selectedList.remove(i--);
            }
        }
        for (int i = 0; i < unSelectedList.size(); i++) {
            if (!mOrigBannedMember.contains(unSelectedList.get(i))) {
                unSelectedList.remove(i--);
            }
        }
        List<String>[] result = new List[]{selectedList, unSelectedList};
        return result;
    }

    @Override
    public int getCount() {
        return mGroupMember.size();
    }

    @Override
    public Object getItem(int position) {
        return mGroupMember.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids change when the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_pick_group_member, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mAvaterView = (AvatarCircleView) convertView.findViewById(R.id.contact_img_head);
            viewHolder.mCheckBox = (CheckBox) convertView.findViewById(R.id.muliple_select_user_item_cb);
            viewHolder.mNameTextView = (TextView) convertView.findViewById(R.id.muliple_select_user_name_tv);
            viewHolder.mEmailTextView = (TextView) convertView.findViewById(R.id.muliple_select_user_email_tv);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        GroupMember oneMember = mGroupMember.get(position);
        String name = oneMember.getName();
        String email = oneMember.getEmail();
        if (cn.lormerel.ares.framework.util.StringUtils.isEmpty(name)) {
            name = cn.lormerel.ares.framework.util.StringUtils.getEmailPrefix(email);
        }

        viewHolder.mAvaterView.setUserAvatarUrl(email, name, oneMember.getThumbnailAvatar());
        viewHolder.mNameTextView.setText(name);
        viewHolder.mEmailTextView.setText(email);

        // The checkbox is set in both branches of each mode, so recycled rows never keep a stale
        // check.
        switch (mActionMode) {
            case SINGLE_SELECT:
                if (position == mSelectedIndex) {
                    viewHolder.mCheckBox.setChecked(true);
                } else {
                    viewHolder.mCheckBox.setChecked(false);
                }
                break;
            case MULTI_SELECT:
                if (mSelectedIndexes.contains(position)) {
                    viewHolder.mCheckBox.setChecked(true);
                } else {
                    viewHolder.mCheckBox.setChecked(false);
                }
                break;
        }
        // The listener is reattached on every bind so it captures the position this view now
        // shows.
        convertView.setOnClickListener(v -> selectItemInIndex(position));
        return convertView;
    }

    @UiThread
    private void selectItemInIndex(int index) {
        switch (mActionMode) {
            case SINGLE_SELECT:
                // Single mode simply replaces the choice, so tapping the chosen row again keeps it
                // selected.
                mSelectedIndex = index;
                break;
            case MULTI_SELECT:
                if (mSelectedIndexes.contains(index)) {
                    // index is boxed to an Integer here, so this removes that value from the set.
                    mSelectedIndexes.remove(index);
                } else {
                    mSelectedIndexes.add(index);
                }

        }
        notifyDataSetChanged();
    }

    static class ViewHolder {
        AvatarCircleView mAvaterView;
        TextView mNameTextView;
        TextView mEmailTextView;
        CheckBox mCheckBox;
    }
}
