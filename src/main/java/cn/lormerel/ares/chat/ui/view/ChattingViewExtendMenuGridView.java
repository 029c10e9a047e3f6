/*
 * Builds the extra-actions grid of a chat input panel: it inflates a layout with a GridView, fills
 * it from three parallel resource arrays of ids, labels and icons, and reports taps through a
 * listener. The constructor runs initView, initData and setListener in that order because each
 * step uses the grid or adapter made by the one before. isShowLogItem is stored before these calls
 * because initData reads it.
 */
package cn.lormerel.ares.chat.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;

import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.model.ChatViewExpandBean;
import cn.lormerel.ares.chat.ui.adapter.ChattingViewExtendMenuAdapter;

import java.util.ArrayList;
import java.util.List;

public class ChattingViewExtendMenuGridView extends RelativeLayout {

    public static final String ITEM_TAKE_PICTURE = "1";
    public static final String ITEM_PICTURE = "2";
    public static final String ITEM_FILE = "3";
    public static final String ITEM_LOG = "4";

    private GridView mExtendMenu;// 扩展栏
    private Context mContext;

    protected List<ChatViewExpandBean> mAppBeanList;
    private ChattingViewExtendMenuAdapter adapter;
    protected boolean isShowLogItem= false;
    private ChattingViewExtendMenuItemClickListener mChattingViewExtendMenuItemClickListener;
    protected View view;

    public ChattingViewExtendMenuGridView(Context context,boolean isShowLogItem, ChattingViewExtendMenuItemClickListener chattingViewExtendMenuItemClickListener) {
        super(context, null);
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view   =  mInflater.inflate(R.layout.layout_keyboard_apps, this);
        mContext = context;
        this.isShowLogItem = isShowLogItem;
        mChattingViewExtendMenuItemClickListener = chattingViewExtendMenuItemClickListener;
        initView();
        initData();
        setListener();
    }

    private void setListener() {
        // The lambda's view parameter is the tapped grid cell, not the inflated root kept in the
        // view field; the listener field is read at tap time, so a later setter call takes effect
        // without rebinding.
        mExtendMenu.setOnItemClickListener((parent, view, position, id) -> {
            if (mChattingViewExtendMenuItemClickListener != null) {
                mChattingViewExtendMenuItemClickListener.onExtendMenuItemClick((ChatViewExpandBean) adapter.getItem(position), view, position, id);
            }
        });
    }

    private void initData() {
        mAppBeanList = new ArrayList<ChatViewExpandBean>();
        String[] expendMenuItemIds = mContext.getResources().getStringArray(R.array.expend_menu_item_ids);
        String[] expendMenuItemStrings = mContext.getResources().getStringArray(R.array.expend_menu_item_strings);
        // The TypedArray is recycled once the list is built.
        TypedArray expendMenuItemdrawables = mContext.getResources().obtainTypedArray(R.array.expend_menu_item_drawables);
        // The ids array sets the count, so the label and icon arrays need at least as many
        // entries; getResourceId yields 0 for an entry without a resource.
        for (int i = 0; i < expendMenuItemIds.length; i++) {
            mAppBeanList.add(new ChatViewExpandBean(expendMenuItemIds[i], expendMenuItemdrawables.getResourceId(i, 0), expendMenuItemStrings[i]));
        }
        expendMenuItemdrawables.recycle();

        // 日志项位于最后，不显示时移除
        if (!isShowLogItem && mAppBeanList.size() > 0) {
            // Example: four ids with isShowLogItem false leave three beans at indexes 0 to 2; the
            // size check keeps an empty array from removing at index -1.
            mAppBeanList.remove(mAppBeanList.size() - 1);
        }

        // The click handler casts adapter.getItem(position) to ChatViewExpandBean, which relies on
        // this adapter being built over the bean list.
        adapter = new ChattingViewExtendMenuAdapter(getContext(),mAppBeanList);
        mExtendMenu.setAdapter(adapter);
    }

    protected void initView() {
        mExtendMenu = (GridView) view.findViewById(R.id.gv_apps);
    }

    public ChattingViewExtendMenuItemClickListener getChattingViewExtendMenuItemClickListener() {
        return mChattingViewExtendMenuItemClickListener;
    }

    public void setChattingViewExtendMenuItemClickListener(ChattingViewExtendMenuItemClickListener chattingViewExtendMenuItemClickListener) {
        this.mChattingViewExtendMenuItemClickListener = chattingViewExtendMenuItemClickListener;
    }

    public interface ChattingViewExtendMenuItemClickListener {
        void onExtendMenuItemClick(ChatViewExpandBean appBean, View view, int position, long id);
    }
}
