/*
 * A SwipeListView that pins the section header for the current scroll position at the top of the
 * list. On every scroll, the listener finds the group header at or above the first visible row,
 * using the adapter directly or unwrapped from a HeaderViewListAdapter. It caches a bitmap of one
 * sub-view of that header. dispatchDraw paints that bitmap over the rows, shifted up by
 * mTranslateY when the next visible header pushes into it. The bitmap is rebuilt only when the
 * section changes, and it is recycled when no header should show or the view detaches.
 */
package cn.lormerel.ares.contact.ui.view.stickyheaderlistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import cn.lormerel.ares.contact.ui.view.SwipeListView;

public class StickyHeaderListView extends SwipeListView {
    /**
     * Vertical draw offset for the pinned bitmap; it is zero or negative.
     */
    int mTranslateY = 0;
    private Paint paint;
    private Bitmap stickyHeaderBitmap;
    /**
     * Adapter position whose header is currently cached as a bitmap, or -1 when none is, which
     * forces a rebuild on the next section.
     */
    int curSectionPosition = -1;
    /**
     * Gap between the next header's top and the bottom of the pinned bitmap.
     */
    int mSectionsDistanceY;

    public StickyHeaderListView(Context context) {
        super(context);
        init();
    }

    public StickyHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StickyHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Sets up the paint and the scroll listener that keeps the sticky header in sync
     */
    private void init() {
        paint = new Paint();
        setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                StickyHeaderListAdapter stickyHeaderAdapter = getStickyAdapter();
                if (stickyHeaderAdapter != null) {
                    boolean isFirstVisibleItemSection = stickyHeaderAdapter.isGroupHeader(firstVisibleItem);
                    if (isFirstVisibleItemSection) {
                        View sectionView = getChildAt(0);
                        // A header row sitting exactly at the top padding already looks pinned, so
                        // no overlay is drawn.
                        if (sectionView.getTop() == getPaddingTop()) {
                            // Show no sticky header
                            recycleBitmap();
                            curSectionPosition  = -1;
                        } else {
                            ensureStickyViewForPosition(firstVisibleItem, firstVisibleItem, visibleItemCount);
                        }
                    } else {
                        // Walks back to the nearest header above; -1 means no header precedes the
                        // first row, so nothing is pinned.
                        int sectionPosition = findCurrentHeaderPosition(firstVisibleItem);
                        if (sectionPosition > -1) {
                            ensureStickyViewForPosition(sectionPosition, firstVisibleItem, visibleItemCount);
                        } else {
                            recycleBitmap();
                            curSectionPosition  = -1;
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the bitmap's pixels once the list leaves the window.
        recycleBitmap();
    }

    private void recycleBitmap() {
        if (stickyHeaderBitmap != null && !stickyHeaderBitmap.isRecycled()) {
            stickyHeaderBitmap.recycle();
        }
        // Cleared after recycling so dispatchDraw stops drawing it and the next section builds a
        // fresh bitmap.
        stickyHeaderBitmap =  null;
    }


    private StickyHeaderListAdapter getStickyAdapter() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof StickyHeaderListAdapter) {
            return (StickyHeaderListAdapter)adapter;
        } else if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            if (adapter instanceof StickyHeaderListAdapter) {
                return (StickyHeaderListAdapter) adapter;
            }
        }
        return null;
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (stickyHeaderBitmap != null) {
            int listLeft = getListPaddingLeft();
            int listTop = getListPaddingTop();

            canvas.save();
            int clipHeight = stickyHeaderBitmap.getHeight();
            // Clipping to the bitmap's box at the top padding cuts off whatever part mTranslateY
            // pushes above it.
            canvas.clipRect(listLeft, listTop, listLeft + stickyHeaderBitmap.getWidth(), listTop + clipHeight);
            canvas.translate(listLeft, mTranslateY + listTop);
            if (!stickyHeaderBitmap.isRecycled()) {
                canvas.drawBitmap(stickyHeaderBitmap, 0, 0, paint);
            }
            canvas.restore();
        }
    }

    void ensureStickyViewForPosition(int sectionPosition, int firstVisibleItem, int visibleItemCount) {
        // With fewer than two visible rows no header is pinned.
        if (visibleItemCount < 2) {
            recycleBitmap();
            curSectionPosition = -1;
            return;
        }
        // A rebuild inflates a fresh row with getView and no convertView, then renders it, so it
        // happens only when the section changes.
        if (curSectionPosition != sectionPosition) {
            StickyHeaderListAdapter stickyHeaderListAdapter = getStickyAdapter();
            View sectionView = getAdapter().getView(sectionPosition, null, this);
            int stickyHeaderViewResorceId = stickyHeaderListAdapter.getStickyHeaderViewResorceId(sectionPosition);
            stickyHeaderBitmap = converViewToBitMap(sectionView, stickyHeaderViewResorceId);
            curSectionPosition = sectionPosition;
        }

        // Without a bitmap, or when the section is the last item, there is no following header to
        // push it up.
        if (stickyHeaderBitmap == null || sectionPosition + 1 >= getCount()) {
            return;
        }

        // The range covers the visible rows after the section; for first visible 10, section 10
        // and 6 visible, it searches 11 to 15.
        int nextSection = findFirstVisibleHeaderPosition(sectionPosition + 1, visibleItemCount - (sectionPosition + 1 - firstVisibleItem));
        if (nextSection > -1) {
            // Child indices start at the first visible position, so the adapter position is offset
            // by firstVisibleItem.
            View nextSectionView = getChildAt(nextSection - firstVisibleItem);
            int bottomPosition = stickyHeaderBitmap.getHeight() + getPaddingTop();
            mSectionsDistanceY = nextSectionView.getTop() - bottomPosition;
            // For a 40 px bitmap, zero padding and a next header at top 25, the distance is -15,
            // so the pinned header is drawn 15 px higher and looks pushed; at 40 or below the
            // offset stays 0.
            if (mSectionsDistanceY < 0) {
                mTranslateY = mSectionsDistanceY;
            } else {
                mTranslateY = 0;
            }
        } else {
            mTranslateY = 0;
        }
    }

    int findFirstVisibleHeaderPosition(int visibleStartSection, int range) {
        StickyHeaderListAdapter stickyHeaderListAdapter = getStickyAdapter();
        int nextSectionPositionCount = getAdapter().getCount();
        if (getLastVisiblePosition() < nextSectionPositionCount) {
            // Clamps the search so it stops at the last item; with 20 items, start 18 and range 5,
            // only 18 and 19 are checked.
            if (visibleStartSection + range >= nextSectionPositionCount) {
                range = nextSectionPositionCount - visibleStartSection;
            }
            for (int i = 0; i < range; i++) {
                if (stickyHeaderListAdapter.isGroupHeader(visibleStartSection + i)) {
                    return visibleStartSection + i;
                }
            }
        }
        return -1;
    }

    int findCurrentHeaderPosition(int visibleStartSection) {
        StickyHeaderListAdapter stickyHeaderListAdapter = getStickyAdapter();
        int nextSectionPositionCount = getAdapter().getCount();
        if (visibleStartSection < nextSectionPositionCount) {
            // Scans backward from the given row to position 0, so the result is the nearest header
            // at or above it.
            for (int i = visibleStartSection; i >= 0; i--) {
               if (stickyHeaderListAdapter.isGroupHeader(i)) {
                    return i;
               }
            }
        }
        return -1;
    }



    /**
     * Measures and lays out the row off-screen at the list's content width, then turns the
     * sub-view with the given id into a bitmap.
     */
    private Bitmap converViewToBitMap(View view, int stickyViewResourceId) {
        view.setDrawingCacheEnabled(true);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = generateDefaultLayoutParams();
            view.setLayoutParams(params);
        }
        int heightMode = MeasureSpec.UNSPECIFIED;
        int heightSize = 0;
        // A fixed pixel height becomes an exact height of that size; wrap-content and
        // match-parent are measured without a height limit.
        if (params.height >= 0) {
            heightMode = MeasureSpec.EXACTLY;
            heightSize = params.height;
        }
        // The width is fixed exactly to the list minus its horizontal padding, so the bitmap lines
        // up with the real rows.
        int measuredWidth = MeasureSpec.makeMeasureSpec(getWidth() - getListPaddingLeft()
                - getListPaddingRight(), MeasureSpec.EXACTLY);
        int measuredHeight = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
        view.measure(measuredWidth, measuredHeight);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache(true);
        View findView = view.findViewById(stickyViewResourceId);
        findView.setDrawingCacheEnabled(true);
        findView.buildDrawingCache(true);
        Bitmap bitmap = Bitmap.createBitmap(findView.getDrawingCache()); //由view获取Bitmap
        findView.setDrawingCacheEnabled(false);
        return bitmap;
    }


    /**
     * The list's adapter must implement this for any pinning to happen. isGroupHeader marks header
     * positions, and getStickyHeaderViewResorceId gives the id of the view inside a header row
     * that is captured and pinned.
     */
    public interface StickyHeaderListAdapter {

        int getStickyHeaderViewResorceId(int position);

        boolean isGroupHeader(int positon);
    }
}
