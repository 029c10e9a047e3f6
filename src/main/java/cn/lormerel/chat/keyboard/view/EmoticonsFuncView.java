/*
 * Pager that works with PageSetAdapter to turn each selected page into a page set and an index
 * within that set. It tells an indicator listener whether the move stayed inside a set or entered
 * another. mCurrentPagePosition holds the previous page between selections. The listener must be
 * set before setAdapter for the first set to be announced.
 */
package cn.lormerel.chat.keyboard.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import cn.lormerel.chat.keyboard.adapter.PageSetAdapter;
import cn.lormerel.chat.keyboard.model.PageSetEntity;

/**
 * Pager over the emoticon pages; tells its listener the page set and the page inside it.
 */
public class EmoticonsFuncView extends ViewPager {

    protected PageSetAdapter mPageSetAdapter;
    /**
     * Starts at 0, matching the first page the pager shows.
     */
    protected int mCurrentPagePosition;
    private OnEmoticonsPageViewListener mOnEmoticonsPageViewListener;

    public EmoticonsFuncView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Overloads ViewPager's setAdapter, so only calls made with a PageSetAdapter argument come
     * here.
     */
    public void setAdapter(PageSetAdapter adapter) {
        super.setAdapter(adapter);
        this.mPageSetAdapter = adapter;
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Runs before the position is stored, so checkPageChange still compares against
                // the page being left.
                checkPageChange(position);
                mCurrentPagePosition = position;
            }
        });
        if (mOnEmoticonsPageViewListener != null && adapter != null && !adapter.getPageSetEntityList().isEmpty()) {
            PageSetEntity pageSetEntity = adapter.getPageSetEntityList().get(0);
            mOnEmoticonsPageViewListener.playTo(0, pageSetEntity);
            mOnEmoticonsPageViewListener.emoticonSetChanged(pageSetEntity);
        }
    }

    public void setCurrentPageSet(PageSetEntity pageSetEntity) {
        if (mPageSetAdapter == null || mPageSetAdapter.getCount() <= 0) {
            return;
        }
        // An unknown set maps to position 0.
        setCurrentItem(mPageSetAdapter.getPageSetStartPosition(pageSetEntity));
    }

    /**
     * Within a set the indicator moves by one page; entering another set resets it.
     */
    public void checkPageChange(int position) {
        if (mPageSetAdapter == null || mOnEmoticonsPageViewListener == null) {
            return;
        }
        int end = 0;
        for (PageSetEntity pageSetEntity : mPageSetAdapter.getPageSetEntityList()) {
            // start and end bound the current set's pages; with sets of 3 and 2 pages, the second
            // set covers pages 3 to 4.
            int start = end;
            end += pageSetEntity.getPageCount();
            if (position < end) {
                // Going from page 3 to 4 stays in the second set and gives playBy(0, 1). Going
                // from 2 to 3 enters that set, giving playTo(0) and then emoticonSetChanged.
                if (mCurrentPagePosition >= start && mCurrentPagePosition < end) {
                    mOnEmoticonsPageViewListener.playBy(mCurrentPagePosition - start, position - start, pageSetEntity);
                } else {
                    mOnEmoticonsPageViewListener.playTo(position - start, pageSetEntity);
                    mOnEmoticonsPageViewListener.emoticonSetChanged(pageSetEntity);
                }
                return;
            }
        }
    }

    public void setOnIndicatorListener(OnEmoticonsPageViewListener listener) {
        mOnEmoticonsPageViewListener = listener;
    }

    public interface OnEmoticonsPageViewListener {
        void emoticonSetChanged(PageSetEntity pageSetEntity);

        void playTo(int position, PageSetEntity pageSetEntity);

        void playBy(int oldPosition, int newPosition, PageSetEntity pageSetEntity);
    }
}
