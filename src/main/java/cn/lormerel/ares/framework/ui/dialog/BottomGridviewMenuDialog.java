/*
 * Bottom dialog whose content is built in code: an optional title line above a four-column grid.
 * setBottomMenuInfo copies the items into the list the adapter reads and refreshes the grid. The
 * adapter draws each item as an icon above its title. A tap closes the dialog before the listener
 * gets the tapped item.
 */
package cn.lormerel.ares.framework.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lormerel.ares.framework.R;
import cn.lormerel.ares.framework.model.BottomMenuBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom dialog showing menu items as a grid of icons with titles, under an optional title; a tap
 * on an item closes the dialog and reports the item.
 */
public class BottomGridviewMenuDialog extends Dialog {
    /**
     * Four columns, so six items fill one full row and start a second row with two.
     */
    private static final int NUM_COLUMNS = 4;

    public interface GridViewMenuItemClickListener {
        void onGridViewMenuItemClick(BottomMenuBean item);
    }

    private final TextView mTitleView;
    private final GridView mGridView;
    private final List<BottomMenuBean> mMenus = new ArrayList<>();
    private final MenuAdapter mAdapter = new MenuAdapter();
    private GridViewMenuItemClickListener mListener;

    public BottomGridviewMenuDialog(Context context) {
        super(context, R.style.dialog_bottom);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        int padding = (int) (12 * density);
        root.setPadding(padding, padding, padding, padding);
        mTitleView = new TextView(context);
        mTitleView.setTextColor(Color.BLACK);
        mTitleView.setGravity(Gravity.CENTER);
        // Stays hidden until setBottomMenuInfo gives a non-empty title.
        mTitleView.setVisibility(View.GONE);
        root.addView(mTitleView);
        mGridView = new GridView(context);
        mGridView.setNumColumns(NUM_COLUMNS);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener((parent, view, position, id) -> {
            // Closes the dialog before reporting, so the listener is free to open another screen
            // or dialog. With no listener, a tap only closes the dialog.
            dismiss();
            if (mListener != null) {
                // The position indexes mMenus, the same list the adapter draws from, so the
                // reported item matches the tapped cell.
                mListener.onGridViewMenuItemClick(mMenus.get(position));
            }
        });
        root.addView(mGridView);
        setContentView(root);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Places the window on the bottom edge at full screen width, with its height taken from
        // the content.
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A null or empty title hides the title line.
     */
    public void setBottomMenuInfo(String title, List<BottomMenuBean> menus) {
        mTitleView.setText(title);
        mTitleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
        // The given list is copied, so later changes to the caller's list do not show until this
        // is called again. A null list gives an empty grid.
        mMenus.clear();
        if (menus != null) {
            mMenus.addAll(menus);
        }
        // Makes the grid redraw with the new items.
        mAdapter.notifyDataSetChanged();
    }

    public void setGridViewMenuItemClickListener(GridViewMenuItemClickListener listener) {
        mListener = listener;
    }

    private class MenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mMenus.size();
        }

        @Override
        public BottomMenuBean getItem(int position) {
            return mMenus.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            float density = context.getResources().getDisplayMetrics().density;
            // A recycled cell is reused as it is, and only its icon and text are set again below.
            LinearLayout item = (LinearLayout) convertView;
            if (item == null) {
                item = new LinearLayout(context);
                item.setOrientation(LinearLayout.VERTICAL);
                item.setGravity(Gravity.CENTER_HORIZONTAL);
                item.setPadding(0, (int) (8 * density), 0, (int) (8 * density));
                // Icons are 48 dp square: at density 2 that is 96 px.
                int size = (int) (48 * density);
                // The icon is added first and the title second. The code below reads them back by
                // index 0 and 1, so this order must stay.
                item.addView(new ImageView(context), new LinearLayout.LayoutParams(size, size));
                TextView text = new TextView(context);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                text.setTextColor(Color.DKGRAY);
                text.setGravity(Gravity.CENTER);
                item.addView(text);
            }
            BottomMenuBean menu = getItem(position);
            ImageView icon = (ImageView) item.getChildAt(0);
            if (menu.getIconRes() != 0) {
                icon.setImageResource(menu.getIconRes());
            } else {
                // An icon id of 0 clears the image, so a recycled cell does not keep the previous
                // item's icon.
                icon.setImageDrawable(null);
            }
            ((TextView) item.getChildAt(1)).setText(menu.getTitle());
            return item;
        }
    }
}
