/*
 * Shows a department tree of EISNode objects as a flat, indented list. refreshVisibleNodes asks
 * EISTreeHelper for the visible subset of the full tree, and getView draws each entry either as a
 * group row (arrow, name, member count, group checkbox) or as a person row (name, email, avatar,
 * invite link, checkbox, swipe menu). The work mode decides the behaviour. In Show mode, taps open
 * the contact's details and a left swipe offers the important toggle. In Select mode, taps toggle
 * emails through the ContactSelector, so setmContactSelector has to be called before Select rows
 * are drawn or tapped. The adapter makes itself the ListView's item click listener; tapping a
 * group flips its expand flag and rebuilds the visible list.
 */
package cn.lormerel.ares.contact.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.contact.R;
import cn.lormerel.ares.contact.business.ContactManager;
import cn.lormerel.ares.contact.business.listener.ContactInfoListener;
import cn.lormerel.ares.contact.models.ContactInfo;
import cn.lormerel.ares.contact.models.ContactRemarkInfo;
import cn.lormerel.ares.contact.models.eis.EISNode;
import cn.lormerel.ares.contact.models.eis.EISTreeHelper;
import cn.lormerel.ares.contact.ui.activity.ContactInfoActivity;
import cn.lormerel.ares.contact.ui.fragment.EISContactFragment;
import cn.lormerel.ares.contact.ui.interfaces.ContactSelector;
import cn.lormerel.ares.contact.utils.AndroidUtil;
import cn.lormerel.ares.framework.ui.dialog.InviteDialog;
import cn.lormerel.ares.framework.view.AvatarCircleView;
import cn.lormerel.ares.framework.view.swipemenu.SwipeRightLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EISContactAdapter extends BaseContactSelectorAdapter implements AdapterView.OnItemClickListener {

    private LayoutInflater layoutInflater;

    /**
     * The rows actually shown, derived from nodes. Positions in getCount, getItem, getView and
     * onItemClick all index into this list.
     */
    private List<EISNode> visibleNodes;
    private ListView listView;
    /**
     * The full tree, including collapsed members; onContactInfoChanged scans this list, not just
     * the visible rows.
     */
    private List<EISNode> nodes;

    /**
     * Reassigned on every getView call, so it only refers to the row being bound during that call;
     * the click listeners capture the node, not this holder.
     */
    private ViewHolder mHolder = null;

    /**
     * Left padding in pixels per tree level; for example, a node at level 2 is indented by 100
     * pixels.
     */
    private int NODE_LEFT_PADDING = 50;

    private ContactSelector mContactSelector;

    private EISContactFragment.WorkMode mWorkMode;

    /**
     * Index 0 holds the normal colour and index 1 the highlight used for selected rows; the email
     * array follows the same layout.
     */
    private int[] mNameHighLightColor;
    private int[] mEmailHighLightColor;

    private Context mContext;

    private Account mAccount;
    private ContactManager mContactManager;
    private AccountManager mAccountManager;

    public EISContactAdapter(Context context, List<EISNode> nodes, ListView listView, EISContactFragment.WorkMode workMode) {
        layoutInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.nodes = nodes;
        this.listView = listView;
        this.mWorkMode = workMode;
        this.mNameHighLightColor = new int[] {
                context.getResources().getColor(R.color.contact_name_color_normal),
                context.getResources().getColor(R.color.contact_name_color_highlight) };
        this.mEmailHighLightColor = new int[] {
                context.getResources().getColor(R.color.contact_email_color_normal),
                context.getResources().getColor(R.color.contact_email_color_highlight) };
        // Only nodes is needed here, so it can run before the click listener and the managers are
        // set.
        refreshVisibleNodes();

        listView.setOnItemClickListener(this);

        mContactManager = ContactManager.getInstance();
        mAccountManager = AccountManager.getInstance(context);
        // Captured once; a later change of the default account is not seen by this adapter. Its
        // email hides the invite link on the user's own row and serves as the sender in the invite
        // dialog.
        mAccount = mAccountManager.getDefaultAccount();


    }

    /**
     * Lookups run off the main thread; node updates and the redraw are posted back to the UI thread. Modes
     * other than UPDATE are ignored.
     */
    public void onContactInfoChanged(final String email, final ContactInfoListener.ContactInfoChangeMode mode) {
        // Each call starts a new thread, and the tree is read on that thread.
        new Thread() {
            @Override
            public void run() {
                switch (mode) {
                    case UPDATE:
                        // Both lookups run once, before the scan. Every person node whose email
                        // matches then gets its own UI runnable, so an email that appears in
                        // several departments is updated and redrawn once per occurrence.
                        final ContactRemarkInfo contactRemarkInfo = mContactManager
                                .getContactRemarkInfo(email, mAccount);
                        final ContactInfo contactInfo = mContactManager.getContactInfo(email, mAccount);

                        for (final EISNode node : nodes) {
                            // Group nodes are skipped before the email comparison.
                            if (!node.isParent()){
                                if (node.getEmail().equals(email)) {
                                    // 在主线程更新
                                    AndroidUtil.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            node.setRemarkInfo(contactRemarkInfo);
                                            // When no contact info is found, the avatar hash is
                                            // left as it was, but the remark info is still set.
                                            if (contactInfo != null) {
                                                // The contact's own avatar hash wins; the EIS hash
                                                // is used only when the own one is null or empty.
                                                node.setAvatarHash(StringUtils.isEmpty(contactInfo.getAvatarHash()) ? contactInfo.getEisAvatarHash() : contactInfo.getAvatarHash());
                                            }
                                            notifyDataSetChanged();
                                        }
                                    });

                                }

                            }
                        }

                        break;
                }
            }
        }.start();

    }

    /**
     * Swaps in a new tree and recomputes the visible rows; the expand state travels with the nodes
     * themselves.
     */
    public void setNodes(List<EISNode> nodes) {
        this.nodes = nodes;
        refreshVisibleNodes();
    }

    private void refreshVisibleNodes() {
        // The adapter is notified after the swap, so the ListView never reads a stale list size.
        visibleNodes = EISTreeHelper.filterVisibleNodes(nodes);
        notifyDataSetChanged();
    }

    public int getCount() {
        return visibleNodes.size();
    }

    public Object getItem(int position) {
        return visibleNodes.get(position);
    }

    public long getItemId(int position) {
        // The id is just the position, so ids change when groups expand or collapse.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Both the group and the person layout live in one inflated row; later code shows one
            // and hides the other.
            convertView = layoutInflater.inflate(R.layout.item_eis_contact, null);
            mHolder = new ViewHolder();
            mHolder.eisGroupLayout = (RelativeLayout) convertView.findViewById(R.id.layout_eis_group);
            mHolder.mTitle = (TextView) convertView.findViewById(R.id.tv_title);
            mHolder.mImgArrow = (ImageView) convertView.findViewById(R.id.img_arrow);
            mHolder.imgLeader = (ImageView) convertView.findViewById(R.id.img_leader);
            mHolder.mChildCount = (TextView) convertView.findViewById(R.id.tv_count);
            mHolder.groupCheckbox = (CheckBox) convertView.findViewById(R.id.checkbox_group);
            mHolder.mLayoutCheckbox = (LinearLayout) convertView.findViewById(R.id.layout_cb);

            // child in EIS
            mHolder.eisChildLayout = (FrameLayout) convertView.findViewById(R.id.layout_eis_child);
            mHolder.mUserName = (TextView) convertView.findViewById(R.id.tv_user_name);
            mHolder.mUserEmail = (TextView) convertView.findViewById(R.id.tv_user_email);
            mHolder.mUsedLormerel = (TextView) convertView.findViewById(R.id.tv_used_lormerel);
            mHolder.imgHead = (AvatarCircleView) convertView.findViewById(R.id.contact_img_head);
            mHolder.childCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox_child);

            mHolder.mSwipeRightLayout = (SwipeRightLayout) convertView.findViewById(R.id.swipe_wrapper);
            mHolder.mSwipeRightMenuLayout_1 = (RelativeLayout) convertView.findViewById(R.id.swipe_right_menu_1_rl);
            mHolder.mSwipeRightMenu_1 = (TextView) convertView.findViewById(R.id.swipe_right_menu_1_tv);

            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        final EISNode node = visibleNodes.get(position);

        // 非父节点 即 子节点
        if (!node.isParent()) {
            // Recycled rows may last have shown a group, so both visibilities are set every time.
            mHolder.eisGroupLayout.setVisibility(View.GONE);
            mHolder.eisChildLayout.setVisibility(View.VISIBLE);
            // A non-blank position is appended in parentheses; for example, name "Ann" with
            // position "Engineer" shows "Ann(Engineer)".
            if (!StringUtils.isBlank(node.getShowPosition())) {
                mHolder.mUserName.setText(node.getShowName() + "(" + node.getShowPosition() + ")");
            } else {
                mHolder.mUserName.setText(node.getShowName());
            }
            mHolder.mUserEmail.setText(node.getEmail());
            if (node.isLeader()) {
                mHolder.imgLeader.setVisibility(View.VISIBLE);
            } else {
                mHolder.imgLeader.setVisibility(View.GONE);
            }



            // The invite link appears only in Show mode, and only for people who have not used the
            // app and are not the current account's own address.
            if(mWorkMode == EISContactFragment.WorkMode.Show) {
                // 当前user展示的时候不提供 邀请使用
                if (!node.isUsedLormeRel()
                        && !mAccount.getEmail().equals(node.getEmail())) {
                    mHolder.mUsedLormerel.setVisibility(View.VISIBLE);
                    mHolder.mUsedLormerel.setText(R.string.invite_to_use);
                } else {
                    mHolder.mUsedLormerel.setVisibility(View.GONE);
                }
            } else {
                mHolder.mUsedLormerel.setVisibility(View.GONE);
            }



            // The listener is attached even while the link is hidden, and isUsedLormeRel is
            // checked again at click time.
            mHolder.mUsedLormerel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if(!node.isUsedLormeRel()){
                        InviteDialog.showInviteDialog(mContext, mAccount.getEmail(), mAccount.getNickName(), node.getEmail(),
                                node.getShowName());
                    }
                }
            });


            // The email and display name are passed along with the small avatar URL.
            mHolder.imgHead.setUserAvatarUrl(node.getEmail(), node.getShowName(), node.getAvatarUrl_S());

            // In Select mode, the checkbox state and the text colours both follow whether the
            // email is in the selector's selected list.
            if(mWorkMode == EISContactFragment.WorkMode.Show){
                mHolder.childCheckBox.setVisibility(View.GONE);
            }else{
                mHolder.childCheckBox.setVisibility(View.VISIBLE);
                if(mContactSelector.getSelectedMail().contains(node.getEmail())){
                    mHolder.childCheckBox.setChecked(true);
                    mHolder.mUserName.setTextColor(mNameHighLightColor[1]);
                    mHolder.mUserEmail.setTextColor(mEmailHighLightColor[1]);
                }else{
                    mHolder.childCheckBox.setChecked(false);
                    mHolder.mUserName.setTextColor(mNameHighLightColor[0]);
                    mHolder.mUserEmail.setTextColor(mEmailHighLightColor[0]);
                }
                // The checkbox's own checked state is not read; the selector's list decides the
                // state the next time the row is bound.
                mHolder.childCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String mail = node.getEmail();
                        mContactSelector.toggleSelect(mail);
                    }
                });
            }
            // A recycled row may have been left swiped open by another contact, so it is closed
            // before reuse.
            mHolder.mSwipeRightLayout.close();

            // Only Show mode allows a left drag that reveals the important menu; Select mode turns
            // swiping off entirely.
            if(mWorkMode == EISContactFragment.WorkMode.Show){
                mHolder.mSwipeRightLayout.setmSwipeDetector(new SwipeRightLayout.SwipeDetector() {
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
            }else{
                mHolder.mSwipeRightLayout.setmSwipeDetector(new SwipeRightLayout.SwipeDetector() {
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
            }
            // In Show mode, a tap opens ContactInfoActivity with the email under CONTACT_EMAIL,
            // the same key ContactInfoFragmentAdapter puts in its pages' arguments. In Select
            // mode, a tap toggles the email just like the checkbox.
            mHolder.mSwipeRightLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mWorkMode == EISContactFragment.WorkMode.Show){
                        Intent intent = new Intent(mContext, ContactInfoActivity.class);
                        intent.putExtra(ContactInfoFragmentAdapter.CONTACT_EMAIL, node
                                .getEmail());
                        mContext.startActivity(intent);
                    }else{
                        String mail = node.getEmail();
                        mContactSelector.toggleSelect(mail);
                    }
                }
            });

            // The menu label offers the opposite of the node's current important flag.
            if (node.isImportant()){
                mHolder.mSwipeRightMenu_1.setText(mContext.getString(R.string.mc_contact_cancel_contact_important));
            }else {
                mHolder.mSwipeRightMenu_1.setText(mContext.getString(R.string.mc_contact_set_contact_important));
            }

            mHolder.mSwipeRightMenuLayout_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The event name depends on the flag before it is flipped.
                    if (node.isImportant())
                        MobclickAgent.onEvent(mContext, "contactlist_cancel_important" );
                    else
                        MobclickAgent.onEvent(mContext, "contactlist_set_important" );

                    // Both the manager call and the local flip read isImportant before it changes.
                    // The stored value and the node therefore end up with the same negated flag,
                    // and the row can relabel without a reload.
                    mContactManager.setContactImportant(node.getEmail(), !node.isImportant(), mAccount);

                    node.setImportant(node.isImportant() ? false : true );

                    notifyDataSetChanged();
                }
            });

        } else {
            // The arrow image mirrors the expand flag that onItemClick flips.
            if (node.isExpand()) {
                mHolder.mImgArrow
                        .setImageResource(R.drawable.expander_open_holo_light);
            } else {
                mHolder.mImgArrow
                        .setImageResource(R.drawable.expander_close_holo_light);
            }
            mHolder.eisGroupLayout.setVisibility(View.VISIBLE);
            mHolder.eisChildLayout.setVisibility(View.GONE);
            mHolder.mTitle.setText(node.getDepartmentName());
            // Concatenating with a string turns the int into text; passing a bare int to setText
            // would be treated as a resource id.
            mHolder.mChildCount.setText("" + node.getTotalMemberCount());

            if(mWorkMode == EISContactFragment.WorkMode.Show){
                mHolder.groupCheckbox.setVisibility(View.GONE);
            }else{
                // The group checkbox appears only when the group has child nodes; an empty group
                // shows just a plain title.
                if(node.getChildNodes().size() > 0){
                    mHolder.groupCheckbox.setVisibility(View.VISIBLE);
                    // The checked state and the title colour come from node.isSelected, evaluated
                    // against the selector's current list.
                    if(node.isSelected(mContactSelector.getSelectedMail())){
                        mHolder.groupCheckbox.setChecked(true);
                        mHolder.mTitle.setTextColor(mNameHighLightColor[1]);
                    }else{
                        mHolder.groupCheckbox.setChecked(false);
                        mHolder.mTitle.setTextColor(mNameHighLightColor[0]);
                    }
                }else{
                    mHolder.groupCheckbox.setVisibility(View.GONE);
                    mHolder.mTitle.setTextColor(mNameHighLightColor[0]);
                }
            }
            // A tap works on the whole batch from getAllChildrenEmail. It unselects them when the
            // group counts as selected and selects them otherwise.
            mHolder.groupCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(node.isSelected(mContactSelector.getSelectedMail())){
                        mContactSelector.unselectContacts(node.getAllChildrenEmail());
                    }else{
                        mContactSelector.selectedContacts(node.getAllChildrenEmail());
                    }
                }
            });
        }
        // Applied to every row, so the indentation of a recycled view is always reset to this
        // node's level.
        convertView.setPadding(NODE_LEFT_PADDING * node.getLevel(), 0, 0, 0);

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // ListView positions count header views; for example, with one header, list position 3
        // becomes index 2. Taps on headers or beyond the list fall outside the range below and are
        // ignored.
        position = position - listView.getHeaderViewsCount();

        if (position >= 0 && position < visibleNodes.size()) {
            final EISNode node = visibleNodes.get(position);
            if (node != null) {
                if (node.isParent()) {
                    // Flipping the flag alone changes nothing on screen; the visible list must be
                    // recomputed to show or hide the children.
                    node.setExpand(!node.isExpand());
                    refreshVisibleNodes();
                } else {
                    // Select mode toggles the email, and Show mode opens the detail screen,
                    // matching the row's own tap handling in getView.
                    if(mWorkMode == EISContactFragment.WorkMode.Select){
                        String mail = node.getEmail();
                        mContactSelector.toggleSelect(mail);
                    }else{
                        Intent intent = new Intent(mContext, ContactInfoActivity.class);
                        intent.putExtra(ContactInfoFragmentAdapter.CONTACT_EMAIL, node
                                .getEmail());
                        mContext.startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Caches the sub-views of both row shapes for one inflated view, so getView only has to toggle
     * visibility.
     */
    static class ViewHolder {
        RelativeLayout eisGroupLayout;
        TextView mTitle;
        ImageView mImgArrow;
        ImageView imgLeader;
        CheckBox groupCheckbox;
        TextView mChildCount;
        LinearLayout mLayoutCheckbox;

        // EIS Child
        FrameLayout eisChildLayout;
        TextView mUserName;
        TextView mUsedLormerel;
        TextView mUserEmail;
        AvatarCircleView imgHead;
        CheckBox childCheckBox;

        SwipeRightLayout mSwipeRightLayout;
        RelativeLayout mSwipeRightMenuLayout_1;
        TextView mSwipeRightMenu_1;
    }

    @Override
    public void setmContactSelector(ContactSelector mContactSelector) {
        this.mContactSelector = mContactSelector;
    }
}
