/*
 * Supplies the list header row that opens conversation search. onBind sets the click handler on
 * the layout_search view of the holder it is given, replacing any earlier handler on each bind. A
 * tap records an analytics event and then starts SearchConversationActivity with the context
 * stored at construction.
 */
package cn.lormerel.ares.chat.ui.adapter;

import android.content.Context;
import android.view.View;

import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.ui.activity.SearchConversationActivity;
import cn.lormerel.ares.framework.view.recycleview.IHeaderHelper;
import cn.lormerel.ares.framework.view.recycleview.ViewHolder;

import com.umeng.analytics.MobclickAgent;

public class ChatSearchConversationHeader implements IHeaderHelper {

    Context context;

    public ChatSearchConversationHeader(Context context) {
        this.context = context;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.view_conversation_header_search;
    }

    @Override
    public void onBind(ViewHolder holder) {
        holder.setOnClickListener(R.id.layout_search, (View v) -> {
            MobclickAgent.onEvent(context, "chat_list_jump_to_search_chat");
            SearchConversationActivity.actionSearchConversatonActivity(context);
        });
    }
}
