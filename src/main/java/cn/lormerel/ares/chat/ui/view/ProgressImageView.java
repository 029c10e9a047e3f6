/*
 * Draws the normal image first, then on top a translucent overlay and percentage text driven by
 * setDrawing and setProgress. Each setter invalidates the view, so the overlay redraws at once.
 */
package cn.lormerel.ares.chat.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image bubble that, while drawing is on, darkens the part not yet transferred and shows the
 * percentage. Type 1 is a sent image, 0 a received one.
 */
public class ProgressImageView extends ImageView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mDrawing;
    private int mProgress;
    private int mType;

    public ProgressImageView(Context context) {
        super(context);
    }

    public ProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawing(boolean drawing) {
        mDrawing = drawing;
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    public void setType(int type) {
        mType = type;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing extra is drawn when drawing is off or the progress has reached 100.
        if (!mDrawing || mProgress >= 100) {
            return;
        }
        mPaint.setColor(Color.argb(120, 0, 0, 0));
        // The darkened part starts at this height. For a view 200 px tall at 30, done is 200 * 30
        // / 100 = 60, so rows 60 to 200 are covered.
        int done = getHeight() * mProgress / 100;
        canvas.drawRect(0, done, getWidth(), getHeight(), mPaint);
        mPaint.setColor(Color.WHITE);
        // 14 dp converted to pixels.
        mPaint.setTextSize(getResources().getDisplayMetrics().density * 14);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mProgress + "%", getWidth() / 2f, getHeight() / 2f, mPaint);
    }
}
