/*
 * Displays one NoticeMsg row through the easyrecyclerview base holder. The constructor inflates
 * item_notice_msg into the parent and caches four child views. setData then writes the subject,
 * processed sender, formatted timestamp and unread state into them each time the row is bound.
 */
package cn.lormerel.ares.chat.ui.adapter.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.model.NoticeMsg;
import cn.lormerel.ares.chat.util.TimeUtils;
import cn.lormerel.ares.framework.util.StringUtils;
import cn.lormerel.ares.framework.util.ViewUtil;

import com.jude.easyrecyclerview.adapter.BaseViewHolder;

public class NoticeMsgViewHolder extends BaseViewHolder<NoticeMsg> {

    TextView mSubjectTv;
    TextView mSenderTv;
    TextView mTimeTv;
    ImageView mUnreadIv;

    public NoticeMsgViewHolder(ViewGroup itemView) {
        super(itemView, R.layout.item_notice_msg);
        mSubjectTv = $(R.id.title_tv);
        mSenderTv = $(R.id.sender_tv);
        mTimeTv = $(R.id.time_tv);
        mUnreadIv = $(R.id.unread_iv);
    }

    @Override
    public void setData(NoticeMsg data) {
        String sender = StringUtils.getPrefixStr(data.getSender());
        ViewUtil.setTextView(mSubjectTv,data.getSubject());
        ViewUtil.setTextView(mSenderTv,sender);
        ViewUtil.setTextView(mTimeTv,TimeUtils.getMonthAndDay(data.getTs()));
        // Only an unread value of exactly 1 shows the marker. Zero or any other number sets it to
        // GONE, so it takes no space in the row.
        mUnreadIv.setVisibility(data.getUnread() == 1 ? View.VISIBLE : View.GONE);
    }
}
