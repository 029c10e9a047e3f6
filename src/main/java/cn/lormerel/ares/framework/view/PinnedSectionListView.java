/*
 * On every dispatchDraw, after the list draws its rows, updatePinnedView searches back from the
 * first visible row for the nearest pinned-type row, builds and measures a copy of it through the
 * adapter, and the copy is then drawn over the top of the list. mPinnedPosition records which
 * section the copy shows, and both the adapter observer and setAdapter reset it so that data
 * changes rebuild the copy. When the next section row reaches the bottom of the copy, a negative
 * offset slides the copy up.
 */
package cn.lormerel.ares.framework.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose section rows (rows of a type the adapter marks as pinned) stay at the top while
 * their section scrolls by, and are pushed up by the next section row.
 */
public class PinnedSectionListView extends ListView {

    /**
     * Adapter of a PinnedSectionListView.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private View mPinnedView;
    /**
     * -1 means no copy is cached; any other value is the adapter position that mPinnedView was
     * built from.
     */
    private int mPinnedPosition = -1;
    private int mPinnedOffset;

    private final DataSetObserver mPinnedObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mPinnedPosition = -1;
        }

        @Override
        public void onInvalidated() {
            mPinnedPosition = -1;
        }
    };

    public PinnedSectionListView(Context context) {
        super(context);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        ListAdapter old = getAdapter();
        if (old != null) {
            // The observer is moved from the old adapter to the new one, so only the current
            // adapter's changes reset the cached copy.
            old.unregisterDataSetObserver(mPinnedObserver);
        }
        if (adapter != null) {
            adapter.registerDataSetObserver(mPinnedObserver);
        }
        mPinnedView = null;
        mPinnedPosition = -1;
        super.setAdapter(adapter);
    }

    private boolean isPinned(ListAdapter adapter, int position) {
        // Never pins for adapters that do not implement the interface or for positions outside the
        // adapter; first + i can run past the end.
        if (!(adapter instanceof PinnedSectionListAdapter) || position < 0 || position >= adapter.getCount()) {
            return false;
        }
        return ((PinnedSectionListAdapter) adapter).isItemViewTypePinned(adapter.getItemViewType(position));
    }

    /**
     * Finds the section row for the first visible row and measures it for drawing on top.
     */
    private void updatePinnedView() {
        ListAdapter adapter = getAdapter();
        int first = getFirstVisiblePosition();
        View firstChild = getChildAt(0);
        int sectionPosition = -1;
        for (int position = first; position >= 0; position--) {
            if (isPinned(adapter, position)) {
                sectionPosition = position;
                break;
            }
        }
        // a section row already at the very top needs no copy
        if (sectionPosition < 0 || (sectionPosition == first && firstChild != null && firstChild.getTop() >= getPaddingTop())) {
            mPinnedView = null;
            mPinnedPosition = -1;
            return;
        }
        if (mPinnedPosition != sectionPosition || mPinnedView == null) {
            // The previous copy is passed as the convert view, so the adapter may rebind it
            // instead of inflating a new view.
            mPinnedView = adapter.getView(sectionPosition, mPinnedView, this);
            // The copy is measured at the list's content width with unbounded height and laid out
            // at the origin; dispatchDraw supplies its position by translating the canvas.
            int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            mPinnedView.measure(widthSpec, heightSpec);
            mPinnedView.layout(0, 0, mPinnedView.getMeasuredWidth(), mPinnedView.getMeasuredHeight());
            mPinnedPosition = sectionPosition;
        }
        mPinnedOffset = 0;
        for (int i = 1; i < getChildCount(); i++) {
            if (isPinned(adapter, first + i)) {
                int nextTop = getChildAt(i).getTop();
                // For example, with a copy 40 px tall, no top padding and the next section row at
                // top 25, the offset is 25 - 40 = -15, so the copy is drawn 15 px higher and the
                // incoming row pushes it out.
                if (nextTop < mPinnedView.getHeight() + getPaddingTop()) {
                    mPinnedOffset = nextTop - mPinnedView.getHeight() - getPaddingTop();
                }
                break;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The rows are drawn first so that the copy is painted over them.
        super.dispatchDraw(canvas);
        if (getAdapter() == null || getChildCount() == 0) {
            return;
        }
        updatePinnedView();
        if (mPinnedView != null) {
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + mPinnedOffset);
            // The clip limits drawing to the copy's own measured bounds.
            canvas.clipRect(0, 0, mPinnedView.getWidth(), mPinnedView.getHeight());
            drawChild(canvas, mPinnedView, getDrawingTime());
            canvas.restore();
        }
    }
}
