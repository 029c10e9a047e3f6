/*
 * Feeds a ListView of contacts grouped by first letter, with sticky letter headers, an invite link
 * per row, optional selection checkboxes and a swipe menu for marking a contact important or
 * deleting it. setDatas regroups the list, rebuilds the letter-to-position map, sends the present
 * letters to the fragment's index bar and refreshes the list. getView then reads that map to
 * decide which rows carry a letter header. Map positions are adapter positions, so methods that
 * deal in ListView positions add or subtract the list's header view count. In Select mode
 * setmContactSelector has to be called before rows are drawn, because getView reads the selector.
 */
package cn.lormerel.ares.contact.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.contact.R;
import cn.lormerel.ares.contact.business.ContactManager;
import cn.lormerel.ares.contact.models.ContactInfoWrapper;
import cn.lormerel.ares.contact.ui.activity.ContactInfoActivity;
import cn.lormerel.ares.contact.ui.fragment.PersonalContactFragment;
import cn.lormerel.ares.contact.ui.interfaces.ContactSelector;
import cn.lormerel.ares.contact.ui.view.stickyheaderlistview.StickyHeaderListView;
import cn.lormerel.ares.contact.utils.ContactUtil;
import cn.lormerel.ares.framework.ui.dialog.InviteDialog;
import cn.lormerel.ares.framework.view.AvatarCircleView;
import cn.lormerel.ares.framework.view.swipemenu.SwipeRightLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.CharUtils;

public class PersonalContactAdapter extends BaseAdapter implements StickyHeaderListView.StickyHeaderListAdapter {

    private List<ContactInfoWrapper> datas = new ArrayList<ContactInfoWrapper>();
    private LayoutInflater layoutInflater;
    /**
     * Maps each group letter to the adapter position of that group's first row; stays null until
     * setDatas first runs.
     */
    private Map<Character, Integer> letterPositionMap;
    private Context mContext;
    private PersonalContactFragment.WorkMode mWorkMode;
    private ContactManager mContactManager;
    private PersonalContactFragment mPersonalContactFragment;
    private ContactSelector mContactSelector;
    /**
     * Index 0 holds the normal color and index 1 the highlight color used for checked rows in
     * Select mode; the email array below follows the same layout.
     */
    private int[] mNameHighLightColor;
    private int[] mEmailHighLightColor;
    private ListView mListView;
    private Account mAccount;

    public PersonalContactAdapter(Context context, PersonalContactFragment.WorkMode workMode, PersonalContactFragment personalContactFragment, ListView listView) {
        layoutInflater = LayoutInflater.from(context);
        mContext = context;
        mWorkMode = workMode;
        mPersonalContactFragment = personalContactFragment;
        mListView = listView;
        mContactManager = ContactManager.getInstance();
        // Read once at construction; getView uses this account's email to hide the invite link on
        // the user's own row and as the sender of invites.
        mAccount = AccountManager.getInstance(context).getDefaultAccount();
        //名片item被勾选时的颜色
        mNameHighLightColor = new int[2];
        mNameHighLightColor[0] = context.getResources().getColor(R.color.contact_name_color_normal);
        mNameHighLightColor[1] = context.getResources().getColor(R.color.contact_name_color_highlight);
        mEmailHighLightColor = new int[2];
        mEmailHighLightColor[0] = context.getResources().getColor(R.color.contact_email_color_normal);
        mEmailHighLightColor[1] = context.getResources().getColor(R.color.contact_email_color_highlight);
    }

    @Override
    public boolean isGroupHeader(int position) {
        // Before setDatas there is no map, so no position counts as a header.
        boolean isHeader = false;
        if (letterPositionMap != null) {
            // Converts a ListView position to an adapter position, e.g. with one list header,
            // ListView position 1 becomes adapter row 0.
            position -= mListView.getHeaderViewsCount();
            isHeader = letterPositionMap.values().contains(position);
        }
        return isHeader;
    }

    @Override
    public int getStickyHeaderViewResorceId(int position) {
        // Every row uses the same id, so the sticky list finds the letter bar inside whichever row
        // starts a group.
        return R.id.group_letter_ll;
    }

    public int letterToPosition(char letter) {
        // Returns the ListView position of the letter's first row, or -1 when no contact falls
        // under it; e.g. 'B' at adapter row 5 with one list header gives 6.
        Integer pos = letterPositionMap.get(letter);
        return pos == null ? -1 : pos + mListView.getHeaderViewsCount();
    }

    public void setDatas(List<ContactInfoWrapper> list) {
        // A null list is treated as empty, which leaves an empty map and clears the index bar
        // below.
        this.datas = ContactUtil.groupContactsByFirstChar(list == null ? new ArrayList<>() : list);
        this.letterPositionMap = letterPositionMap(this.datas);

        if (mPersonalContactFragment != null) {

            // Joins the letters in the map's iteration order and passes the result through
            // ContactUtil.toAlphabeticalString before it reaches the fragment's index bar.
            if (letterPositionMap.size() > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                for (Map.Entry<Character, Integer> entry : letterPositionMap.entrySet()) {
                    stringBuilder.append(entry.getKey());
                }
                String newLetterStr = ContactUtil.toAlphabeticalString(stringBuilder.toString());
                mPersonalContactFragment.updateIndexViewLetters(newLetterStr);
            } else {
                mPersonalContactFragment.updateIndexViewLetters("");
            }

        }
        // Runs after the map is rebuilt, so the redrawn rows compare against the new group
        // positions.
        this.notifyDataSetChanged();
    }

    private Map<Character, Integer> letterPositionMap(List<ContactInfoWrapper> objects) {
        return ContactUtil.letterPositionMap(objects);
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int i) {
        return datas.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids do not stay with a contact across setDatas calls.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ContactInfoWrapper contactInfoWrapper = (ContactInfoWrapper) getItem(position);
        ViewHolder holder = null;
        // Lookups run once per inflated row and are cached in the tag; recycled rows reuse the
        // cached holder.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_personal_contact, null);
            holder = new ViewHolder();
            holder.convertView = convertView;
            holder.userCb = (CheckBox) holder.convertView.findViewById(R.id.muliple_select_user_item_cb);
            holder.nameTv = (TextView) holder.convertView.findViewById(R.id.muliple_select_user_name_tv);
            holder.emailTv = (TextView) holder.convertView.findViewById(R.id.muliple_select_user_email_tv);
            holder.topDividerView = holder.convertView.findViewById(R.id.top_divider_view);
            holder.contactImgHead = (AvatarCircleView) holder.convertView.findViewById(R.id.contact_img_head);
            holder.tvUsedLormerel = (TextView) holder.convertView.findViewById(R.id.tv_used_lormerel);
            holder.groupLetterLl = (LinearLayout) holder.convertView.findViewById(R.id.group_letter_ll);
            holder.groupLetterTv = (TextView) holder.convertView.findViewById(R.id.group_letter_hint_tv);
            holder.mSwipeRightLayout = (SwipeRightLayout) holder.convertView.findViewById(R.id.swipe_wrapper);
            holder.mSwipeRightMenuLayout_1 = (RelativeLayout) holder.convertView.findViewById(R.id.swipe_right_menu_1_rl);
            holder.mSwipeRightMenuLayout_2 = (RelativeLayout) holder.convertView.findViewById(R.id.swipe_right_menu_2_rl);
            holder.mSwipeRightMenu_1 = (TextView) holder.convertView.findViewById(R.id.swipe_right_menu_1_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) (convertView.getTag());
            holder.convertView = convertView;
        }

        //fill data
        holder.nameTv.setText(contactInfoWrapper.getShowName());
        holder.contactImgHead.setUserAvatarUrl(contactInfoWrapper.getEmail(), contactInfoWrapper.getDisplayName(), contactInfoWrapper.getAvatarUrl_S());
        holder.emailTv.setText(contactInfoWrapper.contactInfo.getEmail());

        //控制是否显示“邀请使用”按钮
        if (contactInfoWrapper.isUsedLormeRel() || mAccount.getEmail().equals(contactInfoWrapper.getEmail())) {
            holder.tvUsedLormerel.setVisibility(View.GONE);
        } else {
            holder.tvUsedLormerel.setVisibility(View.VISIBLE);
            holder.tvUsedLormerel.setText(R.string.invite_to_use);
        }

        //邀请使用按钮，点击事件
        holder.tvUsedLormerel.setOnClickListener(v -> {
            if (!contactInfoWrapper.isUsedLormeRel()) {
                MobclickAgent.onEvent(mContext, "contactlist_invite");
                InviteDialog.showInviteDialog(mContext, mAccount.getEmail(),
                        mAccount.getNickName(), contactInfoWrapper.getEmail(), contactInfoWrapper.getShowName());
            }
        });

        //处理多选用户列表
        if (mWorkMode == PersonalContactFragment.WorkMode.Show) {
            holder.userCb.setVisibility(View.GONE);
        } else if (mWorkMode == PersonalContactFragment.WorkMode.Select) {
            holder.userCb.setVisibility(View.VISIBLE);
            // Selection is keyed by email string, so checked state and colors follow the
            // selector's set and not the recycled view's state.
            if (mContactSelector.getSelectedMail().contains(contactInfoWrapper.contactInfo.getEmail())) {
                holder.userCb.setChecked(true);
                holder.nameTv.setTextColor(mNameHighLightColor[1]);
                holder.emailTv.setTextColor(mEmailHighLightColor[1]);
            } else {
                holder.userCb.setChecked(false);
                holder.nameTv.setTextColor(mNameHighLightColor[0]);
                holder.emailTv.setTextColor(mEmailHighLightColor[0]);
            }
        }
        // Clicking only reports the toggle to the selector; the checkbox and colors are set from
        // the selector's set the next time the row is bound.
        holder.userCb.setOnClickListener(v -> {
            String mail = contactInfoWrapper.contactInfo.getEmail();
            mContactSelector.toggleSelect(mail);
        });

        // The group letter comes from the email's first character, not the display name: "alice@…"
        // gives 'A', while "9x@…" is not an ASCII capital and becomes '#'.
        char letter = Character.toTitleCase(contactInfoWrapper.contactInfo.getEmail().charAt(0));
        if (!CharUtils.isAsciiAlphaUpper(letter)) {
            letter = '#';
        }
        // Only the first row of a group shows its letter bar and hides the top divider; e.g. with
        // 'A'→0 and 'B'→3, row 3 holding "bob@…" shows "B" and row 4 shows a divider.
        if (letterPositionMap != null && letterPositionMap.get(letter) == position) {
            holder.groupLetterLl.setVisibility(View.VISIBLE);
            holder.groupLetterTv.setText(letter + "");
            holder.topDividerView.setVisibility(View.GONE);
        } else {
            holder.groupLetterLl.setVisibility(View.GONE);
            holder.topDividerView.setVisibility(View.VISIBLE);
        }
        // Closing the swipe first keeps a recycled row from showing the menu left open by the row
        // it showed before.
        holder.mSwipeRightLayout.close();
        //设置滑动控制逻辑
        holder.mSwipeRightLayout.setmSwipeDetector(new SwipeRightLayout.SwipeDetector() {
            @Override
            public boolean canSwipe() {
                return true;
            }

            @Override
            public boolean canDragToLeft() {
                return true;
            }

            @Override
            public boolean canDragToRight() {
                return false;
            }
        });
        // 设置点击事件
        holder.mSwipeRightLayout.setOnClickListener(v -> {
            Intent intent = new Intent(mContext, ContactInfoActivity.class);
            intent.putExtra("contact_email", contactInfoWrapper.contactInfo.getEmail());
            mContext.startActivity(intent);
        });

        // 设为重要联系人
        if (contactInfoWrapper.isImportant()) {
            holder.mSwipeRightMenu_1.setText(mContext.getString(R.string.mc_contact_cancel_contact_important));
        } else {
            holder.mSwipeRightMenu_1.setText(mContext.getString(R.string.mc_contact_set_contact_important));
        }
        holder.mSwipeRightMenuLayout_1.setOnClickListener(v -> {
            if (contactInfoWrapper.isImportant()) {
                MobclickAgent.onEvent(mContext, "contactlist_cancel_important");
            } else {
                MobclickAgent.onEvent(mContext, "contactlist_set_important");
            }
            // 设为重要联系人 或 取消 重要联系人
            mContactManager.setContactImportant(contactInfoWrapper.contactInfo.getEmail(), !contactInfoWrapper.isImportant(), mAccount);
        });

        // 删除联系人
        holder.mSwipeRightMenuLayout_2.setOnClickListener(v -> {

            MobclickAgent.onEvent(mContext, "contactlis_delete_contact");
            // 删除联系人
            mContactManager.deleteContact(contactInfoWrapper.contactInfo.getEmail(), null, mAccount);
        });

        return convertView;
    }

    /**
     * Needed before any row is bound in Select mode and before any checkbox is clicked, since both
     * paths call the selector.
     */
    public void setmContactSelector(ContactSelector mContactSelector) {
        this.mContactSelector = mContactSelector;
    }

    /**
     * Holds the row's child views so getView skips findViewById on recycled rows; convertView is
     * refreshed on every bind.
     */
    static class ViewHolder {
        View convertView;
        CheckBox userCb;
        TextView nameTv;
        TextView emailTv;
        View topDividerView;
        AvatarCircleView contactImgHead;
        TextView tvUsedLormerel;
        LinearLayout groupLetterLl;
        TextView groupLetterTv;
        SwipeRightLayout mSwipeRightLayout;
        RelativeLayout mSwipeRightMenuLayout_1;
        RelativeLayout mSwipeRightMenuLayout_2;
        TextView mSwipeRightMenu_1;
    }

    /**
     * Returns the adapter's own grouped list, the same object getView reads from.
     */
    public List<ContactInfoWrapper> getDatas() {
        return datas;
    }
}
