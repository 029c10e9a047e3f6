/*
 * Tracks one pressed TouchableSpan across a touch gesture, keeping the span and its down time
 * between events. ACTION_DOWN finds the span under the touch point through the text layout, marks
 * it pressed and selects its text, and later events act only while a span is held. Moving off the
 * span, a cancel or any other action releases it without a click, while ACTION_UP releases it and
 * then picks onClick or onLongClick by how long the finger stayed down.
 */
package cn.lormerel.chat.keyboard;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Presses the TouchableSpan under the finger; on release it gets onClick, or onLongClick when the
 * finger stayed down for the long-press time.
 */
public class TouchableMovementMethod extends LinkMovementMethod {

    private TouchableSpan mPressedSpan;
    /**
     * Event time of the press, compared with the release time on ACTION_UP.
     */
    private long mDownTime;

    @Override
    public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            mPressedSpan = getPressedSpan(textView, spannable, event);
            if (mPressedSpan != null) {
                mDownTime = event.getEventTime();
                mPressedSpan.setPressed(true);
                Selection.setSelection(spannable, spannable.getSpanStart(mPressedSpan), spannable.getSpanEnd(mPressedSpan));
                return true;
            }
            // Returning false for a touch outside any span leaves the event to the text view's
            // normal handling.
            return false;
        }
        if (mPressedSpan == null) {
            return false;
        }
        TouchableSpan span = mPressedSpan;
        if (action == MotionEvent.ACTION_MOVE) {
            // Moving off the span releases it; the gesture is still consumed, but with nothing
            // held the later ACTION_UP returns false and fires no click.
            if (getPressedSpan(textView, spannable, event) != span) {
                release(spannable);
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            release(spannable);
            // e.g. with a 500 ms long-press timeout, a release after 600 ms calls onLongClick and
            // one after 300 ms calls onClick.
            if (event.getEventTime() - mDownTime >= ViewConfiguration.getLongPressTimeout()) {
                span.onLongClick(textView);
            } else {
                span.onClick(textView);
            }
            return true;
        }
        // Any other action, such as ACTION_CANCEL, releases the span without a click.
        release(spannable);
        return true;
    }

    /**
     * Only called while a span is held, since it dereferences mPressedSpan.
     */
    private void release(Spannable spannable) {
        mPressedSpan.setPressed(false);
        mPressedSpan = null;
        Selection.removeSelection(spannable);
    }

    private TouchableSpan getPressedSpan(TextView textView, Spannable spannable, MotionEvent event) {
        Layout layout = textView.getLayout();
        if (layout == null) {
            return null;
        }
        // Subtracting the padding and adding the scroll turns view coordinates into layout
        // coordinates, so the offset matches text scrolled inside the view.
        int x = (int) event.getX() - textView.getTotalPaddingLeft() + textView.getScrollX();
        int y = (int) event.getY() - textView.getTotalPaddingTop() + textView.getScrollY();
        int line = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(line, x);
        TouchableSpan[] spans = spannable.getSpans(offset, offset, TouchableSpan.class);
        // When spans overlap at the offset, only the first one returned is used.
        return spans.length > 0 ? spans[0] : null;
    }
}
