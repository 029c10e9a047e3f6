/*
 * Runs a BaseSwipeBackActivity subclass under Robolectric and drags its SwipeBackLayout from the
 * left edge to past half its width, then lets the settle animation run. One helper builds the
 * activity and hooks up a listener and a finish indicator, both of which write to a shared event
 * list. The helper then sends the touch sequence and steps the main looper and computeScroll
 * together. The two tests differ only in whether the indicator calls the finish or the not-finish
 * action, and they check the list, isFinishing and where the content ended up.
 */
package cn.lormerel.ares.framework.view.swipeback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Swiping a BaseSwipeBackActivity from its left edge finishes it, unless the finish indicator says no. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SwipeBackLayoutTest {
    /**
     * Set on the content view, which has no layout resource, so the veto test can find it and
     * climb to its ancestor under the swipe-back layout.
     */
    private static final int CONTENT_ID = 0x7f7f0001;

    public static class SwipeTestActivity extends BaseSwipeBackActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is applied before super.onCreate, since an activity's theme has to be in
            // place before its views are built.
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            TextView content = new TextView(this);
            content.setId(CONTENT_ID);
            setContentView(content);
            // Called after setContentView, so the content already exists when swipe-back is set
            // up.
            setSwipeBack();
        }
    }

    private final List<String> events = new ArrayList<>();

    private SwipeTestActivity swipe(final boolean allowFinish) {
        SwipeTestActivity activity = Robolectric.buildActivity(SwipeTestActivity.class).setup().get();
        // Running queued main-thread work lets the first layout pass finish; the gesture below is
        // sized from the layout's width, which the next line checks is not zero.
        shadowOf(Looper.getMainLooper()).idle();
        SwipeBackLayout layout = activity.getSwipeBackLayout();
        assertTrue(layout.getWidth() > 0);
        layout.addSwipeListener(new SwipeBackLayout.SwipeListener() {
            @Override
            public void onScrollStateChange(int state, float scrollPercent) {
            }

            @Override
            public void onEdgeTouch(int edgeFlag) {
                events.add("edge" + edgeFlag);
            }

            @Override
            public void onScrollOverThreshold() {
            }

            @Override
            public void onfinish() {
                events.add("finish");
            }
        });
        // The indicator logs judge and then calls exactly one of the two actions; isJudging
        // answering false means no judgement is ever reported as still running.
        activity.setFinishIndicator(new SwipeBackLayout.SwipeFinishIndicator() {
            @Override
            public void judgeFinish(SwipeBackLayout.DoOnSwipeFinish actionFinish,
                                    SwipeBackLayout.DoOnSwipeNotFinish actionNotFinish) {
                events.add("judge");
                if (allowFinish) {
                    actionFinish.doOnSwipeFinish();
                } else {
                    actionNotFinish.doOnSwipeNotFinish();
                }
            }

            @Override
            public boolean isJudging() {
                return false;
            }
        });

        long down = SystemClock.uptimeMillis();
        float y = layout.getHeight() / 2f;
        int width = layout.getWidth();
        // The down touch is one pixel from the left border, inside the edge area, which the
        // listener reports as edge1.
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Each move adds 12 percent of the width, ten milliseconds apart: for a 1000-pixel
            // layout the touches go to 120, 240, 360, 480 and 600, ending where the up touch
            // lands.
            layout.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, width * 0.12f * i, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, width * 0.6f, y, 0));
        // Twenty steps of 50 milliseconds advance the clock by one second, and each computeScroll
        // call moves the settling scroll on, so the slide is over before the assertions.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            layout.computeScroll();
        }
        return activity;
    }

    @Test
    public void swipePastThresholdFinishesWhenIndicatorAgrees() {
        SwipeTestActivity activity = swipe(true);
        // The indicator is asked once, after the edge touch, and only its agreement produces the
        // finish callback.
        assertEquals("[edge1, judge, finish]", events.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void indicatorVetoKeepsActivityAndSlidesContentBack() {
        SwipeTestActivity activity = swipe(false);
        assertEquals("[edge1, judge]", events.toString());
        assertFalse(activity.isFinishing());
        View decorChild = (View) activity.findViewById(CONTENT_ID).getParent();
        // Climbs from the content's parent to the child sitting directly inside the swipe-back
        // layout, whose left edge shows how far the content was moved.
        while (decorChild.getParent() != activity.getSwipeBackLayout()) {
            decorChild = (View) decorChild.getParent();
        }
        // A left of 0 means the vetoed swipe slid the content all the way back.
        assertEquals(0, decorChild.getLeft());
    }
}
