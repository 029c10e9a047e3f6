/*
 * Shows the contacts that share the user's mail domain as a list grouped by the first letter of
 * each email, with a letter header on the first row of each group. setDatas runs the source list
 * through ContactUtil to get the grouped rows and a letter-to-position map, then refreshes the
 * list. getView fills a recycled row from the current data and reads selection state from the
 * ContactSelector. Clicking a row or its checkbox sends the email to the selector to toggle it.
 * Rows cannot be swiped. The work mode given at construction decides whether checkboxes and
 * highlight colours are used.
 */
package cn.lormerel.ares.contact.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.lormerel.ares.contact.R;
import cn.lormerel.ares.contact.models.ContactInfoWrapper;
import cn.lormerel.ares.contact.ui.fragment.SameDomainContactFragment;
import cn.lormerel.ares.contact.ui.interfaces.ContactSelector;
import cn.lormerel.ares.contact.utils.ContactUtil;
import cn.lormerel.ares.framework.view.AvatarCircleView;
import cn.lormerel.ares.framework.view.swipemenu.SwipeRightLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.CharUtils;

/**
 * 同一域名邮箱的用户联系人列表:简化的适配器
 *
 *
 */
public class SameDomainContactAdapterSimple extends BaseContactSelectorAdapter {

    /**
     * Maps each group letter to the position of the row that should show that letter's header;
     * getView shows a header only where the map's value for a row's letter equals that row's
     * position. It stays null until setDatas runs, and getView checks for that.
     */
    private Map<Character, Integer> letterPositionMap;

    // 联系人数据
    private List<ContactInfoWrapper> datas = new ArrayList<>();
    // 布局
    private LayoutInflater layoutInflater;
    // 上下文实例
    private Context context;
    // 工作模式
    private SameDomainContactFragment.WorkMode mWorkMode;
    /**
     * Holds the shared selection state: getView reads getSelectedMail() from it, and the click
     * listeners call toggleSelect on it. It must be set through setmContactSelector before rows
     * are bound in Select mode and before any row is clicked.
     */
    private ContactSelector mContactSelector;
    // 名称、邮箱文字的颜色:[0] 普通,[1] 选中高亮
    private int[] mNameHighLightColor;
    private int[] mEmailHighLightColor;

    /**
     * Looks up the normal and highlight colours once here, so getView only indexes the arrays and
     * never reads resources while the list scrolls.
     */
    public SameDomainContactAdapterSimple(Context context, SameDomainContactFragment.WorkMode workMode, ListView listView) {
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.mWorkMode = workMode;
        this.mNameHighLightColor = new int[2];
        mNameHighLightColor[0] = context.getResources().getColor(R.color.contact_name_color_normal);
        mNameHighLightColor[1] = context.getResources().getColor(R.color.contact_name_color_highlight);
        this.mEmailHighLightColor = new int[2];
        mEmailHighLightColor[0] = context.getResources().getColor(R.color.contact_email_color_normal);
        mEmailHighLightColor[1] = context.getResources().getColor(R.color.contact_email_color_highlight);
    }

    /**
     * A null source becomes an empty list, so getCount returns 0 instead of failing. The position
     * map is always rebuilt from the newly grouped list, so header positions match the rows
     * actually shown. Calling this again replaces the data and map entirely.
     */
    public void setDatas(List<ContactInfoWrapper> sourceData) {
        // 按首字母分组
        if (sourceData == null)
            sourceData = new ArrayList<>();
        this.datas = ContactUtil.groupContactsByFirstChar(sourceData);
        this.letterPositionMap = letterPositionMap(datas);
        notifyDataSetChanged();
    }

    private Map<Character,Integer> letterPositionMap(List<ContactInfoWrapper> datas){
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
        // The id is the row index, so it does not follow a contact after setDatas reorders the
        // list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Uses the view-holder pattern: views are looked up only when a row is inflated, and a
        // recycled row reuses the holder stored in its tag. Because a recycled row keeps the state
        // of whatever it showed before, every field that can vary is set again on each bind.
        final ContactInfoWrapper contactInfoWrapper = (ContactInfoWrapper) getItem(position);
        ViewHolder holder;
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
            holder.swipeRightLayout = (SwipeRightLayout) holder.convertView.findViewById(R.id.swipe_wrapper);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            holder.convertView = convertView;
        }
        holder.nameTv.setText(contactInfoWrapper.getShowName());
        holder.contactImgHead.setUserAvatarUrl(contactInfoWrapper.getEmail(),contactInfoWrapper.getDisplayName(),contactInfoWrapper.getAvatarUrl_S());
        holder.emailTv.setText(contactInfoWrapper.contactInfo.getEmail());
        // This label is hidden on every row this adapter binds.
        holder.tvUsedLormerel.setVisibility(View.GONE);
        // Show mode only hides the checkbox and leaves the text colours as they are; in Select
        // mode the checked state and both colours come from whether the selector currently holds
        // this email.
        if (mWorkMode == SameDomainContactFragment.WorkMode.Show) {
            holder.userCb.setVisibility(View.GONE);
        }
        else if (mWorkMode == SameDomainContactFragment.WorkMode.Select) {
            holder.userCb.setVisibility(View.VISIBLE);
            if (mContactSelector.getSelectedMail().contains(contactInfoWrapper.contactInfo.getEmail())) {
                holder.userCb.setChecked(true);
                holder.nameTv.setTextColor(mNameHighLightColor[1]);
                holder.emailTv.setTextColor(mEmailHighLightColor[1]);
            }
            else {
                holder.userCb.setChecked(false);
                holder.nameTv.setTextColor(mNameHighLightColor[0]);
                holder.emailTv.setTextColor(mEmailHighLightColor[0]);
            }
        }
        // The listener is attached again on every bind, so it captures this position's contact and
        // not the contact a recycled row showed before.
        holder.userCb.setOnClickListener(v->{
                String mail = contactInfoWrapper.contactInfo.getEmail();
                mContactSelector.toggleSelect(mail);
        });

        //分组字母:取邮箱首字母
        char currentLetter = Character.toTitleCase(contactInfoWrapper.contactInfo.getEmail().charAt(0));
        if (!CharUtils.isAsciiAlphaUpper(currentLetter)) {
            currentLetter = '#';    //非字母使用 # 说明
        }
        // The header appears only on the row whose position is the one the map holds for its
        // letter. With contacts at rows 0–2 starting with 'A', only row 0 shows "A". The other two
        // show the top divider, which is hidden on header rows.
        if (letterPositionMap !=null && letterPositionMap.get(currentLetter) == position) {
            holder.groupLetterLl.setVisibility(View.VISIBLE);
            holder.groupLetterTv.setText(currentLetter+"");
            holder.topDividerView.setVisibility(View.GONE);
        } else {
            holder.groupLetterLl.setVisibility(View.GONE);
            holder.topDividerView.setVisibility(View.VISIBLE);
        }

        //点击切换选中,禁止侧滑
        holder.swipeRightLayout.setOnClickListener(v->{
                String mail = contactInfoWrapper.contactInfo.getEmail();
                mContactSelector.toggleSelect(mail);
        });
        // All three checks return false, so the swipe wrapper never opens a swipe menu and only
        // passes clicks to the listener above.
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

        return convertView;
    }

    static class ViewHolder {

        TextView groupLetterTv;

        LinearLayout groupLetterLl;

        View convertView;
        TextView nameTv;
        TextView emailTv;
        CheckBox userCb;
        AvatarCircleView contactImgHead;
        TextView tvUsedLormerel;
        View topDividerView;
        SwipeRightLayout swipeRightLayout;
    }

    @Override
    public void setmContactSelector(ContactSelector mContactSelector) {
        this.mContactSelector = mContactSelector;
    }

    public List<ContactInfoWrapper> getDatas() {
        return datas;
    }
}
