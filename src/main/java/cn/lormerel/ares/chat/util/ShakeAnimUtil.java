package cn.lormerel.ares.chat.util;

import android.content.res.Resources;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Shakes a view from side to side (a "jitter" message): the offset is a sine wave that fades out
 * over the animation's duration.
 */
public class ShakeAnimUtil extends Animation {

    private static final float AMPLITUDE_DP = 8f;
    private static final int SHAKES = 6;

    private float mAmplitude;

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mAmplitude = AMPLITUDE_DP * Resources.getSystem().getDisplayMetrics().density;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float offset = (float) (Math.sin(interpolatedTime * SHAKES * 2 * Math.PI) * mAmplitude * (1 - interpolatedTime));
        t.getMatrix().setTranslate(offset, 0);
    }
}
