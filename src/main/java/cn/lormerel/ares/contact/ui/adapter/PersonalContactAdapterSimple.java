/*
 * Shows a contact list for a ListView, either as a plain list or with a checkbox per row for
 * picking contacts. setDatas groups and sorts the contacts through ContactUtil and rebuilds a map
 * from first letter to list index. getView uses that map to show a letter header only above the
 * first row of each group, and letterToPosition uses it to turn a letter into a scroll position.
 * In Select mode, the checked state and text colours come from the ContactSelector, which must be
 * set through setmContactSelector before rows are drawn or clicked.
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
import cn.lormerel.ares.contact.ui.fragment.PersonalContactFragment;
import cn.lormerel.ares.contact.ui.interfaces.ContactSelector;
import cn.lormerel.ares.contact.utils.ContactUtil;
import cn.lormerel.ares.framework.view.AvatarCircleView;
import cn.lormerel.ares.framework.view.swipemenu.SwipeRightLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.CharUtils;

public class PersonalContactAdapterSimple extends BaseAdapter {

    private LayoutInflater layoutInflater;

    private List<ContactInfoWrapper> datas = new ArrayList<>();

    /**
     * Fixed at construction; it decides whether getView shows or hides the checkbox and the
     * selection colours.
     */
    private PersonalContactFragment.WorkMode mWorkMode ;
    //名字、邮箱的高亮色
    private int[] mNameHighLightColor ;
    /**
     * Each colour pair holds the normal colour at index 0 and the highlight colour at index 1.
     */
    private int[] mEmailHighLightColor ;
    private Context context;
    private ContactSelector mContactSelector;

    /**
     * Kept only to read its header count, so that an adapter index can be turned into a ListView
     * position.
     */
    private ListView mListView;


    public PersonalContactAdapterSimple(Context context, PersonalContactFragment.WorkMode mode,
             ListView listView) {
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.mWorkMode = mode;
        this.mListView = listView;
        mNameHighLightColor = new int[]{context.getResources().getColor(R.color.contact_name_color_normal),
               context.getResources().getColor(R.color.contact_name_color_highlight)};
        mEmailHighLightColor = new int[]{context.getResources().getColor(R.color.contact_email_color_normal),
                context.getResources().getColor(R.color.contact_email_color_highlight)};
    }

    /**
     * Looks up the adapter index of the first contact under the letter, then adds the ListView's
     * header count. For example, with letter 'C' at index 7 and one header, it returns 8. It
     * returns -1 when no contact falls under that letter.
     */
    public int letterToPosition(char theChar){
        Integer index = letterPositionMap.get(theChar);
        if(index == null){
            return -1;
        }else {
            return index + mListView.getHeaderViewsCount();
        }
    }

    /**
     * 设置数据集合
     * @param informs
     */
    public void setDatas(List<ContactInfoWrapper> informs) {
        //分类数据并且排序
        datas = ContactUtil.groupContactsByFirstChar(informs == null ? new ArrayList<ContactInfoWrapper>() : informs);
        // The map is rebuilt from the grouped list before notifying, so every redraw compares
        // positions in the new order.
        letterPositionMap = letterPositionMap(datas);
        notifyDataSetChanged();
    }


    /**
     * Built by setDatas from the grouped list; it stays null until setDatas has run once.
     */
    private Map<Character,Integer> letterPositionMap;
    private Map<Character,Integer> letterPositionMap(List<ContactInfoWrapper> sourceDatas){
        return ContactUtil.letterPositionMap(sourceDatas);
    }

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    static class ViewHolder {

        View convertView;
        CheckBox userCb;
        TextView nameTv;
        TextView emailTv;
        TextView groupLetterTv;
        LinearLayout groupLetterLl;
        AvatarCircleView contactImgHead;
        TextView tvUsedLormerel;
        SwipeRightLayout swipeRightLayout;
        View topDividerView;//分割头像与其他内容的view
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
        // The position is the id, so ids are not stable when setDatas changes the order.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ContactInfoWrapper contactInfoWrapper = (ContactInfoWrapper) getItem(position);

        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_personal_contact, null);
            viewHolder = new ViewHolder();
            viewHolder.convertView = convertView;
            viewHolder.userCb = (CheckBox) viewHolder.convertView.findViewById(R.id.muliple_select_user_item_cb);
            viewHolder.nameTv = (TextView) viewHolder.convertView.findViewById(R.id.muliple_select_user_name_tv);
            viewHolder.emailTv = (TextView) viewHolder.convertView.findViewById(R.id.muliple_select_user_email_tv);
            viewHolder.topDividerView = (View) viewHolder.convertView.findViewById(R.id.top_divider_view);
            viewHolder.contactImgHead = (AvatarCircleView) viewHolder.convertView.findViewById(R.id.contact_img_head);
            viewHolder.tvUsedLormerel = (TextView) viewHolder.convertView.findViewById(R.id.tv_used_lormerel);
            viewHolder.groupLetterLl = (LinearLayout) viewHolder.convertView.findViewById(R.id.group_letter_ll);
            viewHolder.groupLetterTv = (TextView) viewHolder.convertView.findViewById(R.id.group_letter_hint_tv);
            viewHolder.swipeRightLayout = (SwipeRightLayout) viewHolder.convertView.findViewById(R.id.swipe_wrapper);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            // The tag holds the cached child views, so only the row reference is set again.
            viewHolder.convertView = convertView;
        }
        viewHolder.nameTv.setText(contactInfoWrapper.getShowName());
        viewHolder.contactImgHead.setUserAvatarUrl(contactInfoWrapper.getEmail(),
                contactInfoWrapper.getDisplayName(), contactInfoWrapper.getAvatarUrl_S());

        viewHolder.emailTv.setText(contactInfoWrapper.contactInfo.getEmail());

        // Hidden on every row, including recycled ones.
        viewHolder.tvUsedLormerel.setVisibility(View.GONE);

        if (mWorkMode == PersonalContactFragment.WorkMode.Show) {
            viewHolder.userCb.setVisibility(View.GONE);
        } else if (mWorkMode == PersonalContactFragment.WorkMode.Select) {
            viewHolder.userCb.setVisibility(View.VISIBLE);
            //根据是否选中,设置文字颜色
            if (mContactSelector.getSelectedMail().contains(contactInfoWrapper.contactInfo.getEmail())){
                viewHolder.userCb.setChecked(true);
                viewHolder.nameTv.setTextColor(mNameHighLightColor[1]);
                viewHolder.emailTv.setTextColor(mEmailHighLightColor[1]);
            }else {
                viewHolder.userCb.setChecked(false);
                viewHolder.nameTv.setTextColor(mNameHighLightColor[0]);
                viewHolder.emailTv.setTextColor(mEmailHighLightColor[0]);
            }
        }

        // The listener is set again on every bind, so a recycled checkbox toggles the contact it
        // now shows and not the one it showed before.
        viewHolder.userCb.setOnClickListener(v -> {
            String mail = contactInfoWrapper.contactInfo.getEmail();
            mContactSelector.toggleSelect(mail);
        });


        //首字母排序：联系人以 A~Z#（其中#代表除了A-Z之外的特殊字符合并汇总为#） 进行首字母列表展示：
        //处理首字母
        char firstLetter = Character.toTitleCase(contactInfoWrapper.contactInfo.getEmail().charAt(0));
        if (!CharUtils.isAsciiAlphaUpper(firstLetter)) {
            firstLetter = '#';
        }
        //更新分组首字母
        if (letterPositionMap != null && letterPositionMap.get(firstLetter) == position) {
            viewHolder.groupLetterLl.setVisibility(View.VISIBLE);
            viewHolder.groupLetterTv.setText("" + firstLetter);
            viewHolder.topDividerView.setVisibility(View.GONE);//头像的分割线先隐藏
        } else {
            viewHolder.groupLetterLl.setVisibility(View.GONE);
            viewHolder.topDividerView.setVisibility(View.VISIBLE);
        }

        // Each of the three checks returns false, so swiping is turned off for every contact row.
        viewHolder.swipeRightLayout.setmSwipeDetector(new SwipeRightLayout.SwipeDetector() {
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

    /**
     * Must be called before the list draws rows in Select mode and before any checkbox is clicked,
     * because getView and the click listener both read this selector.
     */
    public void setmContactSelector(ContactSelector mContactSelector) {
        this.mContactSelector = mContactSelector;
    }

    /**
     * Returns the grouped, sorted list that the adapter displays, not the list passed to setDatas.
     */
    public List<ContactInfoWrapper> getDatas() {
        return datas;
    }
}
