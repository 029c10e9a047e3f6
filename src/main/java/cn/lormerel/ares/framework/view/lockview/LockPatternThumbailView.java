/*
 * Renders a 3x3 grid of dots from a set of LockPatternView cells: setPattern marks the cells in a
 * boolean grid, resetPattern clears it, and onDraw fills the marked dots and outlines the rest.
 * Only which cells appear is kept, not their order.
 */
package cn.lormerel.ares.framework.view.lockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * Small 3x3 preview of a pattern: the dots of the pattern are filled, the others outlined.
 */
public class LockPatternThumbailView extends View {
    private static final int SIZE = 3;
    private final boolean[][] mSelected = new boolean[SIZE][SIZE];
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LockPatternThumbailView(Context context) {
        this(context, null);
    }

    public LockPatternThumbailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPattern(List<LockPatternView.Cell> pattern) {
        clear();
        if (pattern != null) {
            for (LockPatternView.Cell cell : pattern) {
                // Cell checks its bounds in its constructor, so these indices stay inside the
                // grid; a cell listed twice just stays marked.
                mSelected[cell.getRow()][cell.getColumn()] = true;
            }
        }
        invalidate();
    }

    public void resetPattern() {
        clear();
        invalidate();
    }

    private void clear() {
        for (int i = 0; i < SIZE; i++) {
            for (int j = 0; j < SIZE; j++) {
                mSelected[i][j] = false;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each cell is a third of the content area inside the padding.
        float cellW = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SIZE;
        float cellH = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
        // A 30 px cell gives a radius of 9 and a stroke width of 2.25; the stroke never goes below
        // 1 px.
        float radius = Math.min(cellW, cellH) * 0.3f;
        mPaint.setStrokeWidth(Math.max(1f, radius / 4f));
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                boolean selected = mSelected[row][column];
                mPaint.setStyle(selected ? Paint.Style.FILL : Paint.Style.STROKE);
                mPaint.setColor(selected ? Color.parseColor("#1E88E5") : Color.parseColor("#C7C7CC"));
                canvas.drawCircle(getPaddingLeft() + column * cellW + cellW / 2f,
                        getPaddingTop() + row * cellH + cellH / 2f, radius, mPaint);
            }
        }
    }
}
