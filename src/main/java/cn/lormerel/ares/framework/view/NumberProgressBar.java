/*
 * Draws a reached bar from the left edge up to the progress point, the percentage text just after
 * it, and a thinner unreached bar from after the text to the right edge. The setters keep progress
 * within 0..max and trigger a redraw, and onMeasure derives the height from the text size and
 * density.
 */
package cn.lormerel.ares.framework.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin horizontal progress bar with the percentage written at the end of the reached part.
 */
public class NumberProgressBar extends View {
    private static final int REACHED_COLOR = Color.parseColor("#1E88E5");
    private static final int UNREACHED_COLOR = Color.parseColor("#CCCCCC");

    private int mMax = 100;
    private int mProgress = 0;
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    public NumberProgressBar(Context context) {
        this(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDensity = context.getResources().getDisplayMetrics().density;
        mTextPaint.setColor(REACHED_COLOR);
        // The text is 10 sp, scaled by the user's font size setting through scaledDensity.
        mTextPaint.setTextSize(10 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public int getMax() {
        return mMax;
    }

    public void setMax(int max) {
        if (max > 0) {
            mMax = max;
            // Lowering max also clamps progress, so the percentage cannot go above 100.
            mProgress = Math.min(mProgress, mMax);
            invalidate();
        }
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Values outside 0..max are ignored.
     */
    public void setProgress(int progress) {
        if (progress <= mMax && progress >= 0) {
            mProgress = progress;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, 10 sp text at scaled density 2 is 20 px; with density 2, the height is
        // max(20, 4) + 4 = 24 px plus the vertical padding.
        int height = (int) (Math.max(mTextPaint.getTextSize(), 2 * mDensity) + getPaddingTop() + getPaddingBottom() + 2 * mDensity);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer division truncates: 37 of 200 gives 3700 / 200 = 18, shown as "18%".
        String text = mProgress * 100 / mMax + "%";
        float textWidth = mTextPaint.measureText(text);
        float offset = 3 * mDensity;
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        // Space for the text and a gap on each side is subtracted first, so the text still fits
        // before the right edge at full progress.
        float barWidth = right - left - textWidth - 2 * offset;
        float centerY = getHeight() / 2f;
        float barHalf = mDensity;
        // Float arithmetic keeps the reached end proportional; 50 of 100 on a 200 px bar ends 100
        // px past the left edge.
        float reachedEnd = left + barWidth * mProgress / mMax;
        if (mProgress > 0) {
            mBarPaint.setColor(REACHED_COLOR);
            canvas.drawRect(left, centerY - barHalf, reachedEnd, centerY + barHalf, mBarPaint);
        }
        // With no progress, the text starts at the left edge and no reached bar is drawn.
        float textStart = mProgress > 0 ? reachedEnd + offset : left;
        // Shifting the baseline by half of descent plus ascent centres the glyphs on the bar's
        // middle line.
        canvas.drawText(text, textStart, centerY - (mTextPaint.descent() + mTextPaint.ascent()) / 2f, mTextPaint);
        float unreachedStart = textStart + textWidth + offset;
        if (unreachedStart < right) {
            mBarPaint.setColor(UNREACHED_COLOR);
            // The unreached bar is half as thick as the reached bar.
            canvas.drawRect(unreachedStart, centerY - barHalf / 2, right, centerY + barHalf / 2, mBarPaint);
        }
    }
}
