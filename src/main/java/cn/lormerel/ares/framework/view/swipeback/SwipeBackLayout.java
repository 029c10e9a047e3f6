/*
 * Wraps an activity's content view and lets a horizontal drag from an enabled screen edge slide it
 * sideways. attachToActivity moves the decor view's first child into this layout and must run
 * first; until then scrollToFinishActivity returns at once. The inner DragCallback drives a
 * ViewDragHelper: it captures the content only from a tracked edge, keeps it on that side, records
 * its left offset and the fraction scrolled, and on release either settles it back to 0 or slides
 * it out by its full width. When the content reaches 100% while mFinishing is set, finishActivity
 * tells the listeners and ends the activity with no transition.
 */
package cn.lormerel.ares.framework.view.swipeback;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds an activity's content and lets a drag from the tracked edge slide it away; once the drag
 * is released past the threshold the content slides out and the activity finishes. A
 * SwipeFinishIndicator may veto that finish.
 */
public class SwipeBackLayout extends FrameLayout {
    /**
     * Edge flags, the same values as ViewDragHelper's.
     */
    public static final int EDGE_LEFT = ViewDragHelper.EDGE_LEFT;
    public static final int EDGE_RIGHT = ViewDragHelper.EDGE_RIGHT;

    public static final int STATE_IDLE = ViewDragHelper.STATE_IDLE;
    public static final int STATE_DRAGGING = ViewDragHelper.STATE_DRAGGING;
    public static final int STATE_SETTLING = ViewDragHelper.STATE_SETTLING;

    /**
     * Fraction of the content width past which a release with zero velocity finishes, and past
     * which listeners hear onScrollOverThreshold.
     */
    private static final float DEFAULT_SCROLL_THRESHOLD = 0.3f;

    private final ViewDragHelper mDragHelper;
    private final List<SwipeListener> mListeners = new ArrayList<>();
    private Activity mActivity;
    private View mContentView;
    private int mEdgeFlags = EDGE_LEFT;
    /**
     * Edge the current or last swipe started from; it picks the clamp side in DragCallback and the
     * direction the content slides out.
     */
    private int mTrackingEdge;
    private boolean mEnable = true;
    /**
     * True while the content slides out to finish. It blocks new touches and is cleared when the
     * slide reaches 100%, so finishActivity runs once per slide.
     */
    private boolean mFinishing;
    /**
     * Stays between 0 and 1 because the clamps keep the left offset within one width.
     */
    private float mScrollPercent;
    /**
     * Kept so that onLayout places the content at its dragged offset instead of snapping it back
     * to 0 on every relayout.
     */
    private int mContentLeft;
    private SwipeFinishIndicator mFinishIndicator;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragHelper = ViewDragHelper.create(this, new DragCallback());
        mDragHelper.setEdgeTrackingEnabled(mEdgeFlags);
        float density = getResources().getDisplayMetrics().density;
        // Minimum fling speed of 400 dp per second, e.g. 800 px/s at density 2; ViewDragHelper
        // reports a slower release as velocity 0.
        mDragHelper.setMinVelocity(400 * density);
    }

    public void setEdgeTrackingEnabled(int edgeFlags) {
        mEdgeFlags = edgeFlags;
        mDragHelper.setEdgeTrackingEnabled(edgeFlags);
    }

    public void setEnableGesture(boolean enable) {
        mEnable = enable;
    }

    public void setFinishIndicator(SwipeFinishIndicator finishIndicator) {
        mFinishIndicator = finishIndicator;
    }

    public void addSwipeListener(SwipeListener listener) {
        mListeners.add(listener);
    }

    /**
     * Puts the activity's content into this layout, and this layout into the decor view.
     */
    public void attachToActivity(Activity activity) {
        mActivity = activity;
        // the window itself is transparent, so the content carries the theme's window background
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        // Is 0 when the theme gives no window background resource, and then nothing is applied.
        int background = a.getResourceId(0, 0);
        a.recycle();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The decor's first child holds the whole window content, and it becomes this layout's
        // only child.
        View decorChild = decor.getChildAt(0);
        if (background != 0 && decorChild.getBackground() == null) {
            decorChild.setBackgroundResource(background);
        }
        // A view can have only one parent, so the content must leave the decor before addView; the
        // reverse order throws.
        decor.removeView(decorChild);
        addView(decorChild);
        mContentView = decorChild;
        decor.addView(this);
    }

    /**
     * Slides the content out towards the tracked edge; the activity finishes when it is out.
     */
    public void scrollToFinishActivity() {
        if (mContentView == null) {
            return;
        }
        int width = mContentView.getWidth();
        // The left edge, or no edge flag at all, slides the content right: width 1080 gives 1080.
        // EDGE_RIGHT alone gives -1080.
        int left = (mEdgeFlags & EDGE_LEFT) != 0 || mEdgeFlags == 0 ? width : -width;
        mTrackingEdge = left > 0 ? EDGE_LEFT : EDGE_RIGHT;
        mFinishing = true;
        // True means an animation started; computeScroll carries it frame by frame until
        // onViewPositionChanged sees 100% and finishes. False means the content is already there,
        // so the activity finishes at once.
        if (mDragHelper.smoothSlideViewTo(mContentView, left, 0)) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            finishActivity();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While gestures are off, a finish is under way or the indicator is judging, events go to
        // the children untouched.
        if (!mEnable || mFinishing || isJudging()) {
            return false;
        }
        try {
            return mDragHelper.shouldInterceptTouchEvent(event);
        } catch (ArrayIndexOutOfBoundsException e) {
            // pointer ids of a multi-touch gesture may already be gone
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEnable || mFinishing || isJudging()) {
            return false;
        }
        mDragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming here, so the helper sees every move
        // and the release.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mContentView == null) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }
        // Only the content is laid out, at mContentLeft and top 0, using its measured size.
        mContentView.layout(mContentLeft, 0, mContentLeft + mContentView.getMeasuredWidth(),
                mContentView.getMeasuredHeight());
    }

    @Override
    public void computeScroll() {
        // continueSettling moves the content one step and returns true while the animation runs;
        // posting another frame brings computeScroll back.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private boolean isJudging() {
        return mFinishIndicator != null && mFinishIndicator.isJudging();
    }

    private void finishActivity() {
        // A copy is iterated, so a listener may remove itself or others during onfinish.
        for (SwipeListener listener : new ArrayList<>(mListeners)) {
            listener.onfinish();
        }
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.finish();
            // No exit animation is used, since the content has already slid off screen.
            mActivity.overridePendingTransition(0, 0);
        }
    }

    private void settleContent(int left) {
        // ViewDragHelper accepts settleCapturedViewAt only during onViewReleased, which is where
        // both callers run; invalidate then starts computeScroll.
        if (mDragHelper.settleCapturedViewAt(left, 0)) {
            invalidate();
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        /**
         * Whether onScrollOverThreshold has fired in this drag. It is reset on each capture and
         * whenever the offset falls back under the threshold, so it fires once per crossing.
         */
        private boolean mOverThreshold;

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            if (child != mContentView) {
                return false;
            }
            // Capture starts only from an enabled edge; when both edges are enabled, a touch that
            // counts for the left edge is tracked as left.
            boolean edgeTouched = mDragHelper.isEdgeTouched(mEdgeFlags, pointerId);
            if (edgeTouched) {
                mTrackingEdge = mDragHelper.isEdgeTouched(EDGE_LEFT, pointerId) ? EDGE_LEFT : EDGE_RIGHT;
                for (SwipeListener listener : mListeners) {
                    listener.onEdgeTouch(mTrackingEdge);
                }
                mOverThreshold = false;
            }
            return edgeTouched;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // Any non-zero value lets the helper drag horizontally; with no horizontal flag set
            // the result is 0 and no horizontal drag starts.
            return mEdgeFlags & (EDGE_LEFT | EDGE_RIGHT);
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            if (mTrackingEdge == EDGE_LEFT) {
                // Left-edge swipes stay in [0, width]: with width 1080, -20 becomes 0 and 1200
                // becomes 1080.
                return Math.min(child.getWidth(), Math.max(left, 0));
            }
            return Math.min(0, Math.max(left, -child.getWidth()));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return 0;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            mContentLeft = left;
            // Fraction of the width moved on either side, e.g. left 324 of width 1080 gives 0.3.
            mScrollPercent = Math.abs((float) left / changedView.getWidth());
            invalidate();
            if (mScrollPercent < DEFAULT_SCROLL_THRESHOLD) {
                mOverThreshold = false;
            } else if (!mOverThreshold && mDragHelper.getViewDragState() == STATE_DRAGGING) {
                mOverThreshold = true;
                for (SwipeListener listener : mListeners) {
                    listener.onScrollOverThreshold();
                }
            }
            // Both checks are needed because a plain drag can also reach 100% with mFinishing
            // false. Clearing the flag first keeps this from firing twice.
            if (mScrollPercent >= 1 && mFinishing) {
                mFinishing = false;
                finishActivity();
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int width = releasedChild.getWidth();
            // A release moving toward the open side finishes and one moving back returns; zero
            // velocity decides by distance. Left edge with xvel 0 and 45% scrolled finishes, 20%
            // returns, and xvel -500 returns whatever the distance.
            boolean toFinish = mTrackingEdge == EDGE_LEFT
                    ? xvel > 0 || (xvel == 0 && mScrollPercent > DEFAULT_SCROLL_THRESHOLD)
                    : xvel < 0 || (xvel == 0 && mScrollPercent > DEFAULT_SCROLL_THRESHOLD);
            final int outLeft = mTrackingEdge == EDGE_LEFT ? width : -width;
            if (!toFinish) {
                settleContent(0);
            } else if (mFinishIndicator == null) {
                // Set before settling so that onViewPositionChanged finishes when the content
                // reaches the full width.
                mFinishing = true;
                settleContent(outLeft);
            } else {
                // the content stays where it was let go until the indicator decides
                mFinishIndicator.judgeFinish(new DoOnSwipeFinish() {
                    @Override
                    public void doOnSwipeFinish() {
                        mFinishing = true;
                        // These callbacks may run after the release, when settleCapturedViewAt no
                        // longer applies, so smoothSlideViewTo moves the content instead.
                        if (mDragHelper.smoothSlideViewTo(mContentView, outLeft, 0)) {
                            ViewCompat.postInvalidateOnAnimation(SwipeBackLayout.this);
                        } else {
                            finishActivity();
                        }
                    }
                }, new DoOnSwipeNotFinish() {
                    @Override
                    public void doOnSwipeNotFinish() {
                        // mFinishing stays false here, so the returned content takes touches again
                        // once the indicator stops judging.
                        if (mDragHelper.smoothSlideViewTo(mContentView, 0, 0)) {
                            ViewCompat.postInvalidateOnAnimation(SwipeBackLayout.this);
                        }
                    }
                });
            }
        }

        @Override
        public void onViewDragStateChanged(int state) {
            for (SwipeListener listener : mListeners) {
                // Each listener gets the new state with the fraction scrolled at that moment.
                listener.onScrollStateChange(state, mScrollPercent);
            }
        }
    }

    public interface SwipeListener {
        /**
         * @param state one of STATE_IDLE, STATE_DRAGGING, STATE_SETTLING
         */
        void onScrollStateChange(int state, float scrollPercent);

        void onEdgeTouch(int edgeFlag);

        void onScrollOverThreshold();

        /**
         * The content has slid out; the activity is finished right after.
         */
        void onfinish();
    }

    /**
     * Decides, possibly later, whether a released swipe may finish the activity.
     */
    public interface SwipeFinishIndicator {
        void judgeFinish(DoOnSwipeFinish actionFinish, DoOnSwipeNotFinish actionNotFinish);

        /**
         * While true, new swipes are ignored.
         */
        boolean isJudging();
    }

    public interface DoOnSwipeFinish {
        void doOnSwipeFinish();
    }

    public interface DoOnSwipeNotFinish {
        void doOnSwipeNotFinish();
    }
}
