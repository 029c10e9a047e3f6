/*
 * Runs a minimal BaseActivity subclass through Robolectric setup and checks what the base class
 * gives every screen. The toolbar views are looked up before the three init hooks run, and the
 * hooks run once each in a fixed order. The toolbar title and right button text can be set, and
 * the screen sits inside a SwipeBackLayout. The subclass only records hook calls into a list, and
 * the test reads that list back as one string.
 */
package cn.lormerel.ares.framework.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import cn.lormerel.ares.framework.R;
import cn.lormerel.ares.framework.view.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A screen built on BaseActivity: init hooks in order, the custom toolbar, and the swipe-back layout. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseActivityTest {

    /**
     * Each overridden hook appends its name to hooks, so call order and count can be compared in a
     * single assertion.
     */
    public static class ToolbarScreen extends BaseActivity {
        final List<String> hooks = new ArrayList<>();

        @Override
        protected int getContentViewLayoutId(Bundle savedInstanceState) {
            return R.layout.activity_pick_file;
        }

        @Override
        public void initView() {
            // the toolbar views are cached before the init hooks run
            hooks.add("initView:" + (mTextViewTitle != null));
        }

        @Override
        public void initData() {
            hooks.add("initData");
        }

        @Override
        public void setListener() {
            hooks.add("setListener");
        }
    }

    @Test
    public void screenGetsCustomToolbarAndSwipeBack() {
        ActivityController<ToolbarScreen> controller = Robolectric.buildActivity(ToolbarScreen.class);
        // The theme is set on the activity before setup runs onCreate, so it takes effect.
        // NoActionBar keeps the window's own action bar from competing with the layout's toolbar.
        controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        ToolbarScreen screen = controller.setup().get();
        // Runs any work posted to the main looper during setup, so hooks and views are settled
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[initView:true, initData, setListener]", screen.hooks.toString());
        screen.setToolBarTitle("Inbox");
        assertEquals("Inbox", ((TextView) screen.findViewById(R.id.textView_toolbar_title)).getText().toString());
        // The right button starts hidden until text is given for it.
        assertEquals(View.GONE, screen.findViewById(R.id.textView_sure).getVisibility());

        // The true flag is expected to make the button visible. Idling lets any posted update
        // apply before the button is read.
        screen.setToolBarRightBtnText("Send", true);
        shadowOf(Looper.getMainLooper()).idle();
        TextView submit = screen.findViewById(R.id.textView_sure);
        assertEquals("Send", submit.getText().toString());
        assertEquals(View.VISIBLE, submit.getVisibility());

        SwipeBackLayout layout = screen.getSwipeBackLayout();
        assertNotNull(layout);
        boolean inside = false;
        // Walks up through every ancestor of the toolbar. inside becomes true if any of them is
        // the swipe-back layout, so the toolbar may be wrapped by it at any depth.
        for (ViewParent p = screen.mToolbar.getParent(); p != null; p = p.getParent()) {
            inside |= p == layout;
        }
        assertTrue(inside);
    }
}
