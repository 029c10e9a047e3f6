package cn.lormerel.ares.framework.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * dp/px conversion and screen size.
 */
public class DensityUtil {

    public static int dip2px(Context context, float dpValue) {
        return cn.lormerel.chat.keyboard.util.KeyboardUtils.dip2px(context, dpValue);
    }

    /**
     * {width, height} of the screen in pixels.
     */
    public static int[] screenDensity(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }
}
