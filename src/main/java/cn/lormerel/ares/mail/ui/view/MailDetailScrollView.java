/*
 * ScrollView of the mail detail screen that reports its scroll changes to one listener.
 */
package cn.lormerel.ares.mail.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MailDetailScrollView extends ScrollView {

    public interface ScrollViewListener {
        void onScrollChanged(ScrollView view, int x, int y, int oldX, int oldY);
    }

    /**
     * Holds a single listener; setting another replaces it, and null stops the reports.
     */
    private ScrollViewListener mScrollViewListener;

    public MailDetailScrollView(Context context) {
        super(context);
    }

    public MailDetailScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MailDetailScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setmScrollViewListener(ScrollViewListener scrollViewListener) {
        this.mScrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // The superclass call comes first, so the listener is told after the view has handled the
        // change; x and y are the new scroll offsets and oldX and oldY the previous ones.
        super.onScrollChanged(x, y, oldX, oldY);
        if (mScrollViewListener != null) {
            // The view itself is passed as the source of the scroll.
            mScrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }
}
