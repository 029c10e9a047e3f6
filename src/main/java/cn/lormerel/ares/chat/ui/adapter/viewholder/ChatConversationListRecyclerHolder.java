/*
 * Binds one conversation row of the chat list. The two-argument constructor looks up the name,
 * preview, time, unread-count, avatar and status-icon views by id and keeps them in public fields
 * for an adapter to fill. It then hands the RelativeLayout around the avatar to two inherited
 * helpers that add extra views to it. The one-argument constructor skips every lookup, so all
 * fields stay null.
 */
package cn.lormerel.ares.chat.ui.adapter.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.framework.view.AvatarCircleView;
import cn.lormerel.ares.framework.view.recycleview.ViewHolder;

public class ChatConversationListRecyclerHolder extends ViewHolder {

    public TextView mTextViewChatName;
    public TextView mTextViewChatPreview;
    public TextView mTextViewChatTime;
    public TextView mTextViewUnreadCount;
    public AvatarCircleView mAvatarCircleView;
    public RelativeLayout mRelativeLayoutImageview;
    public LinearLayout mConversationLayout;//整个消息项的根布局
    public ImageView mImageViewNoNotify;//免打扰标识
    public ImageView mImageSticky; //置顶标识

    /**
     * Leaves every view field null, so code using this form must not read them.
     */
    public ChatConversationListRecyclerHolder(View itemView) {
            super(itemView);
        }

    public ChatConversationListRecyclerHolder(Context context, View itemView) {
        super(itemView);
        mConversationLayout = (LinearLayout) itemView.findViewById(R.id.layout_conversation);
        mTextViewChatName = (TextView) itemView.findViewById(R.id.textView_chat_name);
        mTextViewChatPreview = (TextView) itemView.findViewById(R.id.textView_chat_preview);
        mTextViewChatTime = (TextView) itemView.findViewById(R.id.textView_chat_time);
        mTextViewUnreadCount = (TextView) itemView.findViewById(R.id.textView_chat_unread_count);
        mAvatarCircleView = (AvatarCircleView) itemView.findViewById(R.id.imageView_head);
        // This container is stored before the helper calls below, which take it as their parent.
        mRelativeLayoutImageview = (RelativeLayout) itemView.findViewById(R.id.relativeLayout_imageview);
        //消息是否推送标识
        mImageViewNoNotify = (ImageView) itemView.findViewById(R.id.img_no_notify);
        mImageSticky = (ImageView) itemView.findViewById(R.id.img_sticky);

           // These calls run after every lookup, so the container field is already assigned when
           // it is passed in.
           createUnreadCountView(context, mRelativeLayoutImageview);//未读数圆点
           createLogoPromptView(context, mRelativeLayoutImageview); // 文本添加图片显示
    }
}
