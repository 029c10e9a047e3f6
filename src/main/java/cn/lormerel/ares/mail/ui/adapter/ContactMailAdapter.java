/*
 * Shows a contact's mails as rows in a RecyclerView and opens the mail detail screen when a row is
 * tapped. The rows come from the MailListItem list passed to setData. The constructor builds one
 * MailViewIndicator that scans that same list by mail id to find the previous and next mail. Each
 * tap stores the tapped mail in MailManager, registers this indicator on MailDetailActivity and
 * then launches it, so previous/next in the detail screen follow this adapter's list order.
 * Because holders are recycled, onBindViewHolder sets or resets every optional view on each bind.
 */
package cn.lormerel.ares.mail.ui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lormerel.ares.framework.contact.BaseContact;
import cn.lormerel.ares.framework.util.TimeShowHelper;
import cn.lormerel.ares.framework.view.AvatarCircleView;
import cn.lormerel.ares.framework.view.swipemenu.SwipeRightLayout;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAddress;
import cn.lormerel.ares.mail.model.MailBean;
import cn.lormerel.ares.mail.ui.activity.MailDetailActivity;
import cn.lormerel.ares.mail.ui.bean.MailListItem;

import java.util.ArrayList;
import java.util.List;

public class ContactMailAdapter extends RecyclerView.Adapter<ContactMailAdapter.ViewHolder> {

    /**
     * Looks up every view of one item_mail_list row by id once, when the row is inflated, so
     * binding does no further findViewById calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mMailItem;
        public AvatarCircleView mMailAvatar;
        public ImageView mMailUnread;
        public TextView mMailSender;
        public ImageView mMailLocal;
        public ImageView mMailForwarded;
        public ImageView mMailAnswered;
        public ImageView mMailAtt;
        public TextView mMailDate;
        public TextView mMailSubject;
        public ImageView mMailFlag;
        public ImageView mMailSendFailed;
        public TextView mMailPreview;
        public TextView mMailSendFailedDetail;
        public CheckBox mCheckBox;
        public RelativeLayout mCheckBoxWrapperLayout;

        public RelativeLayout mAvatarLayout;

        // 邮件内容布局
        public LinearLayout mMailContentLayout;

        // 已读人数
        public TextView mReadedCountTextView;
        public TextView mReadedCountTextView2;

        public SwipeRightLayout mSwipeRightLayout;
        // 左滑菜单
        public RelativeLayout mSwipeLeftMenuLayout;
        // 左滑菜单文本
        public TextView mSwipeLeftMenuTextView;
        // 右滑菜单
        public RelativeLayout mSwipeRightMenuLayout_1;
        public RelativeLayout mSwipeRightMenuLayout_2;
        public RelativeLayout mSwipeRightMenuLayout_3;

        public TextView mSwipeRightMenuTextview_2;

        public ViewHolder(View v) {
            super(v);
            mMailItem = (LinearLayout) v.findViewById(R.id.card_mail_item);
            mMailAvatar = (AvatarCircleView) v.findViewById(R.id.image_mail_item_avatar);
            mMailUnread = (ImageView) v.findViewById(R.id.image_mail_item_unread);
            mMailSender = (TextView) v.findViewById(R.id.text_mail_item_sender);
            mMailLocal = (ImageView) v.findViewById(R.id.image_mail_item_local);
            mMailForwarded = (ImageView) v.findViewById(R.id.image_mail_item_forwarded);
            mMailAnswered = (ImageView) v.findViewById(R.id.image_mail_item_answered);
            mMailAtt = (ImageView) v.findViewById(R.id.image_mail_item_att);
            mMailDate = (TextView) v.findViewById(R.id.text_mail_item_date);
            mMailSubject = (TextView) v.findViewById(R.id.text_mail_item_subject);
            mMailFlag = (ImageView) v.findViewById(R.id.image_mail_item_flag);
            mMailSendFailed = (ImageView) v.findViewById(R.id.image_mail_item_send_failed);
            mMailPreview = (TextView) v.findViewById(R.id.text_mail_item_preview);
            mMailSendFailedDetail = (TextView) v.findViewById(R.id.text_mail_item_send_failed_detail);
            mCheckBox = (CheckBox) v.findViewById(R.id.mail_list_checkbox);
            mCheckBoxWrapperLayout = (RelativeLayout) v.findViewById(R.id.mail_list_checkbox_wrapper);
            mAvatarLayout = (RelativeLayout) v.findViewById(R.id.relative_mail_item_avatar);
            mMailContentLayout = (LinearLayout) v.findViewById(R.id.mail_content_ll);
            mReadedCountTextView = (TextView) v.findViewById(R.id.text_mail_item_read_count);
            mReadedCountTextView2 = (TextView) v.findViewById(R.id.text_mail_item_backup_read_count);
            mSwipeRightLayout = (SwipeRightLayout) v.findViewById(R.id.swipe_wrapper);
            mSwipeLeftMenuLayout = (RelativeLayout) v.findViewById(R.id.swipe_left_menu_ll);
            mSwipeLeftMenuTextView = (TextView) v.findViewById(R.id.swipe_left_menu_tv);
            mSwipeRightMenuLayout_1 = (RelativeLayout) v.findViewById(R.id.swipe_right_menu_1_rl);
            mSwipeRightMenuLayout_2 = (RelativeLayout) v.findViewById(R.id.swipe_right_menu_2_rl);
            mSwipeRightMenuLayout_3 = (RelativeLayout) v.findViewById(R.id.swipe_right_menu_3_rl);
            mSwipeRightMenuTextview_2 = (TextView) v.findViewById(R.id.swipe_right_menu_2_tv);
        }
    }

    /**
     * An Activity rather than a plain Context, because it is handed to
     * MailDetailActivity.actionMailDetail and used for string lookups.
     */
    private Activity mContext;
    private MailManager mMailManager;
    /**
     * One indicator shared by all rows; it reads mData at call time, so after setData it navigates
     * the new list.
     */
    private MailDetailActivity.MailViewIndicator mMailViewIndicator;
    /**
     * Starts empty so getItemCount returns 0 before setData; setData stores the caller's list
     * reference, so later changes to that list show up here.
     */
    private List<MailListItem> mData = new ArrayList<>();

    public ContactMailAdapter(Activity context) {
        mContext = context;
        mMailManager = MailManager.getInstance(context);
        mMailViewIndicator = new MailDetailActivity.MailViewIndicator() {
            @Override
            public Mail getPreMail(Mail curMail) {
                Mail mail = null;
                if (mData == null || mData.size() == 0) {
                    return mail;
                }
                for (int i=0; i<mData.size(); i++) {
                    MailListItem mailListItem =  mData.get(i);
                    if (mailListItem.mMail.getId() == curMail.getId()) {
                        // Index 0 has no predecessor, so mail stays null and the loop still stops.
                        if (i != 0) {
                            mail = mData.get(i-1).mMail;
                        }
                        break;
                    }
                }
                return mail;
            }

            @Override
            public Mail getNextMail(Mail curMail) {
                Mail mail = null;
                if (mData == null || mData.size() == 0) {
                    return mail;
                }
                for (int i=0; i<mData.size(); i++) {
                    MailListItem mailListItem =  mData.get(i);
                    if (mailListItem.mMail.getId() == curMail.getId()) {
                        // Guards the last index, so i+1 never runs past the end of mData.
                        if (i < mData.size() -1) {
                            mail = mData.get(i+1).mMail;
                        }
                        break;
                    }
                }
                return mail;
            }
        };
    }

    /**
     * Does not call notifyDataSetChanged, so the caller must refresh the RecyclerView after
     * swapping lists.
     */
    public void setData(List<MailListItem> data) {
        this.mData = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row its layout params but lets
        // RecyclerView add the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mail_list, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final MailListItem mailInfo = mData.get(position);
        final Mail mail = mailInfo.mMail;
        // Only the first From address is used; a null or empty list leaves from null, and the
        // generic avatar is then shown.
        MailAddress from = null;
        List<MailAddress> froms = mail.getFrom();
        if (froms != null && froms.size() > 0) {
            from = froms.get(0);
        }
        BaseContact contact = mailInfo.mFromContact;
        holder.mAvatarLayout.setVisibility(View.VISIBLE);
        // A contact avatar needs both a sender address and a resolved contact. The null triple
        // otherwise clears whatever the recycled holder showed.
        if (from != null && contact != null) {
            holder.mMailAvatar.setUserAvatarUrl(contact.getEmail(), contact.getDisplayName(), contact.getAvatarUrl_S());
        } else {
            holder.mMailAvatar.setUserAvatarUrl(null, null, null);
        }
        // 头像点击事件
        holder.mMailAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Both read-count views are always hidden in this list, and they are reset each bind
        // because a holder may have come from another adapter state.
        holder.mReadedCountTextView.setVisibility(View.GONE);
        holder.mReadedCountTextView2.setVisibility(View.GONE);

        holder.mMailUnread.setVisibility(mail.isUnread() ? View.VISIBLE : View.GONE);
        // Unread mails get a bold sender name as well as the unread dot; the paint flag is set
        // both ways, so a recycled bold row is un-bolded.
        holder.mMailSender.getPaint().setFakeBoldText(mail.isUnread());
        // Without a resolved contact the sender falls back to a fixed error string, even when the
        // mail has a From address.
        holder.mMailSender.setText(contact != null
                ? contact.getDisplayName()
                : mContext.getString(R.string.mc_error_mail_without_sender));

        holder.mMailLocal.setVisibility(mail.isLocal() ? View.VISIBLE : View.GONE);
        holder.mMailForwarded.setVisibility(mail.isForwarded() ? View.VISIBLE : View.GONE);
        holder.mMailAnswered.setVisibility(mail.isAnswered() ? View.VISIBLE : View.GONE);

        holder.mMailAtt.setVisibility(mail.getAttachmentCount() > 0 ? View.VISIBLE : View.GONE);

        holder.mMailDate.setText(TimeShowHelper.getTimeShowString(mail.getDate()));
        holder.mMailSubject.setText(MailBean.parseSubject(mail.getSubject()));
        holder.mMailFlag.setVisibility(mail.isFlagged() ? View.VISIBLE : View.GONE);
        // Send-failure markers and the selection checkbox are never shown here, only cleared.
        holder.mMailSendFailed.setVisibility(View.GONE);

        holder.mMailPreview.setText(mail.getPreview());
        holder.mMailSendFailedDetail.setVisibility(View.GONE);

        holder.mCheckBoxWrapperLayout.setVisibility(View.GONE);

        // Captures the final mail of this bind. The current mail and the indicator are both stored
        // before actionMailDetail is called, so they are in place when the detail screen starts.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMailManager.setCurrentMail(mail);
                MailDetailActivity.setMailViewIndicator(mMailViewIndicator);
                MailDetailActivity.actionMailDetail(mContext);
            }
        };

        // Closes any swipe menu left open by the row's previous item before the row is reused.
        holder.mSwipeRightLayout.close();
        holder.mSwipeRightLayout.setOnClickListener(onClickListener);
        // All three checks return false, so the row can be neither swiped nor dragged in either
        // direction; taps still reach onClickListener.
        holder.mSwipeRightLayout.setmSwipeDetector(new SwipeRightLayout.SwipeDetector() {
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
        // Menu labels follow the mail's current state: read/unread for the left menu, flag/unflag
        // for the second right menu.
        if (mail.isUnread()) {
            holder.mSwipeLeftMenuTextView.setText(R.string.mc_mail_set_readed);
        } else {
            holder.mSwipeLeftMenuTextView.setText(R.string.mc_mail_set_unread);
        }
        if (mail.isFlagged()) {
            holder.mSwipeRightMenuTextview_2.setText(R.string.mc_mail_cancel_flaged);
        } else {
            holder.mSwipeRightMenuTextview_2.setText(R.string.mc_mail_set_flaged);
        }
    }

    @Override
    public int getItemCount() {
        // Counts mData directly.
        return mData.size();
    }

}
