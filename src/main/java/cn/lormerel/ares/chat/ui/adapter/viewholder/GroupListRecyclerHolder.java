/*
 * Holds the views of one group list row. The two-argument constructor finds the root layout, group
 * name and avatar by id for an adapter to fill, while the one-argument form leaves them null.
 */
package cn.lormerel.ares.chat.ui.adapter.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.framework.view.AvatarCircleView;
import cn.lormerel.ares.framework.view.recycleview.ViewHolder;

public class GroupListRecyclerHolder extends ViewHolder {

    public TextView mTextViewGroupName;
    public AvatarCircleView mAvatarCircleView;
    public LinearLayout mConversationLayout;//整个群组项的根布局

    public GroupListRecyclerHolder(View itemView) {
        super(itemView);
    }

    /**
     * The context parameter is accepted but not read here.
     */
    public GroupListRecyclerHolder(Context context, View itemView) {
        super(itemView);
        mConversationLayout = (LinearLayout) itemView.findViewById(R.id.layout_group);
        mTextViewGroupName = (TextView) itemView.findViewById(R.id.textView_group_name);
        mAvatarCircleView = (AvatarCircleView) itemView.findViewById(R.id.imageView_head);
    }
}
