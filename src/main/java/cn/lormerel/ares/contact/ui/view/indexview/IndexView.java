/*
 * Draws the letters given to updateIndexLetters, each centred in a slot of height getHeight()
 * divided by the letter count. A touch's y is mapped into the same slots, so the reported letter
 * matches the one drawn under the finger. Down and move events report a letter, and up or cancel
 * reports the end. With no letters, it draws nothing and ignores touches.
 */
package cn.lormerel.ares.contact.ui.view.indexview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical fast-scroll bar: one letter per equal slot, top to bottom; reports the letter under the
 * finger while it moves and when it lifts.
 */
public class IndexView extends View {

    public interface OnIndexTouchListener {
        void onIndexTouchMove(char letter);

        void onIndexTouchUp();
    }

    private String mLetters = "";
    private OnIndexTouchListener mOnIndexTouchListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IndexView(Context context) {
        this(context, null);
    }

    public IndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.GRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // 11sp converted to pixels with scaledDensity, so the letters follow the system font-size
        // setting.
        mPaint.setTextSize(11 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnIndexTouchListener(OnIndexTouchListener onIndexTouchListener) {
        mOnIndexTouchListener = onIndexTouchListener;
    }

    public void updateIndexLetters(String letters) {
        // Null becomes empty, so onDraw and onTouchEvent can call length() without a null check.
        mLetters = letters == null ? "" : letters;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mLetters.isEmpty()) {
            return;
        }
        float itemHeight = (float) getHeight() / mLetters.length();
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        for (int i = 0; i < mLetters.length(); i++) {
            // ascent is negative, so the glyph is centred in its slot. With a 20px slot, ascent
            // -10 and descent 3, the baseline is 20*i + (20+10-3)/2 = 20*i + 13.5.
            float baseline = itemHeight * i + (itemHeight - metrics.ascent - metrics.descent) / 2;
            canvas.drawText(String.valueOf(mLetters.charAt(i)), getWidth() / 2f, baseline, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Guards the division by getHeight() in the index formula below.
        if (mLetters.isEmpty() || getHeight() == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Example: 26 letters on a 520px bar with y=130 gives 130*26/520 = 6.5, truncated
                // to 6, the seventh letter. The clamp on the next line keeps a finger above or
                // below the bar on the first or last letter.
                int index = (int) (event.getY() * mLetters.length() / getHeight());
                index = Math.max(0, Math.min(mLetters.length() - 1, index));
                if (mOnIndexTouchListener != null) {
                    mOnIndexTouchListener.onIndexTouchMove(mLetters.charAt(index));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mOnIndexTouchListener != null) {
                    mOnIndexTouchListener.onIndexTouchUp();
                }
                return true;
            default:
                // Other actions are consumed too, so the rest of the gesture keeps coming to this
                // view.
                return true;
        }
    }
}
