/*
 * Registers itself as a global layout listener on the activity's decor view tree. On each layout
 * pass it compares the window's visible frame with the root height to decide whether the soft
 * keyboard is up. Subclasses get the height through onSoftKeyboardHeightChanged and OnSoftPop, and
 * the close through OnSoftClose. mIsSoftKeyboardPop and mSoftKeyboardHeight persist between
 * passes, so each change is reported once.
 */
package cn.lormerel.chat.keyboard.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

/**
 * Layout that watches the soft keyboard: when the window's visible part shrinks, the keyboard is
 * up (OnSoftPop with its height), when it grows back, it is down (OnSoftClose). It also reports
 * the largest height its parent has had.
 */
public abstract class AutoHeightLayout extends RelativeLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * The last keyboard height seen. It is kept after a close, so a later pop of the same height
     * skips onSoftKeyboardHeightChanged.
     */
    protected int mSoftKeyboardHeight;
    protected boolean mIsSoftKeyboardPop;
    /**
     * Only ever grows; it is never lowered when the parent shrinks.
     */
    protected int mMaxParentHeight;
    private OnMaxParentHeightChangeListener maxParentHeightChangeListener;

    public AutoHeightLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof Activity) {
            ((Activity) context).getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getContext() instanceof Activity) {
            ViewTreeObserver observer = ((Activity) getContext()).getWindow().getDecorView().getViewTreeObserver();
            // The constructor has already added the listener, so removing it first keeps it
            // registered only once.
            observer.removeGlobalOnLayoutListener(this);
            observer.addOnGlobalLayoutListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        getWindowVisibleDisplayFrame(r);
        int screenHeight = getRootView().getHeight();
        // With a root height of 1920 and a visible bottom of 1100, the difference is 820. That is
        // above 1920 / 5 = 384, so the keyboard counts as up at 820 pixels.
        int heightDifference = screenHeight - r.bottom;
        // A difference under a fifth of the screen is a navigation or status bar, not a keyboard.
        if (heightDifference > screenHeight / 5) {
            // Repeated layout passes with an unchanged keyboard report nothing, but a new height
            // is reported again even while the keyboard stays up.
            if (!mIsSoftKeyboardPop || mSoftKeyboardHeight != heightDifference) {
                mIsSoftKeyboardPop = true;
                if (mSoftKeyboardHeight != heightDifference) {
                    mSoftKeyboardHeight = heightDifference;
                    onSoftKeyboardHeightChanged(heightDifference);
                }
                OnSoftPop(heightDifference);
            }
        } else if (mIsSoftKeyboardPop) {
            mIsSoftKeyboardPop = false;
            OnSoftClose();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (getParent() instanceof android.view.View) {
            // Read only when this layout's own size changes, so a parent change without one goes
            // unseen.
            int parentHeight = ((android.view.View) getParent()).getHeight();
            if (parentHeight > mMaxParentHeight) {
                mMaxParentHeight = parentHeight;
                if (maxParentHeightChangeListener != null) {
                    maxParentHeightChangeListener.onMaxParentHeightChange(parentHeight);
                }
            }
        }
    }

    public boolean isSoftKeyboardPop() {
        return mIsSoftKeyboardPop;
    }

    public void OnSoftPop(int height) {
    }

    public void OnSoftClose() {
    }

    public abstract void onSoftKeyboardHeightChanged(int height);

    public void setOnMaxParentHeightChangeListener(OnMaxParentHeightChangeListener listener) {
        this.maxParentHeightChangeListener = listener;
    }

    public interface OnMaxParentHeightChangeListener {
        void onMaxParentHeightChange(int height);
    }
}
