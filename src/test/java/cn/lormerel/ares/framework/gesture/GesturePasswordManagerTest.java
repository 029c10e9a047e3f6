/*
 * Checks that GesturePasswordManager, once it watches the application's activity lifecycles,
 * clears the stored unlocked flag when an activity stops. This happens only after a non-empty
 * gesture password is saved. Cached singletons are forgotten first, so each run starts with fresh
 * GlobalPreferences and a fresh manager.
 */
package cn.lormerel.ares.framework.gesture;

import android.app.Activity;
import android.app.Application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** With a pattern set, the app locks when its last screen goes to the background. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GesturePasswordManagerTest {

    @Test
    public void backgroundLocksOnlyWhenAPatternIsSet() throws Exception {
        // Both singletons are cleared before init, so they are built against this test's
        // application rather than one left from an earlier test.
        FreshProcess.forget(GlobalPreferences.class, "sGlobalPreferences", GesturePasswordManager.class, "sInstance");
        Application app = RuntimeEnvironment.getApplication();
        GlobalPreferences.init(app);
        GesturePasswordManager manager = GesturePasswordManager.getInstance();
        manager.startWatch(app);

        // With an empty password saved and the flag set to unlocked, stopping an activity is
        // expected to leave the flag true.
        manager.saveGesturePassword("");
        manager.setGesturePasswordUnlock(true);
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        assertTrue(GlobalPreferences.isGestureUnlock());

        // Once a non-empty pattern is saved, the next activity stop is expected to flip the flag
        // to locked.
        manager.saveGesturePassword("03678");
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        assertFalse(GlobalPreferences.isGestureUnlock());
    }
}
