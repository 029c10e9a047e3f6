/*
 * A ScrollView that, once a scale view is set, turns a downward drag at the top into stretching
 * that view's height and an upward drag at the bottom into scrolling its first child. Both effects
 * spring back when the finger is released. onTouchEvent drives a small state machine held in
 * mStatus (normal, pull_zoom, pull_up, animation), where the first move past the touch slop picks
 * the state and records the starting height and y. On release, a timer-driven animation steps the
 * height or the child scroll back in 10 ms pieces posted to the main-thread handler, and touches
 * are swallowed until it ends.
 */
package cn.lormerel.ares.contact.ui.view.pullzoomview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;

import java.util.Timer;
import java.util.TimerTask;

public class PullZoomView extends ScrollView {

    private View mViewToScale;
    private float mCurY;
    private float mInitY;
    private float mLastY;
    private int mOrigHeight;
    private ViewGroup.LayoutParams mLayoutParams;

    private View innerView;
    private Handler mHandler;
    /**
     * Counts the steps an animation has already applied; each animation resets it to 0, and the
     * two never overlap because touches are ignored while one runs.
     */
    int animPieceCount = 0;
    /**
     * Length of one animation step in ms, so a 200 ms spring-back is split into 200 / 10 = 20
     * pieces.
     */
    int animPieceDuration = 10;
    private DecelerateInterpolator mDecelerateInterpolator = new DecelerateInterpolator();

    private ViewConfiguration mViewConfiguration;
    /**
     * Only this share of the finger's travel becomes extra height, so a 100 px drag grows the view
     * by 60 px.
     */
    private float mFraction = 0.6f;
    private Status mStatus = Status.normal;

    public PullZoomView(Context context) {
        super(context);
        init(context);
    }

    public PullZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullZoomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Created on the constructing thread, so timer callbacks can post their view changes back
        // to it.
        mHandler = new Handler();
        mViewConfiguration = ViewConfiguration.get(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The first child is what pull_up scrolls and scrollBackAnimation resets, so those paths
        // need a child to have been inflated.
        if (getChildCount() > 0) {
            innerView = getChildAt(0);
        }
    }


    /**
     * 设置伸展的目标视图
     */
    public void setScaleView(View view) {
        this.mViewToScale = view;
    }

    public boolean canScrollUp() {
        return canScrollVertically(-1);
    }

    public boolean canScrollDown() {
        return canScrollVertically(1);
    }

    private enum Status {
        normal, pull_zoom, pull_up, animation
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a scale view the widget behaves as a plain ScrollView.
        if (mViewToScale == null) {
            return super.onTouchEvent(ev);
        }
        // During a spring-back every event is consumed, so a new drag cannot start mid-animation.
        if (mStatus == Status.animation) {
            return true;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mStatus == Status.normal) {
                    mCurY = ev.getY();
                    float delta = mCurY - mLastY;
                    // mLastY is not updated while the slop is not exceeded, so delta keeps
                    // measuring from the down point; with a slop of 8, a move from y=100 to y=110
                    // while already at the top enters pull_zoom.
                    if (Math.abs(delta) > mViewConfiguration.getScaledTouchSlop() && delta > 0 && !canScrollUp()) {
                        mStatus = Status.pull_zoom;
                        // 保存原始高度
                        mOrigHeight = mViewToScale.getHeight();
                        // 保存初始按下的位置
                        mInitY = ev.getY();
                    } else if (Math.abs(delta) > mViewConfiguration.getScaledTouchSlop() && delta < 0 && !canScrollDown()) {
                        mStatus = Status.pull_up;
                        mInitY = ev.getY();
                        mOrigHeight = mViewToScale.getHeight();
                    } else {
                        // Small moves, and drags with room left to scroll, go to normal ScrollView
                        // scrolling.
                        mStatus = Status.normal;
                        return super.onTouchEvent(ev);
                    }
                    mLastY = mCurY;
                    return true;
                } else if (mStatus == Status.pull_zoom) {
                    // 移动中
                    mCurY = ev.getY();
                    // 记录滚动距离
                    mLayoutParams = mViewToScale.getLayoutParams();
                    // The height never drops below the original; for an original of 300 and a
                    // finger 100 px below mInitY, the height becomes 300 + 60 = 360, while
                    // dragging above mInitY clamps it to 300.
                    mLayoutParams.height = Math.max(mOrigHeight, mOrigHeight + (int) ((mCurY - mInitY) * mFraction));
                    mViewToScale.setLayoutParams(mLayoutParams);
                    return true;
                } else if (mStatus == Status.pull_up) {
                    mCurY = ev.getY();
                    // 记录滚动距离
                    float delta = mCurY - mInitY;
                    // Scrolls the child's content, not the ScrollView itself; a finger 50 px above
                    // mInitY gives scrollTo(0, 50).
                    innerView.scrollTo(0, (int) -delta);
                    return true;
                }
            // Every ACTION_MOVE branch above returns, so only up and cancel events get here.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mStatus == Status.pull_zoom) {
                    // 松开回弹，带动画
                    pullZoomBackAnimation(200);
                } else if (mStatus == Status.pull_up) {
                    // 松开回弹，带动画
                    scrollBackAnimation(200);
                } else {
                    return super.onTouchEvent(ev);
                }
                // Release is consumed in the two pull states, which trigger a
                // spring-back.
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void scrollBackAnimation(final int duration) {
        final Timer timer = new Timer();
        // With 200 ms this is 20 pieces; deltaY is the negative of the start, so the full path
        // ends at scroll 0.
        final int pieces = duration / animPieceDuration;
        final int deltaY = -innerView.getScrollY();
        final int startY = innerView.getScrollY();
        mStatus = Status.animation;
        animPieceCount = 0;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's thread, so each step is posted to the handler to
                // touch the view on the main thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // After the last interpolated piece (fraction 19/20), the final tick snaps
                        // exactly to 0, stops the timer and re-enables touch handling.
                        if (animPieceCount == pieces) {
                            timer.cancel();
                            mStatus = Status.normal;
                            innerView.scrollTo(0, 0);
                        } else {
                            // For startY 50 at piece 10 of 20, the fraction is 0.5, which the
                            // decelerate curve maps to 0.75. This gives 50 + (int)(-37.5) = 13.
                            int curScrollY = startY + (int) (deltaY * mDecelerateInterpolator.getInterpolation(1.0f * animPieceCount / pieces));
                            innerView.scrollTo(0, curScrollY);
                            animPieceCount++;
                        }
                    }
                });
            }
        }, 0, animPieceDuration);
    }

    private void pullZoomBackAnimation(final  int duration) {

        // mLayoutParams is set only by a pull_zoom move, so a release before any such move has
        // nothing to animate and just returns to normal.
        if (mLayoutParams != null) {
            final Timer timer = new Timer();
            final int pieces = duration/animPieceDuration;
            // A view stretched from 300 to 360 gives -60, which the steps below shrink along the
            // decelerate curve.
            final int deltaHeight = mOrigHeight - mLayoutParams.height;
            mLayoutParams = mViewToScale.getLayoutParams();
            final int startHeight = mLayoutParams.height;
            mStatus = Status.animation;
            animPieceCount = 0;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (animPieceCount == pieces) {
                                timer.cancel();
                                mStatus = Status.normal;
                                mLayoutParams = mViewToScale.getLayoutParams();
                                mLayoutParams.height = mOrigHeight;
                                mViewToScale.setLayoutParams(mLayoutParams);
                            } else {
                                mLayoutParams = mViewToScale.getLayoutParams();
                                mLayoutParams.height = startHeight + (int)(deltaHeight * mDecelerateInterpolator.getInterpolation(1.0f*animPieceCount/pieces));
                                mViewToScale.setLayoutParams(mLayoutParams);
                                animPieceCount ++;
                            }
                        }
                    });
                }
            }, 0, animPieceDuration);
        } else {
            mStatus = Status.normal;
        }
    }
}
