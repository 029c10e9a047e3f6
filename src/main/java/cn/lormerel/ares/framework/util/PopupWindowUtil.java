/*
 * Shows a white-text label in a popup under a view. No reference to the popup is kept, so callers
 * cannot dismiss it themselves.
 */
package cn.lormerel.ares.framework.util;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class PopupWindowUtil {

    /**
     * Shows {@code text} in a small popup just below {@code anchor}; a touch outside closes it.
     */
    public static void showTip(View anchor, String text) {
        TextView tv = new TextView(anchor.getContext());
        // Converts 8 dp to pixels; at density 2 this gives 16 px.
        int padding = DensityUtil.dip2px(anchor.getContext(), 8);
        tv.setPadding(padding, padding, padding, padding);
        tv.setTextColor(Color.WHITE);
        tv.setText(text);
        // The popup is not focusable, so the window under it keeps key input and the soft
        // keyboard.
        PopupWindow popupWindow = new PopupWindow(tv, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0xCC333333));
        popupWindow.setOutsideTouchable(true);
        // Zero offsets put the popup's start edge at the anchor's start and its top at the
        // anchor's bottom.
        popupWindow.showAsDropDown(anchor, 0, 0, Gravity.START);
    }
}
