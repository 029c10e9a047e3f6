/*
 * ScrollView that caps its own height and settles scroll conflicts with a scrolling parent. init
 * reads the maximum height and sets a 10dp touch slop. onMeasure applies the cap, and
 * onInterceptTouchEvent claims vertical drags while asking the parent not to intercept.
 */
package cn.lormerel.ares.framework.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.R;
import cn.lormerel.ares.framework.util.DensityUtil;

/**
 * 可设置最大高度的ScrollView
 */
public class MaxHeightScrollView extends ScrollView {

    /**
     * In pixels. 300 stays when the attribute is missing or when the one-argument constructor is
     * used, since that constructor skips init.
     */
    private int maxHeight = 300;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.max_height_scroll_view);

        maxHeight = a.getDimensionPixelSize(R.styleable.max_height_scroll_view_max_hieght, 300);
        a.recycle();
        // Field initializers run before the constructor body, so this value replaces the 8
        // declared below.
        mTouchSlop = DensityUtil.dip2px(LormeRelApplication.getInstance(), 10);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST lets the view shrink to its content but never grow past maxHeight, whatever
        // height the parent offered. For example, 500px of content under a 300px cap measures
        // 300px and scrolls.
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     *  滑动冲突
     */
    private boolean mIsBeingDragged = false;
    private int mLastMotionY = -1;
    private int mTouchSlop = 8;

    private void disallowParentInterceptTouchEvent() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        /**
         * Shortcut the most recurring case: the user is in the dragging
         * state and he is moving his finger.  We want to intercept this
         * motion.
         */
        final int action = ev.getAction();
        // Once a drag has started, every further move is claimed without rechecking.
        if ((action == MotionEvent.ACTION_MOVE) && (mIsBeingDragged)) {
            return true;
        }

        if (super.onInterceptTouchEvent(ev)) {
            return true;
        }

        // When the content fits without scrolling, touches are left to the children and the
        // parent.
        if (getScrollY() == 0 && !canScrollVertically(1)) {
            return false;
        }

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                final int y = (int) ev.getY();
                final int yDiff = Math.abs(y - mLastMotionY);
                // Example: with a 10dp slop at density 2 (20px), a move from y 100 to 121 starts
                // dragging and records 121.
                if (yDiff >= mTouchSlop) {
                    mIsBeingDragged = true;
                    mLastMotionY = y;
                }
                break;

            case MotionEvent.ACTION_DOWN:
                final int initialMotionY = (int) ev.getY();
                mLastMotionY = initialMotionY;
                mIsBeingDragged = false;
                // Stops an outer scrolling container from taking the gesture, so this view scrolls
                // first.
                disallowParentInterceptTouchEvent();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                mIsBeingDragged = false;
                break;
        }

        return mIsBeingDragged;
    }


}
