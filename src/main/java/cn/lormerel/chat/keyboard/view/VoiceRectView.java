/*
 * Draws RECT_COUNT bars at a fixed low level while idle. startAnim posts a runnable that bumps a
 * frame counter, redraws and reposts itself every FRAME_DELAY milliseconds. stopAnim ends this by
 * clearing the flag, removing the callback and resetting the frame.
 */
package cn.lormerel.chat.keyboard.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of bars that rise and fall while voice is being recorded; still between startAnim and
 * stopAnim calls.
 */
public class VoiceRectView extends View {

    private static final int RECT_COUNT = 10;
    private static final long FRAME_DELAY = 150;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mAnimating;
    private int mFrame;

    private final Runnable mFrameRunnable = new Runnable() {
        @Override
        public void run() {
            // Checking the flag lets a frame already queued end the loop after stopAnim.
            if (mAnimating) {
                mFrame++;
                invalidate();
                postDelayed(this, FRAME_DELAY);
            }
        }
    };

    public VoiceRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.rgb(0x3F, 0x7F, 0xD0));
    }

    public void startAnim() {
        // A second start while running would queue a second loop, so it is ignored.
        if (!mAnimating) {
            mAnimating = true;
            post(mFrameRunnable);
        }
    }

    public void stopAnim() {
        mAnimating = false;
        removeCallbacks(mFrameRunnable);
        mFrame = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each bar and each gap take one twentieth of the width. At 200 pixels, bars are 10 wide,
        // the first spanning 5 to 15 and the last 185 to 195.
        float rectWidth = getWidth() / (RECT_COUNT * 2f);
        for (int i = 0; i < RECT_COUNT; i++) {
            // Each bar takes its height from a different phase, so the row looks like a wave.
            float level = mAnimating ? (float) (0.3 + 0.7 * Math.abs(Math.sin((mFrame + i) * 0.6))) : 0.3f;
            // The level lies between 0.3 and 1.0 of the view height, and the bar is centred
            // vertically.
            float height = getHeight() * level;
            float left = rectWidth * (2 * i + 0.5f);
            canvas.drawRect(left, (getHeight() - height) / 2, left + rectWidth, (getHeight() + height) / 2, mPaint);
        }
    }
}
