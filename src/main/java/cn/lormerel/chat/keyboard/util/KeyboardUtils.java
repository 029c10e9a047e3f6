/*
 * Static helpers that show or hide the input method for a view, test the window's full screen
 * flag, and turn font metrics and dp values into pixels.
 */
package cn.lormerel.chat.keyboard.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.lormerel.ares.framework.util.DensityUtil;

/**
 * Soft keyboard and measuring helpers.
 */
public class KeyboardUtils {

    public static void openSoftKeyboard(EditText et) {
        if (et == null) {
            return;
        }
        // The input method only shows for the focused view, so the field is made focusable and
        // focused before showSoftInput.
        et.setFocusable(true);
        et.setFocusableInTouchMode(true);
        et.requestFocus();
        InputMethodManager imm = (InputMethodManager) et.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void closeSoftKeyboard(View view) {
        // A view without a window token is not attached, so there is no window to hide the
        // keyboard from.
        if (view == null || view.getWindowToken() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard of the activity's focused view.
     */
    public static void closeSoftKeyboard(Context context) {
        // Only an activity has a window to look up; any other context does nothing.
        if (!(context instanceof Activity)) {
            return;
        }
        View focus = ((Activity) context).getCurrentFocus();
        if (focus == null) {
            // With no focused view, the decor view still carries the window's token, so hiding
            // still works.
            focus = ((Activity) context).getWindow().getDecorView();
        }
        closeSoftKeyboard(focus);
    }

    public static boolean isFullScreen(Activity activity) {
        // Tests the one flag bit; other window flags do not affect the result.
        return (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    /**
     * Height in pixels of one line of the text view's font.
     */
    public static int getFontHeight(TextView textView) {
        Paint.FontMetrics fm = textView.getPaint().getFontMetrics();
        // Ascent is negative, so the difference is the full line height: descent 8.5 and ascent
        // -32.3 give 40.8, rounded up to 41.
        return (int) Math.ceil(fm.descent - fm.ascent);
    }

    public static int dip2px(Context context, float dipValue) {
        return DensityUtil.dip2px(context, dipValue);
    }
}
