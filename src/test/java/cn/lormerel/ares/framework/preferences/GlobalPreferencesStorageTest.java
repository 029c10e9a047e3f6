/*
 * Checks that GlobalPreferences values are stored in the preferences database, not only held in
 * memory. After the cached singleton is forgotten and init runs again, each value reads back. It
 * also checks two Storage rules. removeAll drops the keys that start with a given prefix and keeps
 * the rest. A getter returns its default when a key is missing or its value can't be read as the
 * asked type.
 */
package cn.lormerel.ares.framework.preferences;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.ares.framework.db.preferences.PreferencesDBOpenHelper;
import cn.lormerel.ares.framework.db.preferences.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Settings written through GlobalPreferences come back from the database after a restart. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GlobalPreferencesStorageTest {

    @Test
    public void valuesSurviveARestartAndRemovalsToo() throws Exception {
        FreshProcess.forget(GlobalPreferences.class, "sGlobalPreferences");
        Application app = RuntimeEnvironment.getApplication();
        GlobalPreferences.init(app);
        GlobalPreferences.setGesturePassword("14789");
        // A negative count is expected to be stored and read back as is.
        GlobalPreferences.setCheckedGesturePasswordCount(-1);
        GlobalPreferences.setOS(GlobalPreferences.System.HUAWEI);
        GlobalPreferences.setGestureUnlock(false);

        // Forgetting the singleton and calling init again acts like a new process, so the reads
        // below must come from the database.
        FreshProcess.forget(GlobalPreferences.class, "sGlobalPreferences");
        GlobalPreferences.init(app);
        assertEquals("14789", GlobalPreferences.getGesturePassword());
        assertEquals(-1, GlobalPreferences.getCheckedGesturePasswordCount());
        assertEquals(GlobalPreferences.System.HUAWEI, GlobalPreferences.getOS());
        assertFalse(GlobalPreferences.isGestureUnlock());

        Storage storage = PreferencesDBOpenHelper.getInstance(app).getStorage();
        storage.edit().putString("acc.email", "a@b.cn").putString("acc.name", "A").putString("other", "x").commit();
        // Removes acc.email and acc.name by their shared prefix. The key other does not start with
        // it and stays.
        storage.edit().removeAll("acc.").commit();
        FreshProcess.forget(GlobalPreferences.class, "sGlobalPreferences");
        storage = PreferencesDBOpenHelper.getInstance(app).getStorage();
        assertEquals("gone", storage.getString("acc.email", "gone"));
        assertEquals("x", storage.getString("other", null));
        // The key other holds "x", which cannot be read as an int, so the default 7 is returned.
        assertEquals(7, storage.getInt("other", 7));
    }
}
