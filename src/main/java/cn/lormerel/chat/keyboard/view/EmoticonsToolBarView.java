/*
 * Keeps one icon per page set in an inner row and tags each with the set's uuid so a selection can
 * be marked later. Taps are forwarded to a listener along with the set.
 */
package cn.lormerel.chat.keyboard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.lormerel.chat.keyboard.model.PageSetEntity;

/**
 * Row of page-set icons under the emoticon pager; a tap selects that set.
 */
public class EmoticonsToolBarView extends HorizontalScrollView {

    private final LinearLayout mLyTool;
    private OnToolBarItemClickListener mItemClickListeners;

    public EmoticonsToolBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A HorizontalScrollView holds a single direct child, so the icons go into this row.
        mLyTool = new LinearLayout(context);
        addView(mLyTool);
    }

    public void addToolItemView(final PageSetEntity pageSetEntity) {
        ImageView item = new ImageView(getContext());
        // Icons are 40 dp square, converted to pixels with the screen density.
        int size = (int) (getResources().getDisplayMetrics().density * 40);
        item.setImageResource(pageSetEntity.getIconResId());
        // setToolBtnSelect matches against this tag.
        item.setTag(pageSetEntity.getUuid());
        item.setOnClickListener(v -> {
            if (mItemClickListeners != null) {
                mItemClickListeners.onToolBarItemClick(pageSetEntity);
            }
        });
        mLyTool.addView(item, new LinearLayout.LayoutParams(size, size));
    }

    public void setToolBtnSelect(String uuid) {
        for (int i = 0; i < mLyTool.getChildCount(); i++) {
            View child = mLyTool.getChildAt(i);
            // uuid must not be null. Icons whose tag differs are deselected, so only matching
            // icons stay marked.
            child.setSelected(uuid.equals(child.getTag()));
        }
    }

    public void setOnToolBarItemClickListener(OnToolBarItemClickListener listener) {
        this.mItemClickListeners = listener;
    }

    public interface OnToolBarItemClickListener {
        void onToolBarItemClick(PageSetEntity pageSetEntity);
    }
}
