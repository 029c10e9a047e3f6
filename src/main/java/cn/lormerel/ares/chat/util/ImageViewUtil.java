/*
 * Works out a thumbnail size whose longer side is at most 200 dp, keeping the aspect ratio, and
 * applies a size to an ImageView by converting dp to pixels.
 */
package cn.lormerel.ares.chat.util;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.lormerel.ares.framework.util.DensityUtil;

public class ImageViewUtil {

    private static final int MAX_SIZE = 200;//最大宽高（dp）

    /**
     * Changes the view's existing layout params, so the view must already have some.
     */
    public static void resetImageViewSize(Context context, ImageView imageView, float width, float height) {
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = DensityUtil.dip2px(context, width);
        layoutParams.height = DensityUtil.dip2px(context, height);
        imageView.setLayoutParams(layoutParams);
    }

    public static float[] countImageViewSize(float width, float height) {
        float[] floatsSize = new float[2];
        // An unknown (zero) dimension falls back to a 200 by 200 square.
        if (width == 0 || height == 0) {
            width = MAX_SIZE;
            height = MAX_SIZE;
        }
        // The longer side becomes 200 and the other is scaled and truncated: 400x300 gives
        // 200x150, and 300x600 gives 100x200.
        if (width > MAX_SIZE || height > MAX_SIZE) {
            if (width > height) {
                float scale = height / width;
                width = MAX_SIZE;
                height = (int) (width * scale);
            } else {
                float scale = width / height;
                height = MAX_SIZE;
                width = (int) (height * scale);
            }
        }
        floatsSize[0] = width;
        floatsSize[1] = height;
        return floatsSize;
    }
}
