/*
 * Draws a filled oval in the builder's colour and paints white bold text centred over it; the
 * Builder collects text, colour and optional fixed sizes and hands them to the private
 * constructor, and draw() sizes the text from either those fixed sizes or the current bounds.
 */
package cn.lormerel.ares.framework.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * Round drawable of one colour with text (e.g. a name's first letter) centred in white.
 */
public class TextDrawable extends ShapeDrawable {
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String mText;
    private final int mWidth;
    private final int mHeight;

    private TextDrawable(Builder builder) {
        super(new OvalShape());
        mText = builder.mText;
        mWidth = builder.mWidth;
        mHeight = builder.mHeight;
        // The ShapeDrawable's own paint fills the oval, while the text uses a separate paint, so
        // the two colours never mix.
        getPaint().setColor(builder.mColor);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        // A negative size, such as the builder's default of -1, falls back to the bounds each time
        // draw runs.
        int width = mWidth < 0 ? r.width() : mWidth;
        int height = mHeight < 0 ? r.height() : mHeight;
        int count = canvas.save();
        // Text coordinates below are relative to the bounds' top-left corner.
        canvas.translate(r.left, r.top);
        // Text height is half the shorter side, so 100x80 px gives 40 px text.
        mTextPaint.setTextSize(Math.min(width, height) / 2f);
        // ascent is negative, so this puts the glyphs' vertical middle on the centre line; for
        // example, height 80, ascent -30 and descent 8 give 40 + 11 = 51.
        float baseline = height / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(mText == null ? "" : mText, width / 2f, baseline, mTextPaint);
        canvas.restoreToCount(count);
    }

    @Override
    public int getIntrinsicWidth() {
        // Returns -1 unless a width was set, which Drawable treats as having no intrinsic size.
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    /**
     * Sizes are in px; -1 (the default) follows the drawable's bounds.
     */
    public static class Builder {
        private String mText;
        private int mColor = Color.GRAY;
        private int mWidth = -1;
        private int mHeight = -1;

        /**
         * beginConfig and endConfig change nothing; they only return the builder for chaining.
         */
        public Builder beginConfig() {
            return this;
        }

        public Builder width(int width) {
            mWidth = width;
            return this;
        }

        public Builder height(int height) {
            mHeight = height;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        /**
         * Stores the text and colour on the builder, so a second call reuses the stored width and
         * height.
         */
        public TextDrawable buildRound(String text, int color) {
            mText = text;
            mColor = color;
            return new TextDrawable(this);
        }
    }
}
