/*
 * Binds a list of ChatViewExpandBean items to grid cells, one inflated cell per item, and reuses
 * the cells the grid hands back.
 */
package cn.lormerel.ares.chat.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.model.ChatViewExpandBean;

import java.util.List;

/**
 * Grid adapter of the chat extension menu (pictures, camera, files, location...): icon and title.
 */
public class ChattingViewExtendMenuAdapter extends BaseAdapter {

    private Context mContext;
    private List<ChatViewExpandBean> mDatas;

    public ChattingViewExtendMenuAdapter(Context context, List<ChatViewExpandBean> datas) {
        mContext = context;
        // The list is kept by reference, not copied. Callers that change it must call
        // notifyDataSetChanged for the grid to follow.
        mDatas = datas;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public ChatViewExpandBean getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; the adapter keeps no stable ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A cell is inflated only when no recycled cell is given. Both child views are looked up
        // and set on every call, so a reused cell never shows old data.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_chatting_extend_menu, parent, false);
        }
        ChatViewExpandBean bean = getItem(position);
        ((ImageView) convertView.findViewById(R.id.iv_extend_menu_icon)).setImageResource(bean.getDrawableResId());
        ((TextView) convertView.findViewById(R.id.tv_extend_menu_title)).setText(bean.getTitle());
        return convertView;
    }
}
