/*
 * Input field that passes back key events and size changes to optional listeners, ahead of or
 * after its normal handling.
 */
package cn.lormerel.chat.keyboard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Chat input field that reports the back key (before the input method takes it) and size changes.
 */
public class EmoticonsEditText extends EditText {

    private OnBackKeyClickListener onBackKeyClickListener;
    private OnSizeChangedListener onSizeChangedListener;

    public EmoticonsEditText(Context context) {
        super(context);
    }

    public EmoticonsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // The event's action is not checked, so one press reaches the listener twice: once for its
        // down event and once for its up event.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && onBackKeyClickListener != null) {
            onBackKeyClickListener.onBackKeyClick();
        }
        // The event still goes on, so the input method and the default back handling run after the
        // listener.
        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (onSizeChangedListener != null) {
            // Called after the superclass has applied the new size, with the old and new sizes in
            // pixels.
            onSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }
    }

    public void setOnBackKeyClickListener(OnBackKeyClickListener i) {
        onBackKeyClickListener = i;
    }

    public void setOnSizeChangedListener(OnSizeChangedListener i) {
        onSizeChangedListener = i;
    }

    public interface OnBackKeyClickListener {
        void onBackKeyClick();
    }

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }
}
