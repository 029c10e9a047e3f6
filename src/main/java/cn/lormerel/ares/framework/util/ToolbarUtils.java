/*
 * Reads the theme's actionBarSize attribute and converts it to pixels, returning 0 when the theme
 * does not define it.
 */
package cn.lormerel.ares.framework.util;

import android.content.Context;
import android.util.TypedValue;

public class ToolbarUtils {

    /**
     * The theme's action bar height in pixels.
     */
    public static int getToolbarHeight(Context context) {
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // Converts the dimension with the display metrics; for example, 56dp at density 3
            // gives 168 px.
            return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }
}
