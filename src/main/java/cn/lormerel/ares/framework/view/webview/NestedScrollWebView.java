/*
 * Extends MyWebView so that its vertical drags are shared with a nested scrolling parent, and
 * records whether the latest page load failed. onTouchEvent starts a nested scroll on ACTION_DOWN.
 * On each move it lets the parent consume part of the distance before the WebView scrolls, then
 * reports what the WebView did not use; any other action stops the nested scroll. The
 * NestedScrollingChild methods delegate to mChildHelper, and the listener added in init keeps
 * mLastLoadIsError for lastLoadIsError.
 */
package cn.lormerel.ares.framework.view.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * MyWebView that takes part in nested scrolling (so a CoordinatorLayout can collapse its bars as
 * the page scrolls) and remembers whether its last load failed.
 */
public class NestedScrollWebView extends MyWebView implements NestedScrollingChild {
    private final NestedScrollingChildHelper mChildHelper = new NestedScrollingChildHelper(this);
    /**
     * Each dispatch fills this with how far the parent moved this view in the window; index 1 is
     * y.
     */
    private final int[] mScrollOffset = new int[2];
    /**
     * dispatchNestedPreScroll fills this with the distance the parent used; index 1 is y.
     */
    private final int[] mScrollConsumed = new int[2];
    private int mLastY;
    /**
     * Total y shift caused by the parent during the current gesture. It is added to each copied
     * event so the WebView reads coordinates as though the view had not moved.
     */
    private int mNestedOffsetY;
    private boolean mLastLoadIsError;

    /**
     * Loads the main page when going back would leave the main page's history.
     */
    public interface MainPageLoader extends WorkSpaceMainPageLoader {
    }

    public NestedScrollWebView(Context context) {
        super(context);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setNestedScrollingEnabled(true);
        addOnWebViewStateListener(new WebViewStateListener() {
            @Override
            public void onStartLoading(String url, Bitmap favicon) {
                // Each new load clears the flag, so an error counts only until the next load
                // starts.
                mLastLoadIsError = false;
            }

            @Override
            public void onError(int errorCode, String description, String failingUrl) {
                mLastLoadIsError = true;
            }

            @Override
            public void onFinishLoaded(WebView view, String loadedUrl) {
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        });
    }

    /**
     * True when the latest load reported an error and no load has started since.
     */
    public boolean lastLoadIsError() {
        return mLastLoadIsError;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A copy is offset and passed on, so the caller's event stays unchanged; the copy is
        // recycled before returning.
        MotionEvent event = MotionEvent.obtain(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mNestedOffsetY = 0;
        }
        // Deltas are measured from the raw y, before any offset.
        int eventY = (int) ev.getY();
        event.offsetLocation(0, mNestedOffsetY);
        boolean result;
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: last y 500 and current y 460 give 40.
                int deltaY = mLastY - eventY;
                if (dispatchNestedPreScroll(0, deltaY, mScrollConsumed, mScrollOffset)) {
                    // If the parent takes 30 of the 40, the WebView is left with 10.
                    deltaY -= mScrollConsumed[1];
                    event.offsetLocation(0, -mScrollOffset[1]);
                    mNestedOffsetY += mScrollOffset[1];
                }
                // Subtracting the parent's shift keeps the next delta in the moved frame: y 460
                // with offset -30 stores 490.
                mLastY = eventY - mScrollOffset[1];
                int oldY = getScrollY();
                result = super.onTouchEvent(event);
                // What the WebView actually scrolled, read from the change in scrollY.
                int scrolledY = getScrollY() - oldY;
                // The parent gets the scrolled part as consumed and the rest of deltaY as
                // unconsumed: 10 asked and 4 scrolled leaves 6.
                if (dispatchNestedScroll(0, scrolledY, 0, deltaY - scrolledY, mScrollOffset)) {
                    event.offsetLocation(0, mScrollOffset[1]);
                    mNestedOffsetY += mScrollOffset[1];
                    mLastY -= mScrollOffset[1];
                }
                break;
            case MotionEvent.ACTION_DOWN:
                result = super.onTouchEvent(event);
                mLastY = eventY;
                // Each gesture starts a vertical nested scroll, so the later moves have a parent
                // to dispatch to.
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            default:
                result = super.onTouchEvent(event);
                // Up, cancel and any other action end the nested scroll.
                stopNestedScroll();
                break;
        }
        event.recycle();
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        // the platform constructor may call this before the helper field is set
        if (mChildHelper != null) {
            mChildHelper.setNestedScrollingEnabled(enabled);
        }
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        // Same guard as above, for calls made while the platform constructor runs.
        return mChildHelper != null && mChildHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return mChildHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        if (mChildHelper != null) {
            mChildHelper.stopNestedScroll();
        }
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return mChildHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return mChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        // True when the parent consumed some of the distance; consumed and offsetInWindow are then
        // filled in.
        return mChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return mChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return mChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
