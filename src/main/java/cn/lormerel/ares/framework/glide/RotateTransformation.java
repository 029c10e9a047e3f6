/*
 * Glide bitmap transformation whose output comes from ImageUtil.decodeScaleImage, using the path
 * and size stored at construction.
 */
package cn.lormerel.ares.framework.glide;

import android.content.Context;
import android.graphics.Bitmap;

import cn.lormerel.ares.framework.util.ImageUtil;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class RotateTransformation extends BitmapTransformation {
    private String mPath;
    private float mWidth;
    private float mHight;

    public RotateTransformation(Context context, final String path, final float screenWidth, final float screenHight) {
        super(context);
        mPath = path;
        mWidth = screenWidth;
        mHight = screenHight;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The result depends only on mPath, mWidth and mHight; the incoming bitmap, the pool and
        // the requested size do not affect it.
        return ImageUtil.decodeScaleImage(mPath,mWidth,mHight);
    }

    @Override
    public String getId() {
        // The id includes the path and size, so cached results of different instances
        // use distinct transformation keys.
        return getClass().getName() + "|" + mPath + "|" + mWidth + "|" + mHight;
    }
}
