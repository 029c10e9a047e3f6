/*
 * Wraps a ConversationListAdapter with header and footer support and forwards the account and
 * conversation data to it.
 */
package cn.lormerel.ares.chat.ui.adapter;

import android.support.v7.widget.RecyclerView;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.framework.view.recycleview.HeaderFooterAdapter;

import java.util.List;

/**
 * @desc: 会话列表 adapter
 */
public class ConversationHeaderFooterAdapter extends HeaderFooterAdapter {

    protected ConversationListAdapter mAdapter;

    public ConversationHeaderFooterAdapter(RecyclerView.Adapter mInnerAdapter) {
        super(mInnerAdapter);
        // Throws ClassCastException unless the inner adapter is a ConversationListAdapter, which
        // both setters rely on.
        mAdapter = (ConversationListAdapter) mInnerAdapter;
    }

    public void setAccount(ChatAccount account) {
        mAdapter.setAccount(account);
    }

    public void setDatas(List<Conversation> datas) {
        mAdapter.setDatas(datas);
    }
}
