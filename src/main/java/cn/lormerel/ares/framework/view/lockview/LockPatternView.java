/*
 * Tracks a drag across a 3x3 grid of dots and turns it into an ordered list of cells. Touch events
 * pass points to checkForNewHit; a hit goes through addCellToPattern, which also takes in a
 * skipped middle dot, and then addCell, which marks the cell in mPatternDrawLookup, appends it to
 * mPattern and notifies the listener with a copy. mPattern gives the order and the lookup gives
 * which dots are lit. onDraw draws lines only up to the first unmarked cell, so clearing the
 * lookup hides the pattern while the list is kept. The display mode sets the colours and decides
 * whether stealth mode may hide the path.
 */
package cn.lormerel.ares.framework.view.lockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 gesture pad: the user drags across the dots, each dot touched is added to the pattern once,
 * and lifting the finger reports the whole pattern to the OnPatternListener.
 */
public class LockPatternView extends View {
    private static final int SIZE = 3;
    private static final int COLOR_NORMAL = Color.parseColor("#C7C7CC");
    private static final int COLOR_SELECTED = Color.parseColor("#1E88E5");
    private static final int COLOR_WRONG = Color.parseColor("#E53935");

    /**
     * Cells in the order they were entered; there are at most nine, since a lit cell can't be hit
     * again.
     */
    private final ArrayList<Cell> mPattern = new ArrayList<>(SIZE * SIZE);
    /**
     * Indexed [row][column]; true marks a cell as taken and lit.
     */
    private final boolean[][] mPatternDrawLookup = new boolean[SIZE][SIZE];
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener mOnPatternListener;
    private DisplayMode mPatternDisplayMode = DisplayMode.Correct;
    /**
     * The fraction of a cell's width used as the path's stroke width.
     */
    private float mDiameterFactor = 0.10f;
    private boolean mInputEnabled = true;
    private boolean mInStealthMode = false;
    private boolean mEnableHapticFeedback = true;
    /**
     * True from the first hit until the finger lifts or the gesture is cancelled; it enables the
     * trailing line to the finger.
     */
    private boolean mPatternInProgress = false;
    /**
     * The last touch point, which is the free end of that trailing line.
     */
    private float mInProgressX = -1;
    private float mInProgressY = -1;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * One dot of the pad, by row and column (0..2).
     */
    public static class Cell implements Serializable {
        private static final long serialVersionUID = 1L;
        final int row;
        final int column;

        public Cell(int row, int column) {
            // Rows and columns outside 0..2 are rejected here, so code that indexes the grids with
            // a cell never goes out of range.
            if (row < 0 || row >= SIZE || column < 0 || column >= SIZE) {
                throw new IllegalArgumentException("row and column must be in 0.." + (SIZE - 1));
            }
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Cell && ((Cell) o).row == row && ((Cell) o).column == column;
        }

        @Override
        public int hashCode() {
            // Gives each of the nine cells its own value from 0 to 8, consistent with equals.
            return row * SIZE + column;
        }

        @Override
        public String toString() {
            return "(row=" + row + ",clmn=" + column + ")";
        }
    }

    /**
     * How the current pattern is drawn.
     */
    public enum DisplayMode {
        Correct, Animate, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * One character a cell, its index row * 3 + column, so the string is as long as the pattern.
     */
    public static String patternToString(List<Cell> pattern) {
        // A null list gives an empty string; otherwise, for example, (0,0), (1,1) and (2,2) give
        // indices 0, 4 and 8, and the string "048".
        if (pattern == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(pattern.size());
        for (Cell cell : pattern) {
            sb.append((char) ('0' + cell.row * SIZE + cell.column));
        }
        return sb.toString();
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        mOnPatternListener = onPatternListener;
    }

    /**
     * Width of the connecting line, as a part of a cell's width.
     */
    public void setDiameterFactor(float diameterFactor) {
        mDiameterFactor = diameterFactor;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        mEnableHapticFeedback = tactileFeedbackEnabled;
    }

    /**
     * In stealth mode the drawn path is not shown, except in Wrong mode.
     */
    public void setInStealthMode(boolean inStealthMode) {
        mInStealthMode = inStealthMode;
        invalidate();
    }

    /**
     * Shows the pattern given last (kept after clearPattern) in the given mode.
     */
    public void setDisplayMode(DisplayMode displayMode) {
        // Re-marks every cell of the stored pattern, so a pattern hidden by clearPattern shows
        // again in the new mode.
        mPatternDisplayMode = displayMode;
        for (Cell cell : mPattern) {
            mPatternDrawLookup[cell.row][cell.column] = true;
        }
        invalidate();
    }

    /**
     * Clears the lit dots and the mode but not mPattern; the list is emptied only on the next
     * touch down or on a cancel.
     */
    public void clearPattern() {
        resetPattern();
    }

    public void disableInput() {
        // From then on onTouchEvent returns false for every event; none of the code here turns
        // input back on.
        mInputEnabled = false;
    }

    private void resetPattern() {
        clearPatternDrawLookup();
        // Every reset returns to Correct mode, so a Wrong display lasts until the next reset.
        mPatternDisplayMode = DisplayMode.Correct;
        invalidate();
    }

    private void clearPatternDrawLookup() {
        for (int i = 0; i < SIZE; i++) {
            for (int j = 0; j < SIZE; j++) {
                mPatternDrawLookup[i][j] = false;
            }
        }
    }

    private float cellWidth() {
        // Cell sizes split the padded content area into thirds, and the centres are the middles of
        // those thirds.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SIZE;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
    }

    private float centerX(int column) {
        return getPaddingLeft() + column * cellWidth() + cellWidth() / 2f;
    }

    private float centerY(int row) {
        return getPaddingTop() + row * cellHeight() + cellHeight() / 2f;
    }

    /**
     * The cell whose dot area (the inner 70% of the cell) holds the point, or null.
     */
    private Cell checkForNewHit(float x, float y) {
        // A 100 px cell counts a touch within 35 px of its centre on each axis, which leaves a gap
        // between dots where nothing is hit.
        float hitW = cellWidth() * 0.7f;
        float hitH = cellHeight() * 0.7f;
        for (int row = 0; row < SIZE; row++) {
            if (Math.abs(y - centerY(row)) > hitH / 2f) {
                continue;
            }
            for (int column = 0; column < SIZE; column++) {
                // Lit cells are skipped, so no cell is returned twice in one pattern.
                if (Math.abs(x - centerX(column)) <= hitW / 2f && !mPatternDrawLookup[row][column]) {
                    return new Cell(row, column);
                }
            }
        }
        return null;
    }

    private void addCellToPattern(Cell newCell) {
        if (!mPattern.isEmpty()) {
            // a straight stroke across a dot that was skipped takes it in as well
            Cell last = mPattern.get(mPattern.size() - 1);
            int dRow = newCell.row - last.row;
            int dColumn = newCell.column - last.column;
            // Only moves of 0 or 2 on each axis pass straight over a dot centre: (0,0) to (2,2)
            // takes in (1,1) and (0,0) to (0,2) takes in (0,1), while (0,0) to (1,2) takes in
            // nothing. Both differences can't be 0, because the new cell is never a lit one.
            if ((Math.abs(dRow) == 2 || dRow == 0) && (Math.abs(dColumn) == 2 || dColumn == 0)) {
                Cell middle = new Cell(last.row + dRow / 2, last.column + dColumn / 2);
                // A middle dot that is already in the pattern is not added again.
                if (!mPatternDrawLookup[middle.row][middle.column]) {
                    addCell(middle);
                }
            }
        }
        addCell(newCell);
    }

    private void addCell(Cell cell) {
        mPatternDrawLookup[cell.row][cell.column] = true;
        mPattern.add(cell);
        if (mEnableHapticFeedback) {
            // FLAG_IGNORE_VIEW_SETTING makes the feedback fire even if the view's own haptic
            // setting is off, so setTactileFeedbackEnabled is the only switch here.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        }
        if (mOnPatternListener != null) {
            // The listener gets a copy, so it can keep or change the list without touching
            // mPattern.
            mOnPatternListener.onPatternCellAdded(new ArrayList<>(mPattern));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mInputEnabled || !isEnabled()) {
            // Returning false on the down leaves the whole gesture to other views.
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each touch down starts a fresh pattern and reports a clear, even if nothing was
                // entered before.
                mPattern.clear();
                resetPattern();
                if (mOnPatternListener != null) {
                    mOnPatternListener.onPatternCleared();
                }
                Cell hit = checkForNewHit(x, y);
                // A down between dots starts nothing; the pattern starts in handleMove once the
                // drag reaches a dot.
                if (hit != null) {
                    mPatternInProgress = true;
                    if (mOnPatternListener != null) {
                        mOnPatternListener.onPatternStart();
                    }
                    addCellToPattern(hit);
                }
                mInProgressX = x;
                mInProgressY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Batched points are handled in order, so a quick drag still hits a dot it passed
                // between two events.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    handleMove(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                handleMove(x, y);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // A lift with no cells reports nothing; otherwise the trailing line stops and the
                // final pattern goes to the listener.
                if (!mPattern.isEmpty()) {
                    mPatternInProgress = false;
                    if (mOnPatternListener != null) {
                        mOnPatternListener.onPatternDetected(new ArrayList<>(mPattern));
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel that comes after the lift, or before any hit, changes nothing.
                if (mPatternInProgress) {
                    mPatternInProgress = false;
                    mPattern.clear();
                    resetPattern();
                    if (mOnPatternListener != null) {
                        mOnPatternListener.onPatternCleared();
                    }
                }
                return true;
            default:
                // Other actions, such as a second pointer going down, are not handled.
                return false;
        }
    }

    private void handleMove(float x, float y) {
        Cell hit = checkForNewHit(x, y);
        if (hit != null) {
            if (!mPatternInProgress) {
                mPatternInProgress = true;
                if (mOnPatternListener != null) {
                    mOnPatternListener.onPatternStart();
                }
            }
            addCellToPattern(hit);
        }
        mInProgressX = x;
        mInProgressY = y;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // square pad
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        // If one side measures 0 the other side is used, so 300x0 becomes 300x300 instead of 0x0.
        if (size == 0) {
            size = Math.max(getMeasuredWidth(), getMeasuredHeight());
        }
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int activeColor = mPatternDisplayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_SELECTED;
        // Stealth mode hides both the path and the lit dots, except in Wrong mode; Animate draws
        // the same as Correct.
        boolean drawPath = !mInStealthMode || mPatternDisplayMode == DisplayMode.Wrong;
        // Dots have a radius of 12% of the shorter cell side, and lit dots are drawn 1.4 times
        // larger.
        float radius = Math.min(cellWidth(), cellHeight()) * 0.12f;

        if (drawPath && !mPattern.isEmpty()) {
            mPathPaint.setColor(activeColor);
            mPathPaint.setStrokeWidth(cellWidth() * mDiameterFactor);
            for (int i = 1; i < mPattern.size(); i++) {
                Cell a = mPattern.get(i - 1);
                Cell b = mPattern.get(i);
                // Lines stop at the first cell that is not marked lit, so after clearPattern no
                // line is drawn even though mPattern still holds cells.
                if (!mPatternDrawLookup[b.row][b.column]) {
                    break;
                }
                canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), mPathPaint);
            }
            // While the finger is dragging, a line runs from the last dot to the finger.
            if (mPatternInProgress) {
                Cell last = mPattern.get(mPattern.size() - 1);
                canvas.drawLine(centerX(last.column), centerY(last.row), mInProgressX, mInProgressY, mPathPaint);
            }
        }
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                boolean selected = mPatternDrawLookup[row][column] && drawPath;
                mDotPaint.setColor(selected ? activeColor : COLOR_NORMAL);
                canvas.drawCircle(centerX(column), centerY(row), selected ? radius * 1.4f : radius, mDotPaint);
            }
        }
    }
}
