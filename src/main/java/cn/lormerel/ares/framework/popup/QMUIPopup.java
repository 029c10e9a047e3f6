/*
 * Wraps a PopupWindow that places its content beside an anchor view. show measures the content
 * within the screen width less the side margins, centres it horizontally on the anchor and clamps
 * it inside the margins. Vertically it uses the preferred side when the popup fits there and the
 * other side when only that side fits. When neither side fits, it uses the preferred side again.
 */
package cn.lormerel.ares.framework.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Popup shown next to an anchor view, centred on it, below it (DIRECTION_BOTTOM) or above it
 * (DIRECTION_TOP), kept inside the screen by the minimum margins. Touching outside dismisses it.
 */
public class QMUIPopup {
    public static final int DIRECTION_TOP = 0;
    public static final int DIRECTION_BOTTOM = 1;

    private final Context mContext;
    private final PopupWindow mWindow;
    private final int mPreferredDirection;
    private View mContentView;
    private int mTopBottomMinMargin;
    private int mLeftRightMinMargin;

    public QMUIPopup(Context context, int preferredDirection) {
        mContext = context;
        mPreferredDirection = preferredDirection;
        mWindow = new PopupWindow(context);
        // With a background drawable set and outside touches enabled, a touch outside the popup
        // closes it.
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.setOutsideTouchable(true);
        mWindow.setFocusable(true);
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setContentView(View contentView) {
        mContentView = contentView;
        mWindow.setContentView(contentView);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mWindow.setOnDismissListener(listener);
    }

    public void setPopupTopBottomMinMargin(int margin) {
        mTopBottomMinMargin = margin;
    }

    public void setPopupLeftRightMinMargin(int margin) {
        mLeftRightMinMargin = margin;
    }

    public boolean isShowing() {
        return mWindow.isShowing();
    }

    /**
     * setContentView must be called before this; the margins default to 0.
     */
    public void show(View anchor) {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        int maxWidth = metrics.widthPixels - 2 * mLeftRightMinMargin;
        mContentView.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = mContentView.getMeasuredWidth();
        int height = mContentView.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int x = location[0] + anchor.getWidth() / 2 - width / 2;
        // Example on a 1080 px screen with 20 px margins: a 300 px popup over a 100 px anchor at x
        // 0 starts at 0 + 50 - 150 = -100 and is clamped to 20.
        x = Math.max(mLeftRightMinMargin, Math.min(x, metrics.widthPixels - mLeftRightMinMargin - width));
        int below = location[1] + anchor.getHeight();
        int above = location[1] - height;
        boolean fitsBelow = below + height <= metrics.heightPixels - mTopBottomMinMargin;
        boolean fitsAbove = above >= mTopBottomMinMargin;
        int y;
        if (mPreferredDirection == DIRECTION_TOP) {
            y = fitsAbove || !fitsBelow ? above : below;
        } else {
            y = fitsBelow || !fitsAbove ? below : above;
        }
        // With NO_GRAVITY, x and y are screen coordinates; the anchor only supplies the window to
        // attach to.
        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    public void dismiss() {
        mWindow.dismiss();
    }
}
