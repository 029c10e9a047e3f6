/*
 * Builds one dot per page when a set is shown, then only moves the selected state. It rebuilds the
 * dots if their count no longer matches the set.
 */
package cn.lormerel.chat.keyboard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.lormerel.chat.keyboard.R;
import cn.lormerel.chat.keyboard.model.PageSetEntity;

/**
 * One dot per page of the current emoticon set, the current page's dot selected.
 */
public class EmoticonsIndicatorView extends LinearLayout {

    public EmoticonsIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void playTo(int position, PageSetEntity pageSetEntity) {
        removeAllViews();
        // Dots are 6 dp square, and half that on each side puts 6 dp between neighbours.
        int size = (int) (getResources().getDisplayMetrics().density * 6);
        for (int i = 0; i < pageSetEntity.getPageCount(); i++) {
            ImageView dot = new ImageView(getContext());
            dot.setImageResource(R.drawable.keyboard_indicator_point);
            LayoutParams params = new LayoutParams(size, size);
            params.leftMargin = size / 2;
            params.rightMargin = size / 2;
            addView(dot, params);
        }
        select(position);
    }

    public void playBy(int oldPosition, int newPosition, PageSetEntity pageSetEntity) {
        // A different page count means another set, so the dots are rebuilt at the new position.
        if (getChildCount() != pageSetEntity.getPageCount()) {
            playTo(newPosition, pageSetEntity);
            return;
        }
        select(newPosition);
    }

    private void select(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // Only the dot at position is selected; a position out of range selects none.
            getChildAt(i).setSelected(i == position);
        }
    }
}
