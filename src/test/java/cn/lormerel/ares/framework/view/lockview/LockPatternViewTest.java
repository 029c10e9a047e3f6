/*
 * Drives a 300-pixel LockPatternView with touch events passed straight to onTouchEvent and records
 * what its OnPatternListener hears. Start, cleared and cell-count events go into a list in the
 * order they arrive, while the finished pattern is kept in its string form. setUp measures and
 * lays out the view and attaches the listener before any touch, so every coordinate lands on a
 * known cell. Each test then reads the list and the string.
 */
package cn.lormerel.ares.framework.view.lockview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A stroke on the gesture pad reaches the listener as the pattern the gesture screens store. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LockPatternViewTest {
    private LockPatternView view;
    /**
     * JUnit builds a fresh instance for each test, so this list starts empty and the exact-order
     * assertions see only that test's events.
     */
    private final List<String> events = new ArrayList<>();
    private String detected;

    @Before
    public void setUp() {
        view = new LockPatternView(RuntimeEnvironment.getApplication());
        // An exact 300 by 300 size makes each row and column 100 pixels wide, which the
        // coordinates below rely on: x 250 falls in column 2, and y 150 and y 160 are both in row
        // 1.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 300);
        view.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternStart() {
                events.add("start");
            }

            @Override
            public void onPatternCleared() {
                events.add("cleared");
            }

            @Override
            public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
                events.add("added" + pattern.size());
            }

            @Override
            public void onPatternDetected(List<LockPatternView.Cell> pattern) {
                detected = LockPatternView.patternToString(pattern);
            }
        });
    }

    private boolean touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and meta state is 0; the boolean returned
        // says whether the view took the event, which the disabled case checks.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        return view.onTouchEvent(event);
    }

    @Test
    public void strokeTakesInSkippedMiddleCellAndReportsPatternOnRelease() {
        touch(MotionEvent.ACTION_DOWN, 50, 50);      // row 0, column 0
        touch(MotionEvent.ACTION_MOVE, 250, 50);     // row 0, column 2: passes column 1
        touch(MotionEvent.ACTION_MOVE, 250, 150);    // row 1, column 2
        touch(MotionEvent.ACTION_MOVE, 250, 160);    // same cell again: not added twice
        touch(MotionEvent.ACTION_MOVE, 250, 250);    // row 2, column 2
        assertNull(detected);
        touch(MotionEvent.ACTION_UP, 250, 250);

        // The digits are row times three plus column: 0 and 2 come from the top row, 1 is the
        // skipped middle cell, then 5 and 8 run down the right column.
        assertEquals("01258", detected);
        // cleared comes before start on the down touch, and the count rises by one per cell, with
        // added2 for the middle cell put in before added3 for the corner.
        assertEquals("[cleared, start, added1, added2, added3, added4, added5]", events.toString());
    }

    @Test
    public void disabledInputIgnoresStrokes() {
        view.disableInput();
        // With input disabled the view refuses the down touch, so neither the listener nor the
        // pattern string sees anything.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 50, 50));
        touch(MotionEvent.ACTION_UP, 50, 50);
        assertNull(detected);
        assertEquals(0, events.size());
    }
}
