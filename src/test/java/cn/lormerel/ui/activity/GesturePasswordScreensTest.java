/*
 * Runs the two gesture lock screens on a plain Application and drives their LockPatternView with
 * synthetic touches. The set screen needs the same pattern twice before GesturePasswordManager
 * stores it and the screen finishes. A different second pattern leaves nothing stored and shows
 * the mismatch prompt. The check screen, opened with its check action, counts a wrong pattern; on
 * the right one it marks the app unlocked, resets the count and finishes. Each test first clears
 * the stored pattern, the count and the unlock flag.
 */
package cn.lormerel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import cn.lormerel.R;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.gesture.GesturePasswordManager;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.view.lockview.LockPatternView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The gesture lock screens: a pattern drawn on the pad is set, and later checked, through GesturePasswordManager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GesturePasswordScreensTest {
    private Activity activity;
    private LockPatternView pad;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The config swaps in a plain Application, so the static instance of LormeRelApplication
        // is set to it by reflection for code that reads it.
        Field instance = LormeRelApplication.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, app);
        GlobalPreferences.init(app);
        GlobalPreferences.setGesturePassword("");
        GlobalPreferences.setCheckedGesturePasswordCount(0);
        GlobalPreferences.setGestureUnlock(false);
    }

    private void open(Class<? extends Activity> screen, String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).setAction(action);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent);
        // the screens bring their own Toolbar, so their windows have no action bar
        controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        activity = controller.setup().get();
        // Runs tasks the screens posted during setup so the pad and the prompt are ready.
        shadowOf(Looper.getMainLooper()).idle();
        pad = (LockPatternView) activity.findViewById(R.id.view_lock);
    }

    /** Strokes along the cells (row, column pairs), from the first to the last. */
    private void draw(int... cells) {
        // Each touch lands at the centre of a cell, with the column giving x and the row giving y.
        // With a pad 300 wide, cell (2, 1) is at x 150, y 250.
        float cell = pad.getWidth() / 3f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(down, down + i, action,
                    cell * cells[i + 1] + cell / 2, cell * cells[i] + cell / 2, 0));
        }
        // The closing ACTION_UP ends the stroke, timed one step after the last move.
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + cells.length, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private String prompt() {
        return ((TextView) activity.findViewById(R.id.tv_gesture_prompt)).getText().toString();
    }

    @Test
    public void patternDrawnTwiceIsSaved() {
        open(GesturePasswordSetActivity.class, null);
        // Read as row times three plus column, these cells are 0, 4, 8 and 7, the string verified
        // below.
        draw(0, 0, 1, 1, 2, 2, 2, 1);
        assertFalse(GesturePasswordManager.getInstance().isGesture());
        draw(0, 0, 1, 1, 2, 2, 2, 1);

        assertTrue(GesturePasswordManager.getInstance().verifyGesturePassword("0487"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void differentSecondPatternIsNotSaved() {
        open(GesturePasswordSetActivity.class, null);
        draw(0, 0, 1, 1, 2, 2, 2, 1);
        draw(0, 0, 0, 1, 0, 2, 1, 2);

        assertFalse(GesturePasswordManager.getInstance().isGesture());
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.text_draw_inconformity), prompt());
    }

    @Test
    public void checkCountsWrongPatternsThenUnlocksOnTheRightOne() {
        GesturePasswordManager.getInstance().saveGesturePassword("0487");
        open(GesturePasswordCheckActivity.class, GesturePasswordCheckActivity.ACTION_CHECK_GESTURE_PASSWORD);

        draw(0, 0, 0, 1, 0, 2, 1, 2);
        // One wrong pattern leaves both the prompt's number and the manager's count at 2.
        assertEquals(String.format(activity.getString(R.string.text_wrong_password), 2), prompt());
        assertEquals(2, GesturePasswordManager.getInstance().getmCheckedGesturePasswordCount());
        assertFalse(activity.isFinishing());

        draw(0, 0, 1, 1, 2, 2, 2, 1);
        assertTrue(GlobalPreferences.isGestureUnlock());
        assertEquals(0, GesturePasswordManager.getInstance().getmCheckedGesturePasswordCount());
        assertTrue(activity.isFinishing());
    }
}
