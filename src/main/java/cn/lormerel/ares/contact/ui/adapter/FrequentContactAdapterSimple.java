/*
 * Adapts a list of contacts into two sections: important contacts first, then frequent contacts
 * regrouped through ContactUtil, for a list with sticky headers. setDatas builds the flat row list
 * together with a map from a first character to the adapter index where that group starts.
 * letterToPosition, isGroupHeader and getStickyHeaderViewResorceId read that map, the size of the
 * important section and the list's header-view count. getView draws each row and shows a section
 * header on the first row of each group. setDatas must run before getView or letter lookups,
 * because the map starts out null; Select mode also needs setmContactSelector first.
 */
package cn.lormerel.ares.contact.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.lormerel.ares.contact.R;
import cn.lormerel.ares.contact.models.ContactInfoWrapper;
import cn.lormerel.ares.contact.ui.fragment.FrequentContactFragment;
import cn.lormerel.ares.contact.ui.interfaces.ContactSelector;
import cn.lormerel.ares.contact.ui.view.stickyheaderlistview.StickyHeaderListView;
import cn.lormerel.ares.contact.utils.ContactUtil;
import cn.lormerel.ares.framework.view.AvatarCircleView;
import cn.lormerel.ares.framework.view.swipemenu.SwipeRightLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.CharUtils;

/**
 * 最常联系人 适配器
 */
public class FrequentContactAdapterSimple extends BaseAdapter implements StickyHeaderListView.StickyHeaderListAdapter {
    /**
     * Flat row list: the important contacts at indexes 0 to importantContactCount - 1, then the
     * regrouped frequent contacts.
     */
    private List<ContactInfoWrapper> datas = new ArrayList<>();
    private FrequentContactFragment.WorkMode mWorkMode;
    private LayoutInflater layoutInflater;
    private Context context;
    private ContactSelector mContactSelector;
    /**
     * Index 0 holds the normal color and index 1 the highlight color used for selected rows; the
     * email array below follows the same layout.
     */
    private int[] mNameHighLightColor;
    private int[] mEmailHighLightColor;
    /**
     * Maps a group character to the adapter index of that group's first row, already shifted past
     * the important section.
     */
    private Map<Character, Integer> letterPositionMap;
    private ListView mListView;
    /**
     * Either 0 when important contacts exist or -1 when there are none, so it never matches a row
     * index in the empty case.
     */
    private int firstImportantContactIndex = -1;
    private int importantContactCount;

    public FrequentContactAdapterSimple(Context context, FrequentContactFragment.WorkMode workMode,
                                        ListView listView) {
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.mWorkMode = workMode;
        this.mListView = listView;
        mNameHighLightColor = new int[2];
        mNameHighLightColor[0] = context.getResources().getColor(R.color.contact_name_color_normal);
        mNameHighLightColor[1] = context.getResources().getColor(R.color.contact_name_color_highlight);
        mEmailHighLightColor = new int[2];
        mEmailHighLightColor[0] = context.getResources().getColor(R.color.contact_email_color_normal);
        mEmailHighLightColor[1] = context.getResources().getColor(R.color.contact_email_color_highlight);
    }

    /**
     * Returns the list position to scroll to for an index letter, or -1 when that section is
     * absent. The adapter index is shifted by the list's header views; with one header view, '☆'
     * and a non-empty important section give 0 + 1 = 1.
     */
    public int letterToPosition(char c) {
        int firstIndex;
        // '☆' marks the important-contacts section
        if (c == '\u2606') {
            firstIndex = firstImportantContactIndex < 0 ? -1 : firstImportantContactIndex + mListView.getHeaderViewsCount();
        } else {
            Integer position = letterPositionMap.get(c);
            firstIndex = position == null ? -1 : position + mListView.getHeaderViewsCount();
        }
        return firstIndex;
    }

    /**
     * Rebuilds all rows and the section bookkeeping, treating null lists as empty, then refreshes
     * the list.
     */
    public void setDatas(List<ContactInfoWrapper> importantContactList, List<ContactInfoWrapper> frequentContactList) {
        if (datas == null) {
            datas = new ArrayList<>();
        }
        if (importantContactList == null) {
            importantContactList = new ArrayList<>();
        }
        if (frequentContactList == null) {
            frequentContactList = new ArrayList<>();
        }
        datas.clear();
        datas.addAll(importantContactList);
        // The regrouped list is what goes into datas, so the letter map is computed from the same
        // order the rows are shown in.
        frequentContactList = ContactUtil.groupContactsByFirstChar(frequentContactList);
        datas.addAll(frequentContactList);

        importantContactCount = importantContactList.size();
        if (importantContactCount == 0) {
            firstImportantContactIndex = -1;
        } else {
            firstImportantContactIndex = 0;
        }
        letterPositionMap = letterPositionMap(frequentContactList);

        // The map is computed from the frequent list alone, so each start index is moved past the
        // important rows; with 3 important contacts, a group starting at 0 moves to 3.
        if (importantContactCount > 0) {
            Set<Map.Entry<Character, Integer>> entrySet = letterPositionMap.entrySet();
            for (Map.Entry<Character, Integer> entry : entrySet) {
                entry.setValue(entry.getValue() + importantContactCount);
            }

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
    public Object getItem(int i) {
        return datas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Views are recycled, so every visibility, color and listener that can differ between rows is
     * set again on each bind.
     */
    @Override
    public View getView(final int pos, View view, ViewGroup viewGroup) {
        final ContactInfoWrapper contactInfoWrapper = (ContactInfoWrapper) getItem(pos);
        ViewHolder holder;
        if (view == null) {
            view = layoutInflater.inflate(R.layout.item_frequent_contact, viewGroup, false);
            holder = new ViewHolder();
            holder.convertView = view;
            holder.userCb = (CheckBox) holder.convertView.findViewById(R.id.muliple_select_user_item_cb);
            holder.nameTv = (TextView) holder.convertView.findViewById(R.id.muliple_select_user_name_tv);
            holder.emailTv = (TextView) holder.convertView.findViewById(R.id.muliple_select_user_email_tv);

            holder.topDividerView = holder.convertView.findViewById(R.id.top_divider_view);

            holder.contactImgHead = (AvatarCircleView) holder.convertView.findViewById(R.id.contact_img_head);
            holder.tvUsedLormerel = (TextView) holder.convertView.findViewById(R.id.tv_used_lormerel);

            holder.groupLetterLl = (LinearLayout) holder.convertView.findViewById(R.id.group_letter_ll);
            holder.groupLetterTv = (TextView) holder.convertView.findViewById(R.id.group_letter_hint_tv);
            holder.importantHeaderLl = (LinearLayout) holder.convertView.findViewById(R.id.important_header_ll);
            holder.swipeRightLayout = (SwipeRightLayout) holder.convertView.findViewById(R.id.swipe_wrapper);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
            holder.convertView = view;
        }

        holder.nameTv.setText(contactInfoWrapper.getShowName());
        holder.contactImgHead.setUserAvatarUrl(contactInfoWrapper.getEmail(), contactInfoWrapper.getDisplayName(), contactInfoWrapper.getAvatarUrl_S());
        holder.emailTv.setText(contactInfoWrapper.contactInfo.getEmail());
        holder.tvUsedLormerel.setVisibility(View.GONE);
        if (mWorkMode == FrequentContactFragment.WorkMode.Show) {
            holder.userCb.setVisibility(View.GONE);
        } else if (mWorkMode == FrequentContactFragment.WorkMode.Select) {
            holder.userCb.setVisibility(View.VISIBLE);

            // A row counts as selected when its email is among the selector's selected mails; this
            // sets the check state and switches both text colors to the highlight variant.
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

        // The listener is replaced on each bind so that a recycled checkbox toggles the contact
        // now shown, not the one it was first created for.
        holder.userCb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = contactInfoWrapper.contactInfo.getEmail();
                mContactSelector.toggleSelect(email);
            }
        });
        // Rows before importantContactCount belong to the important section, which only shows its
        // header on its first row and never shows a letter header.
        if (pos < importantContactCount) {
            holder.groupLetterLl.setVisibility(View.GONE);
            if (pos == firstImportantContactIndex) {
                holder.importantHeaderLl.setVisibility(View.VISIBLE);
                holder.topDividerView.setVisibility(View.GONE);
            } else {
                holder.importantHeaderLl.setVisibility(View.GONE);
                holder.topDividerView.setVisibility(View.VISIBLE);
            }
        } else {
            holder.importantHeaderLl.setVisibility(View.GONE);
            // The group character comes from the email's first character in title case, and
            // anything that is not an ASCII capital falls into '#'; "bob@x" gives 'B', "7a@x"
            // gives '#'.
            char firstLetter = contactInfoWrapper.contactInfo.getEmail().charAt(0);
            firstLetter = Character.toTitleCase(firstLetter);
            if (!CharUtils.isAsciiAlphaUpper(firstLetter)) {
                firstLetter = '#';
            }
            Integer position = letterPositionMap.get(firstLetter);
            // The letter header appears only on the row whose index is the stored start of its
            // group; the later rows of that group show the top divider instead.
            if (position == pos) {
                holder.groupLetterLl.setVisibility(View.VISIBLE);
                holder.groupLetterTv.setText("" + firstLetter);
                holder.topDividerView.setVisibility(View.GONE);
            } else {
                holder.groupLetterLl.setVisibility(View.GONE);
                holder.topDividerView.setVisibility(View.VISIBLE);
            }
        }

        // Each callback returns false, so the row's swipe layout cannot be swiped or dragged in
        // either direction.
        holder.swipeRightLayout.setmSwipeDetector(new SwipeRightLayout.SwipeDetector() {
            @Override
            public boolean canSwipe() {
                return false;
            }

            @Override
            public boolean canDragToLeft() {
                return false;
            }

            @Override
            public boolean canDragToRight() {
                return false;
            }
        });

        return view;
    }

    public void setmContactSelector(ContactSelector mContactSelector) {
        this.mContactSelector = mContactSelector;
    }

    @Override
    public boolean isGroupHeader(int realPosition) {// 判断是否是分组的首个位置
        boolean result = false;
        if (letterPositionMap != null) {
            int position = realPosition - mListView.getHeaderViewsCount();
            if (position < importantContactCount) {
                if (importantContactCount > 0 && position == firstImportantContactIndex) {
                    result = true;
                }
            } else {
                Collection<Integer> c = letterPositionMap.values();
                result = c.contains(position);
            }
        }
        return result;
    }

    @Override
    public int getStickyHeaderViewResorceId(int realPosition) {
        int position = realPosition - mListView.getHeaderViewsCount();
        return position < importantContactCount ? R.id.important_header_ll : R.id.group_letter_ll;
    }

    /**
     * Returns the live list that the adapter itself holds, not a copy.
     */
    public List<ContactInfoWrapper> getDatas() {
        return datas;
    }

    /**
     * listview item 对应的对象
     */
    static class ViewHolder {
        /**
         * Kept up to date on each bind so it always points to the row view being filled.
         */
        View convertView; // 整个item
        View topDividerView;

        LinearLayout importantHeaderLl;
        LinearLayout groupLetterLl;
        TextView groupLetterTv;

        CheckBox userCb;
        TextView nameTv; // 联系人名称
        TextView emailTv; // 联系人邮箱
        AvatarCircleView contactImgHead; // 联系人头像
        TextView tvUsedLormerel;

        SwipeRightLayout swipeRightLayout;

    }
}
