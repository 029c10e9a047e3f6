/*
 * An ImageView that centre-crops its drawable and, in onDraw, clips drawing to a circle centred in
 * the padded content area. setImageDrawable intercepts Glide GIF drawables: unless
 * mNeedHandleGifDrawable is set, it stops the animation and replaces it with a bitmap of the first
 * frame; otherwise it starts the GIF after setting it.
 */
package cn.lormerel.ares.framework.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;

/**
 * ImageView that shows its picture clipped to the largest circle that fits the view.
 */
public class CircleImageView extends ImageView {
    /**
     * True plays a GIF set on this view; otherwise it shows the GIF's first frame only.
     */
    protected boolean mNeedHandleGifDrawable;
    /**
     * Reused on every draw so that no new path is allocated per frame.
     */
    private final Path mClipPath = new Path();

    public CircleImageView(Context context) {
        super(context);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Centre crop fills the square around the circle, so the clip leaves no empty corners.
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable instanceof GifDrawable && !mNeedHandleGifDrawable) {
            GifDrawable gif = (GifDrawable) drawable;
            gif.stop();
            drawable = new android.graphics.drawable.BitmapDrawable(getResources(), gif.getFirstFrame());
        }
        super.setImageDrawable(drawable);
        if (drawable instanceof GifDrawable) {
            ((GifDrawable) drawable).start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For example, a 100x80 view with 10 px padding on every side has an 80x60 content area, a
        // centre at (50, 40) and a radius of 30.
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        mClipPath.reset();
        mClipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        // Saving before the clip and restoring to the saved count keeps the circle clip limited to
        // this view's own drawing.
        int count = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(count);
    }
}
