/*
 * Binds a list of contacts to a ListView as alphabetical groups, with a sticky letter header,
 * optional selection checkboxes, an invite label and a swipe menu for marking a contact important
 * or deleting it. setDatas reorders the contacts by first character through ContactUtil, rebuilds
 * the letter-to-first-position map and sends the letters present to the fragment's index bar.
 * isGroupHeader, letterToPosition and getView all read that map, converting between adapter
 * positions and ListView positions by the list's header view count. In Select mode, the checked
 * state comes from the ContactSelector, which setmContactSelector must supply before any row is
 * bound.
 */
package cn.lormerel.ares.contact.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import cn.lormerel.ares.contact.ui.fragment.SameDomainContactFragment;
import cn.lormerel.ares.contact.ui.fragment.SameDomainContactFragment.WorkMode;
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

public class SameDomainContactAdapter extends BaseContactSelectorAdapter implements StickyHeaderListView.StickyHeaderListAdapter {

    private Context mContext;
    /**
     * Holds the grouped, reordered list built by setDatas, not the list the caller passed in;
     * before the first setDatas it is empty, so getCount returns 0.
     */
    private List<ContactInfoWrapper> datas = new ArrayList<ContactInfoWrapper>();
    private LayoutInflater layoutInflater;
    /**
     * Maps each group character to the adapter position of its first contact; it stays null until
     * setDatas runs.
     */
    private Map<Character, Integer> letterPositionMap;
    private WorkMode mWorkMode;
    private ContactSelector mContactSelector;
    private SameDomainContactFragment mSameDomainContactFragment;
    private ListView mListView;
    private Account mAccount;
    private ContactManager mContactManager;
    //高亮显示的颜色
    private int[] mNameHighLightColor;
    /**
     * Each colour pair stores the normal colour at index 0 and the highlight colour used for
     * selected rows at index 1.
     */
    private int[] mEmailHighLightColor;

    public SameDomainContactAdapter(Context context, WorkMode workMode, SameDomainContactFragment sameDomainContactFragment,
                                    ListView listView) {
        layoutInflater = LayoutInflater.from(context);
        mContext = context;
        mWorkMode = workMode;
        mSameDomainContactFragment = sameDomainContactFragment;
        mListView = listView;
        mAccount = AccountManager.getInstance(context).getDefaultAccount();
        mContactManager = ContactManager.getInstance();
        mNameHighLightColor = new int[2];
        mNameHighLightColor[0] = context.getResources().getColor(R.color.contact_name_color_normal);
        mNameHighLightColor[1] = context.getResources().getColor(R.color.contact_name_color_highlight);
        mEmailHighLightColor = new int[2];
        mEmailHighLightColor[0] = context.getResources().getColor(R.color.contact_email_color_normal);
        mEmailHighLightColor[1] = context.getResources().getColor(R.color.contact_email_color_highlight);
    }

    /**
     * The sticky header list passes ListView positions, which count header views, while the map
     * stores adapter positions. With one header view, ListView position 5 is checked as adapter
     * position 4. A position is a group header only if it is the first row of some letter, and the
     * answer is false while no data has been set.
     */
    @Override
    public boolean isGroupHeader(int position) {
        boolean isFirst = false;
        if(letterPositionMap != null){
            position = position - mListView.getHeaderViewsCount();
            Collection<Integer> letterPosSet =  letterPositionMap.values();
            isFirst = letterPosSet.contains(position);
        }
        return isFirst;
    }

    @Override
    public int getStickyHeaderViewResorceId(int position) {
        return R.id.group_letter_ll;
    }

    /**
     * Does the reverse conversion for the index bar by adding the header count to the letter's
     * adapter position, so 'C' at adapter position 7 with one header becomes 8. It returns -1 when
     * the letter has no group, and it reads the map directly, so setDatas must have run first.
     */
    public int letterToPosition(char c){
        Integer position = letterPositionMap.get(c);
        int newPos = -1;
        if(position != null){
            newPos = position + mListView.getHeaderViewsCount();
        }
        return newPos;
    }

    /**
     * A null list is treated as empty, so the map is always built and the index bar gets an empty
     * string instead of stale letters. The reordering has to happen before the map is built,
     * because the map's positions refer to the reordered list.
     */
    public void setDatas(List<ContactInfoWrapper> _datas) {
        if (_datas == null) {
            _datas = new ArrayList<>();
        }
        this.datas = ContactUtil.groupContactsByFirstChar(_datas);
        letterPositionMap = letterPositionMap(datas);

        if(mSameDomainContactFragment != null && letterPositionMap.size() > 0){
            StringBuilder stringBuilder = new StringBuilder();
            for(Character character : letterPositionMap.keySet()){
                stringBuilder.append(character);
            }

            // The map's keys may come back in any order, so the collected letters are put in
            // alphabetical order by ContactUtil before they reach the index bar.
            String newLetterStr = ContactUtil.toAlphabeticalString(stringBuilder.toString());
            mSameDomainContactFragment.updateIndexViewLetters(newLetterStr);

        }else if(mSameDomainContactFragment != null){
            mSameDomainContactFragment.updateIndexViewLetters("");
        }


        // Runs last so the ListView redraws only after both the data and the map are consistent.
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
        // The row position serves as the id, so ids describe places in the list rather than
        // particular contacts.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ContactInfoWrapper contactInfoWrapper = (ContactInfoWrapper) getItem(position);
        final ViewHolder holder;
        // Inflates a row and looks up its child views only once; recycled rows get their holder
        // back from the view tag. Each view below is set again on every bind, listeners included,
        // so a recycled row never keeps state or clicks from the contact it showed before.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_same_domain_contact, null);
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
            holder = (ViewHolder) convertView.getTag();
            holder.convertView = convertView;
        }
        holder.nameTv.setText(contactInfoWrapper.getShowName());
        holder.contactImgHead.setUserAvatarUrl(contactInfoWrapper.getEmail(),
                contactInfoWrapper.getDisplayName(),
                contactInfoWrapper.getAvatarUrl_S());
        holder.emailTv.setText(contactInfoWrapper.contactInfo.getEmail());
        // The invite label is hidden both for contacts who already use the app and for the account
        // owner's own address.
        if (contactInfoWrapper.isUsedLormeRel() || mAccount.getEmail().equals(contactInfoWrapper.getEmail())) {
            holder.tvUsedLormerel.setVisibility(View.GONE);
        }else{
            holder.tvUsedLormerel.setVisibility(View.VISIBLE);
            holder.tvUsedLormerel.setText(R.string.invite_to_use);
        }

        holder.tvUsedLormerel.setOnClickListener((View v) -> {
            if (!contactInfoWrapper.isUsedLormeRel()) {
                MobclickAgent.onEvent(mContext, "contactlist_invite");
                InviteDialog.showInviteDialog(mContext, mAccount.getEmail(),
                        mAccount.getNickName(), contactInfoWrapper.getEmail(),
                        contactInfoWrapper.getShowName());
            }
        });

        // In Show mode the checkbox is hidden and the text colours are not changed; in Select mode
        // the checkbox state and the colours follow whether the selector's mail set contains this
        // email.
        if (mWorkMode == WorkMode.Show) {
            holder.userCb.setVisibility(View.GONE);
        } else if (mWorkMode == WorkMode.Select) {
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
        // The click only switches this email in the selector; the checkbox and colours are updated
        // on a later bind.
        holder.userCb.setOnClickListener((View v) -> {
            String mail = contactInfoWrapper.contactInfo.getEmail();
            mContactSelector.toggleSelect(mail);
        });
        // The group character is the first character of the email, in title case, not the display
        // name, which matches how the map was built. For "bob@…" it is 'B'; a digit, a symbol or a
        // non-ASCII letter such as 'É' falls into '#'.
        char groupChar = Character.toTitleCase((contactInfoWrapper.contactInfo.getEmail()).charAt(0));
        if (!CharUtils.isAsciiAlphaUpper(groupChar)) {
            groupChar = '#';
        }
        //绘制同字母一组效果
        if (letterPositionMap != null && letterPositionMap.get(groupChar) == position) {
            //这分组显示
            holder.groupLetterLl.setVisibility(View.VISIBLE);
            holder.groupLetterTv.setText(groupChar + "");
            holder.topDividerView.setVisibility(View.GONE);
        } else {
            holder.groupLetterLl.setVisibility(View.GONE);
            holder.topDividerView.setVisibility(View.VISIBLE);
        }
        // A recycled row may have been left swiped open, so it is closed before it shows another
        // contact.
        holder.mSwipeRightLayout.close();
        // Rows may only be dragged to the left, which reveals the two right-side menu items.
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
        // A tap on the row opens the contact detail screen, which gets the email under the
        // "contact_email" extra.
        holder.mSwipeRightLayout.setOnClickListener((View v) -> {
            Intent intent = new Intent(mContext, ContactInfoActivity.class);
            intent.putExtra("contact_email", contactInfoWrapper.contactInfo.getEmail());
            mContext.startActivity(intent);
        });

        if (contactInfoWrapper.isImportant()) {
            holder.mSwipeRightMenu_1.setText(mContext.getString(R.string.mc_contact_cancel_contact_important));
        } else {
            holder.mSwipeRightMenu_1.setText(mContext.getString(R.string.mc_contact_set_contact_important));
        }
        // Sends the opposite of the current flag, so the same menu item both sets and clears the
        // important mark; its label was chosen above from that same flag.
        holder.mSwipeRightMenuLayout_1.setOnClickListener((View v) -> {
            if (contactInfoWrapper.isImportant()) {
                MobclickAgent.onEvent(mContext, "contactlist_cancel_important");
            } else {
                MobclickAgent.onEvent(mContext, "contactlist_set_important");
            }
            mContactManager.setContactImportant(contactInfoWrapper.contactInfo.getEmail(), !contactInfoWrapper.isImportant(), mAccount);
        });

        // Deletes the contact by email for the default account; the list is not refreshed here.
        holder.mSwipeRightMenuLayout_2.setOnClickListener((View v) -> {
            MobclickAgent.onEvent(mContext, "contactlis_delete_contact");
            mContactManager.deleteContact(contactInfoWrapper.contactInfo.getEmail(), null, mAccount);
        });

        return convertView;
    }

    @Override
    public void setmContactSelector(ContactSelector mContactSelector) {
        this.mContactSelector = mContactSelector;
    }


    /**
     * Caches a row's child views so that getView does not look them up again on recycled rows.
     */
    static class ViewHolder {
        TextView nameTv;
        TextView emailTv;
        CheckBox userCb;
        TextView tvUsedLormerel;
        AvatarCircleView contactImgHead;
        View convertView;
        View topDividerView;
        RelativeLayout mSwipeRightMenuLayout_1;
        RelativeLayout mSwipeRightMenuLayout_2;
        TextView mSwipeRightMenu_1;
        LinearLayout groupLetterLl;
        TextView groupLetterTv;
        SwipeRightLayout mSwipeRightLayout;

    }

    /**
     * Returns the live grouped list, so its indexes match getItem and the map's positions.
     */
    public List<ContactInfoWrapper> getDatas() {
        return datas;
    }
}
