/*
 * Turns a list row into a horizontally swipeable item. Dragging left reveals the right menu, a
 * sibling with id swipe_right_menu_ll, at positive scrollX. Dragging right reveals the area behind
 * the row, at negative scrollX, with the first child's width as the step. calculateInitData caches
 * the widths and views from the parent; it runs on attach, on every global layout and again after
 * 300 ms. onTouchEvent moves the row between Normal and Drag, follows the finger with scrollBy,
 * and on release snaps through smoothScroller. computeScroll then plays that scroll frame by
 * frame. Dragging needs a SwipeDetector that allows a left drag; without a detector the row never
 * enters Drag.
 */
package cn.lormerel.ares.framework.view.swipemenu;

import android.content.Context;
import android.support.v4.widget.ScrollerCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import cn.lormerel.ares.framework.R;
import cn.lormerel.ares.framework.util.DensityUtil;

/**
 * 功能：处理列表Item的LeftDelete响应处理<br>
 */
public class SwipeRightLayout extends LinearLayout {
    public static final String TAG = "SwipeRightLayout";
    /**
     * Long-press threshold in ms. It is checked only when a MOVE event arrives while the row is
     * not dragging.
     */
    private final long Long_Click_Detect_Duration = 500l;
    /**
     * In dp; init converts it to pixels and stores it in mDragDetectDis.
     */
    private final int Drag_Detect_Distance = 20;
    private ViewGroup mRightMenuWrapper;
    private View mLeftMenuBgView;
    private ScrollerCompat scroller;
    private int mDragDetectDis;
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new MyGlobalLayoutListener();
    private boolean mInited = false;
    /**
     * Signed x change of the last drag move: positive means the finger went right, toward closing
     * the right menu. ACTION_UP uses it to pick a snap threshold.
     */
    private int mLastDragDirection = 0;

    //事件监听状态判断
    public State mState = State.Normal;

    private long mFirstTouchTime = 0L;
    private boolean mLongClickPerformed = false;
    private int mInitX = 0;
    private int mInitY = 0;
    private int mLastX = 0;
    private int mLastY = 0;
    /**
     * These three stay 0 until calculateInitData runs.
     */
    private int mRightMenuCount = 0;
    private int mRightMenuWidth = 0;
    private int mLeftMenuWidth = 0;
    private SwipeDetector mSwipeDetector;

    public SwipeRightLayout(Context context) {
        super(context);
        init(context);
    }

    public SwipeRightLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeRightLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private SwipeLeftMenuAction mSwipeLeftMenuAction;

    public void setmSwipeLeftMenuAction(SwipeLeftMenuAction mSwipeLeftMenuAction) {
        this.mSwipeLeftMenuAction = mSwipeLeftMenuAction;
    }

    public interface SwipeLeftMenuAction {
        void longDragAction();
    }

    public enum State {
        Drag, Normal
    }

    public interface SwipeDetector {

        boolean canDragToLeft();

        boolean canDragToRight();

        boolean canSwipe();
    }

    /**
     * Only child 0 is read. Its width is the step that negative scrolling snaps to.
     */
    private void calculateInitData() {
        int count = this.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = this.getChildAt(i);
            if (i == 0) {
                mLeftMenuWidth = view.getWidth();
            }
        }

        // A delayed call can run after the row is detached, when there is no parent to read.
        if (getParent() == null) {
            return;
        }
        ViewGroup parentView = (ViewGroup) getParent();
        mRightMenuWrapper = (ViewGroup) parentView.findViewById(R.id.swipe_right_menu_ll);
        mRightMenuCount = mRightMenuWrapper.getChildCount();
        mRightMenuWidth = mRightMenuWrapper.getWidth();
        mLeftMenuBgView = parentView.findViewById(R.id.swipe_left_menu_bg_ll);
        mInited = true;
    }


    private void init(Context context) {
        scroller = ScrollerCompat.create(getContext());

        // Re-reads the sizes after every layout pass, since widths are 0 before measurement.
        getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        mDragDetectDis = DensityUtil.dip2px(context, Drag_Detect_Distance);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Removing first keeps a single registration when both this and onAttachedToWindow add the
        // same listener.
        getViewTreeObserver().removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
        getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        // A second read 300 ms later picks up widths that are laid out after this point.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                calculateInitData();
            }
        }, 300);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
        getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        calculateInitData();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                calculateInitData();
            }
        }, 300);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters before detaching so the observer stops calling calculateInitData on a
        // detached row.
        getViewTreeObserver().removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
        super.onDetachedFromWindow();
    }

    private class MyGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            calculateInitData();
        }
    }


    @Override
    public void computeScroll() {
        // While an animation from smoothScroller is running, each frame applies the scroller's
        // position and invalidates to request the next frame.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }
        super.computeScroll();
    }

    public void setmSwipeDetector(SwipeDetector mSwipeDetector) {
        this.mSwipeDetector = mSwipeDetector;
    }


    private boolean canDragToLeft() {
        return mSwipeDetector != null && mSwipeDetector.canDragToLeft();
    }

    private boolean canDragToRight() {
        // Parsed as (detector allows) || scrollX > 0, so a row showing its right menu can always
        // be dragged back, even without a detector.
        return mSwipeDetector != null && mSwipeDetector.canDragToRight() || getScrollX() > 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        long curTimeStamp = 0l;
        int x;
        int y;

        Log.d("xxx", "SwipeLayout onTouchEvent");
        // With swiping disabled, any open menu is animated shut and the event gets default
        // handling.
        if (mSwipeDetector != null && !mSwipeDetector.canSwipe()) {
            this.close();
            return super.onTouchEvent(event);
        }

        if (!mInited) {
            calculateInitData();
        }
        int action = event.getAction();

        x = (int) event.getX();
        y = (int) event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                mFirstTouchTime = System.currentTimeMillis();
                mLongClickPerformed = false;
                mInitX = x;
                mInitY = y;
                mLastX = x;
                mLastY = y;
                // Consuming DOWN is what makes the following MOVE and UP events reach this view.
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mState == State.Normal) { //正常状态下
                    // Drag starts only after horizontal travel from the down point exceeds
                    // mDragDetectDis. Example: with 40 px, moving from x 100 to 145 (45 px) starts
                    // a drag. When only a left drag is allowed, only leftward travel counts.
                    if (canDragToLeft() && canDragToRight()) { //同时能够左、右拖动
                        if (Math.abs(x - mInitX) > mDragDetectDis) {
                            mState = State.Drag;
                        }
                    } else if (canDragToLeft() && x < mInitX) { //只能响应左拖动
                        if (Math.abs(x - mInitX) > mDragDetectDis) {
                            mState = State.Drag;
                        }
                    }
                }

                if (mState == State.Normal) {
                    curTimeStamp = System.currentTimeMillis();
                    // Fires at most once per gesture, then closes the row and consumes the event.
                    if (!mLongClickPerformed && curTimeStamp - mFirstTouchTime > Long_Click_Detect_Duration) {
                        mLongClickPerformed = true;
                        performLongClick();
                        this.close();
                        return true;
                    }
                    break;
                } else if (mState == State.Drag) { //判断是不是左右拖动
                    // The delta is taken from the previous point and applied as scrollBy(-dx).
                    // Example: the finger moves left 10 px, dx is -10 and scrollX grows by 10,
                    // revealing more of the right menu.
                    int dx = x - mLastX;

                    mLastDragDirection = dx;
                    mLastX = x;
                    mLastY = y;


                    if (canDragToLeft() && canDragToRight()) {
                        //根据拖动的状态，做移动响应
                        if (mLeftMenuBgView != null) {
                            // At scrollX 0 or above the right side is showing: white background,
                            // right menu visible. Below 0: blue background, right menu hidden.
                            if (getScrollX() >= 0) {
                                mLeftMenuBgView.setBackgroundResource(R.color.white);
                                mRightMenuWrapper.setVisibility(View.VISIBLE);
                            } else {
                                mLeftMenuBgView.setBackgroundResource(R.color.mc_mail_swipemenu_blue);
                                mRightMenuWrapper.setVisibility(View.GONE);
                            }
                            invalidate();
                        }
                        scrollBy(-dx, 0);
                    } else if (canDragToLeft() && x < mInitX) {
                        //根据拖动的状态，做移动响应
                        scrollBy(-dx, 0);
                    }
                    return true;
                }

            }
            break;

            case MotionEvent.ACTION_UP: {
                if (mState == State.Normal) {
                    // Only when the menu is exactly fully open, as after a snap. The tap x is
                    // mapped to a menu slot. Example: row width 1000, menu 300 with 3 items gives
                    // slot 100 and preMenuWidth 700; x 850 falls in 800 to 900 and clicks item 1.
                    if (Math.abs(getScrollX()) == mRightMenuWidth) { //正常打开右侧侧拉
                        int menuWidth = this.getWidth();
                        int midItemWidth = mRightMenuWidth / mRightMenuCount;
                        int preMenuWidth = menuWidth - mRightMenuWidth;
                        for (int i = 0; i < mRightMenuCount; i++) {
                            if (x >= preMenuWidth + i * midItemWidth &&
                                    x <= preMenuWidth + (i + 1) * midItemWidth) {
                                View menuItemView = mRightMenuWrapper.getChildAt(i);
                                if (menuItemView != null) {
                                    menuItemView.performClick();
                                }
                                break;
                            }
                        }
                    } else if (!mLongClickPerformed) {
                        // A tap that follows a long click in the same gesture does not also click.
                        this.performClick();
                    }
                } else if (mState == State.Drag) {
                    // The threshold depends on the last move's direction. Example, menu width 200:
                    // after a rightward or zero move the menu opens only at scrollX 150 or more;
                    // after a leftward move it opens at 50 or more. Otherwise the row closes.
                    if (getScrollX() >= 0) { //右侧
                        if (mLastDragDirection >= 0) {
                            if (getScrollX() >= mRightMenuWidth / 4.0 * 3) {
                                this.smoothScroller(mRightMenuWidth, 0);
                            } else {
                                this.smoothScroller(0, 0);
                            }
                        } else { //拖动方向向左
                            if (getScrollX() >= mRightMenuWidth / 4) {
                                this.smoothScroller(mRightMenuWidth, 0);
                            } else {
                                this.smoothScroller(0, 0);
                            }
                        }
                    } else {
                        // Example, left width 100: at scrollX -40 the row closes; at -120 it
                        // settles at -100; beyond -200 it calls longDragAction and then closes.
                        if (Math.abs(getScrollX()) < mLeftMenuWidth / 2) {
                            this.smoothScroller(0, 0);
                        } else if (Math.abs(getScrollX()) >= mLeftMenuWidth / 2 && Math.abs(getScrollX()) < mLeftMenuWidth * 2) {
                            this.smoothScroller(-mLeftMenuWidth, 0);
                        } else { //侧拉超过2倍宽度
                            if (mSwipeLeftMenuAction != null) {
                                mSwipeLeftMenuAction.longDragAction();
                            }
                            this.smoothScroller(0, 0);
                        }
                    }

                    // Resets the drag state so the next gesture starts from Normal.
                    mLastX = 0;
                    mLastY = 0;
                    mState = State.Normal;
                    return true;
                }
            }
            break;

            // A cancelled gesture, for example when the parent takes over, closes the row.
            case MotionEvent.ACTION_CANCEL: {
                mState = State.Normal;
                this.close();
                break;
            }
            default:
                break;
        }
        // Normal-state MOVE, UP and other actions fall through to LinearLayout's default handling.
        return super.onTouchEvent(event);
    }

    /**
     * Animates to the fully open right menu. The width is 0 until calculateInitData has run.
     */
    public void open() {
        this.smoothScroller(mRightMenuWidth, 0);
    }

    public void close() {
        mState = State.Normal;
        smoothScroller(0, 0);
    }


    /**
     * Starts the scroll as a delta from the current scroll position with the scroller's default
     * duration. postInvalidate triggers the computeScroll frames that carry it out.
     */
    public void smoothScroller(int x, int y) {
        scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY());
        postInvalidate();
    }


}
