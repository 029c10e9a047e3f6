/*
 * getItemOffsets reserves room around each row and onDraw paints into that room, so the two
 * methods must agree on which edges get a line. The line after a row is dropped for the last
 * adapter position when the last-line flag is off. A line before the row is added for position 0
 * when the first-line flag is on. Margins set in dp are converted to pixels using the display
 * density read in the constructor.
 */
package cn.lormerel.ares.framework.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.lormerel.ares.framework.R;

/**
 * One-pixel line after each row of a linear list (below it in a vertical list, right of it in a
 * horizontal one), optionally indented and optionally also before the first row or not after
 * the last one.
 */
public class DividerListItemDecoration extends RecyclerView.ItemDecoration {
    private final int mOrientation;
    private final float mDensity;
    private final Paint mPaint = new Paint();
    /**
     * Thickness in pixels for both the reserved gap and the drawn rectangle, and it does not scale
     * with density.
     */
    private final int mDividerSize = 1;
    private int mMarginLeft;
    private int mMarginRight;
    private boolean mShowLastItemDecoration = true;
    private boolean mShowFirstItemDecoration = false;

    /**
     * @param orientation LinearLayoutManager.VERTICAL (1) or HORIZONTAL (0)
     */
    public DividerListItemDecoration(Context context, int orientation) {
        mOrientation = orientation;
        mDensity = context.getResources().getDisplayMetrics().density;
        mPaint.setColor(ContextCompat.getColor(context, R.color.divider_line_fwviews));
    }

    public void setMarginLeftDP(int marginLeftDP) {
        // Rounds to the nearest pixel; for example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
        // Margins are applied only to lines in a vertical list.
        mMarginLeft = (int) (marginLeftDP * mDensity + 0.5f);
    }

    public void setMarginRightDP(int marginRightDP) {
        mMarginRight = (int) (marginRightDP * mDensity + 0.5f);
    }

    public void setShowLastItemDecoration(boolean showLastItemDecoration) {
        mShowLastItemDecoration = showLastItemDecoration;
    }

    public void setIsShowFirstItemDecoration(boolean showFirstItemDecoration) {
        mShowFirstItemDecoration = showFirstItemDecoration;
    }

    private boolean isLast(RecyclerView parent, int position) {
        // Compares against the adapter's item count, not the visible children; with no adapter, no
        // row is last.
        return parent.getAdapter() != null && position == parent.getAdapter().getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A child with no adapter position (-1, for example while it is being removed) is neither
        // first nor last, so it gets only the trailing gap.
        int position = parent.getChildAdapterPosition(view);
        int after = !mShowLastItemDecoration && isLast(parent, position) ? 0 : mDividerSize;
        int before = mShowFirstItemDecoration && position == 0 ? mDividerSize : 0;
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, before, 0, after);
        } else {
            outRect.set(before, 0, after, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            boolean drawAfter = mShowLastItemDecoration || !isLast(parent, position);
            boolean drawBefore = mShowFirstItemDecoration && position == 0;
            if (mOrientation == LinearLayoutManager.VERTICAL) {
                // The margins shorten the line inside the parent's padding but do not change the
                // reserved gap.
                int left = parent.getPaddingLeft() + mMarginLeft;
                int right = parent.getWidth() - parent.getPaddingRight() - mMarginRight;
                if (drawAfter) {
                    // Fills the gap reserved below the child, from its bottom edge down by
                    // mDividerSize pixels.
                    c.drawRect(left, child.getBottom(), right, child.getBottom() + mDividerSize, mPaint);
                }
                if (drawBefore) {
                    // The leading line for position 0 fills the gap reserved above it.
                    c.drawRect(left, child.getTop() - mDividerSize, right, child.getTop(), mPaint);
                }
            } else {
                int top = parent.getPaddingTop();
                int bottom = parent.getHeight() - parent.getPaddingBottom();
                if (drawAfter) {
                    c.drawRect(child.getRight(), top, child.getRight() + mDividerSize, bottom, mPaint);
                }
                if (drawBefore) {
                    c.drawRect(child.getLeft() - mDividerSize, top, child.getLeft(), bottom, mPaint);
                }
            }
        }
    }
}
