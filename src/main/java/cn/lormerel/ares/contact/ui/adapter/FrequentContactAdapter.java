/*
 * Feeds a sticky-header ListView of contacts in which a block of important contacts comes first,
 * followed by frequent contacts grouped by first character. setDatas builds the flat row list, a
 * map from group character to adapter position, and the index-bar string it pushes to the
 * fragment. getView, isGroupHeader, getStickyHeaderViewResorceId and letterToPosition all read
 * that shared state, so setDatas has to run before them, because letterPositionMap starts out
 * null. Positions coming from the ListView include its header views, which these methods subtract
 * or add back. Row actions toggle selection through the ContactSelector, open ContactInfoActivity,
 * and set importance or delete through ContactManager.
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
import cn.lormerel.ares.contact.ui.fragment.FrequentContactFragment;
import cn.lormerel.ares.contact.ui.interfaces.ContactSelector;
import cn.lormerel.ares.contact.ui.view.stickyheaderlistview.StickyHeaderListView;
import cn.lormerel.ares.contact.utils.ContactUtil;
import cn.lormerel.ares.framework.ui.dialog.InviteDialog;
import cn.lormerel.ares.framework.view.AvatarCircleView;
import cn.lormerel.ares.framework.view.swipemenu.SwipeRightLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.CharUtils;

public class FrequentContactAdapter extends BaseAdapter implements StickyHeaderListView.StickyHeaderListAdapter {
    private LayoutInflater layoutInflater;
    private Context mContext;
    private FrequentContactFragment.WorkMode mWorkMode;
    private List<ContactInfoWrapper> datas = new ArrayList<>();
    /**
     * Keys are group characters and values are the adapter position of each group's first row,
     * already shifted past the important block; the ListView header count is not included.
     */
    private Map<Character, Integer> letterPositionMap;
    private FrequentContactFragment mFrequentContactFragment;
    /**
     * Important rows occupy adapter positions 0 to importantContactCount - 1.
     */
    private int importantContactCount;
    private ContactSelector mContactSelector;
    private ContactManager mContactManager;
    private Account mAccount;
    /**
     * Set to -1 when there are no important contacts and to 0 otherwise, since the important block
     * always starts the list.
     */
    private int firstImportantContactIndex = -1;
    /**
     * Index 0 holds the normal color and index 1 the highlight used for selected rows in Select
     * mode; mEmailHighLightColor follows the same layout.
     */
    private int[] mNameHighLightColor;
    private int[] mEmailHighLightColor;
    /**
     * Used only through getHeaderViewsCount, to convert between ListView positions and adapter
     * positions.
     */
    private ListView mListView;


    public FrequentContactAdapter(Context context, FrequentContactFragment.WorkMode workMode, FrequentContactFragment frequentContactFragment,
                                  ListView listView) {
        layoutInflater = LayoutInflater.from(context);
        mContext = context;
        mWorkMode = workMode;
        mFrequentContactFragment = frequentContactFragment;
        mListView = listView;

        mContactManager = ContactManager.getInstance();
        // The account's email is compared with each row's email and is passed to the invite dialog
        // and to ContactManager calls; setAccount replaces it.
        mAccount = AccountManager.getInstance(context).getDefaultAccount();
        mNameHighLightColor = new int[2];
        mNameHighLightColor[0] = context.getResources().getColor(R.color.contact_name_color_normal);
        mNameHighLightColor[1] = context.getResources().getColor(R.color.contact_name_color_highlight);
        mEmailHighLightColor = new int[2];
        mEmailHighLightColor[0] = context.getResources().getColor(R.color.contact_email_color_normal);
        mEmailHighLightColor[1] = context.getResources().getColor(R.color.contact_email_color_highlight);
    }

    public void setAccount(Account account) {
        this.mAccount = account;
    }

    /**
     * Maps an index-bar character to a ListView position. The star maps to the first important
     * contact, and a letter to its group start, each plus the ListView header count. A letter not
     * in the map, or the star with no important contact, gives -1.
     */
    public int letterToPosition(char c) {
        if (c == '\u2606') {
            return firstImportantContactIndex < 0 ? -1 : firstImportantContactIndex + mListView.getHeaderViewsCount();
        }

        // For example, with 'B' stored as 5 (three important contacts plus two earlier frequent
        // rows) and one ListView header, the result is 6.
        Integer position = letterPositionMap.get(c);
        return position == null ? -1 : position + mListView.getHeaderViewsCount();
    }

    /**
     * Rebuilds the rows from scratch: important contacts keep their given order and come first,
     * frequent contacts are regrouped by ContactUtil and appended, and null lists count as empty.
     */
    public void setDatas(List<ContactInfoWrapper> importantContact, List<ContactInfoWrapper> frequentContacts) {
        if (datas == null) {
            datas = new ArrayList<>();
        }
        importantContact = importantContact == null ? new ArrayList<>() : importantContact;
        frequentContacts = frequentContacts == null ? new ArrayList<>() : frequentContacts;

        datas.clear();
        datas.addAll(importantContact);
        // The grouped list replaces the argument, so the position map built below matches the
        // order that was actually appended.
        frequentContacts = ContactUtil.groupContactsByFirstChar(frequentContacts);//将老的数据按照首字符排序
        datas.addAll(frequentContacts);

        //初始化重要联系人数量
        importantContactCount = importantContact.size();
        firstImportantContactIndex = importantContactCount == 0 ? -1 : 0;
        //将常用联系人的位置按照字母分组
        letterPositionMap = letterPositionMap(frequentContacts);
        // ContactUtil's positions are relative to the frequent list; adding the count moves them
        // past the important block, so with three important contacts a group at 0 becomes 3.
        if (importantContactCount > 0) {
            for (Map.Entry<Character, Integer> entry : letterPositionMap.entrySet()) {
                entry.setValue(entry.getValue() + importantContactCount);
            }
        }

        // The star goes in front only when important contacts exist, and the result passes through
        // toAlphabeticalString before reaching the fragment; with neither letters nor important
        // contacts, the empty string clears the bar.
        if (letterPositionMap.size() > 0 || importantContactCount > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (Character c : letterPositionMap.keySet()) {
                stringBuilder.append(c);
            }

            String newLetterStr = stringBuilder.toString();
            if (importantContactCount > 0) {
                newLetterStr = '\u2606' + newLetterStr;
            }

            newLetterStr = ContactUtil.toAlphabeticalString(newLetterStr);
            mFrequentContactFragment.updateIndexViewLetters(newLetterStr);
        } else {
            mFrequentContactFragment.updateIndexViewLetters("");
        }
        notifyDataSetChanged();
    }

    private Map<Character, Integer> letterPositionMap(List<ContactInfoWrapper> datas) {
        return ContactUtil.letterPositionMap(datas);
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever setDatas changes the rows.
        return position;
    }

    /**
     * Binds one row, reusing the ViewHolder stored as the tag of a recycled view; visibilities,
     * texts and listeners are set on every call because a recycled row may still hold another
     * contact's state.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ContactInfoWrapper contactInfoWrapper = (ContactInfoWrapper) getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_frequent_contact, parent, false);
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
            holder.importantHeaderLl = (LinearLayout) holder.convertView.findViewById(R.id.important_header_ll);
            holder.mSwipeRightLayout = (SwipeRightLayout) holder.convertView.findViewById(R.id.swipe_wrapper);
            holder.mSwipeRightMenuLayout_1 = (RelativeLayout) holder.convertView.findViewById(R.id.swipe_right_menu_1_rl);
            holder.mSwipeRightMenuLayout_2 = (RelativeLayout) holder.convertView.findViewById(R.id.swipe_right_menu_2_rl);
            holder.mSwipeRightMenu_1 = (TextView) holder.convertView.findViewById(R.id.swipe_right_menu_1_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            holder.convertView = convertView;
        }

        //设置头像
        holder.nameTv.setText(contactInfoWrapper.getShowName());
        holder.contactImgHead.setUserAvatarUrl(contactInfoWrapper.getEmail(), contactInfoWrapper.getDisplayName(), contactInfoWrapper.getAvatarUrl_S());
        holder.emailTv.setText(contactInfoWrapper.contactInfo.getEmail());
        //设置其他内容
        holder.tvUsedLormerel.setVisibility(View.VISIBLE);
        if (contactInfoWrapper.isUsedLormeRel() || mAccount.getEmail().equals(contactInfoWrapper.getEmail())) {//已使用邮洽或为本人
            holder.tvUsedLormerel.setVisibility(View.GONE);
        } else {
            holder.tvUsedLormerel.setVisibility(View.VISIBLE);
            holder.tvUsedLormerel.setText(R.string.invite_to_use);
        }

        // Rebound on every bind so the lambda captures this row's contact; it checks only
        // isUsedLormeRel, and the own-address case never gets a click because the label is hidden.
        holder.tvUsedLormerel.setOnClickListener(view -> {
            if (!contactInfoWrapper.isUsedLormeRel()) {//邀请使用
                MobclickAgent.onEvent(mContext, "contactlist_invite");
                InviteDialog.showInviteDialog(mContext, mAccount.getEmail(), mAccount.getNickName(), contactInfoWrapper.getEmail(), contactInfoWrapper.getShowName());
            }
        });


        // In Select mode mContactSelector must already be set; the checked state and both text
        // colors depend on whether this email is in the selected set, while Show mode only hides
        // the checkbox.
        if (mWorkMode == FrequentContactFragment.WorkMode.Show) {
            holder.userCb.setVisibility(View.GONE);
        } else if (mWorkMode == FrequentContactFragment.WorkMode.Select) {
            holder.userCb.setVisibility(View.VISIBLE);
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
        // The listener only forwards the email to the selector; the name and email colors change
        // the next time the row is bound.
        holder.userCb.setOnClickListener(view -> {
            String mail = contactInfoWrapper.contactInfo.getEmail();
            mContactSelector.toggleSelect(mail);
        });

        //处理重要联系人
        if (position < importantContactCount) {
            holder.groupLetterLl.setVisibility(View.GONE);
            if (position == (firstImportantContactIndex)) {
                holder.importantHeaderLl.setVisibility(View.VISIBLE);
                holder.topDividerView.setVisibility(View.GONE);
            } else {
                holder.importantHeaderLl.setVisibility(View.GONE);
                holder.topDividerView.setVisibility(View.VISIBLE);
            }
        } else {
            holder.importantHeaderLl.setVisibility(View.GONE);
            // The group character is the title-cased first character of the email, and anything
            // outside A–Z becomes '#', so "bob@…" gives 'B' and "9x@…" gives '#'.
            char c = Character.toTitleCase(contactInfoWrapper.contactInfo.getEmail().charAt(0));
            if (!CharUtils.isAsciiAlphaUpper(c)) {
                c = '#';
            }

            // The letter header appears only on the row whose adapter position is the one stored
            // for its group, which is the group's first row.
            if (letterPositionMap.get(c) == (position)) {
                holder.groupLetterLl.setVisibility(View.VISIBLE);
                holder.groupLetterTv.setText(c + "");
                holder.topDividerView.setVisibility(View.GONE);
            } else {
                holder.groupLetterLl.setVisibility(View.GONE);
                holder.topDividerView.setVisibility(View.VISIBLE);
            }
        }

        // Closing the menu keeps a recycled row from appearing swiped open; the detector allows
        // dragging to the left only.
        holder.mSwipeRightLayout.close();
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

        // Tapping the row opens ContactInfoActivity with the contact's email under the
        // "contact_email" extra.
        holder.mSwipeRightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ContactInfoActivity.class);
                intent.putExtra("contact_email", contactInfoWrapper.contactInfo.getEmail());
                mContext.startActivity(intent);
            }
        });

        // The label and the action of the first menu both follow isImportant, and the click sends
        // the negated flag, so the same button sets or clears importance.
        if (contactInfoWrapper.isImportant()) {
            holder.mSwipeRightMenu_1.setText(mContext.getString(R.string.mc_contact_cancel_contact_important));
        } else {
            holder.mSwipeRightMenu_1.setText(mContext.getString(R.string.mc_contact_set_contact_important));
        }

        holder.mSwipeRightMenuLayout_1.setOnClickListener(view -> {
            if (contactInfoWrapper.isImportant()) {
                MobclickAgent.onEvent(mContext, "contactlist_cancel_important");
            } else {
                MobclickAgent.onEvent(mContext, "contactlist_set_important");
            }
            mContactManager.setContactImportant(contactInfoWrapper.contactInfo.getEmail(), !contactInfoWrapper.isImportant(), mAccount);
        });

        // Deletes by email for the current account; datas is not changed here, so the row stays
        // until setDatas runs again.
        holder.mSwipeRightMenuLayout_2.setOnClickListener(view -> {
            MobclickAgent.onEvent(mContext, "contactlis_delete_contact");
            mContactManager.deleteContact(contactInfoWrapper.contactInfo.getEmail(), null, mAccount);
        });

        return convertView;
    }


    /**
     * Must be called before binding rows in Select mode and before any checkbox click, since both
     * read mContactSelector.
     */
    public void setmContactSelector(ContactSelector mContactSelector) {
        this.mContactSelector = mContactSelector;
    }

    //static class 可以进行实例化，外部类可以不先实例化而直接生成内部类
    static class ViewHolder {
        View convertView;
        TextView nameTv;
        TextView emailTv;
        CheckBox userCb;
        View topDividerView;
        AvatarCircleView contactImgHead;// 头像
        TextView tvUsedLormerel;
        LinearLayout groupLetterLl;
        TextView groupLetterTv;
        LinearLayout importantHeaderLl;
        SwipeRightLayout mSwipeRightLayout;
        RelativeLayout mSwipeRightMenuLayout_1;
        RelativeLayout mSwipeRightMenuLayout_2;
        TextView mSwipeRightMenu_1;
    }

    /**
     * After subtracting the header views, the first important row counts as a header, and in the
     * frequent area any position found among the map values does; before setDatas it returns
     * false. With one header, two important contacts and 'C' at 4, ListView position 5 is a
     * header.
     */
    @Override
    public boolean isGroupHeader(int position) {
        boolean isHeader = false;
        if (letterPositionMap != null) {
            position = position - mListView.getHeaderViewsCount();
            if (position < importantContactCount) {//处于重要联系人区域
                if (importantContactCount > 0 && position == firstImportantContactIndex) {
                    isHeader = true;
                }
            } else {
                Collection<Integer> collection = letterPositionMap.values();
                isHeader = collection.contains(position);
            }
        }
        return isHeader;
    }

    /**
     * Chooses which view inside the row serves as the sticky header: the important header for
     * important rows, the letter group for all others.
     */
    @Override
    public int getStickyHeaderViewResorceId(int position) {
        position = position - mListView.getHeaderViewsCount();
        return position < importantContactCount ? R.id.important_header_ll : R.id.group_letter_ll;
    }

    /**
     * 获得加载到UI上的数据
     */
    public List<ContactInfoWrapper> getDatas() {
        // Returns the live list rather than a copy, so changes made by callers show in the
        // adapter, and the next setDatas clears them.
        return datas;
    }

}
