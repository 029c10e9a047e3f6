/*
 * Three static entry points let callers open or close the soft keyboard for an edit field, a view
 * or a context.
 */
package cn.lormerel.ares.framework.util;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

/**
 * Soft keyboard helpers; they hand on to the chat keyboard's KeyboardUtils.
 */
public class KeyboardUtils {

    public static void openSoftKeyboard(EditText et) {
        cn.lormerel.chat.keyboard.util.KeyboardUtils.openSoftKeyboard(et);
    }

    public static void closeSoftKeyboard(View view) {
        cn.lormerel.chat.keyboard.util.KeyboardUtils.closeSoftKeyboard(view);
    }

    public static void closeSoftKeyboard(Context context) {
        cn.lormerel.chat.keyboard.util.KeyboardUtils.closeSoftKeyboard(context);
    }
}
