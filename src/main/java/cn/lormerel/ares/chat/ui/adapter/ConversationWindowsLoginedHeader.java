package cn.lormerel.ares.chat.ui.adapter;

import android.widget.TextView;

import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.ui.activity.WindowsLoginedStateActivity;
import cn.lormerel.ares.framework.view.recycleview.IHeaderHelper;
import cn.lormerel.ares.framework.view.recycleview.ViewHolder;

/**
 * Header row at the top of the conversation list telling that the Windows client is logged in; a
 * tap opens the Windows client's screen.
 */
public class ConversationWindowsLoginedHeader implements IHeaderHelper {

    String tips;

    public ConversationWindowsLoginedHeader(String tips) {
        this.tips = tips;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.view_conversation_header_windows_logined;
    }

    @Override
    public void onBind(ViewHolder holder) {
        TextView tipsView = holder.getView(R.id.tv_window_logined_tips);
        tipsView.setText(tips);
        tipsView.setOnClickListener(v -> WindowsLoginedStateActivity.actionIntent(v.getContext()));
    }
}
