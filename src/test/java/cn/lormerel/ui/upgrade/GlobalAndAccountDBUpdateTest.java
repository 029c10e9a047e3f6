/*
 * Tests that GlobalAndAccountDBUpdate.doUpdateAccountDB reads an old "preferences_storage" SQLite
 * table of primkey/value rows and carries its entries into GlobalPreferences, the
 * PreferencesDBOpenHelper storage and AccountManager. Each test builds that table through
 * Robolectric's application, closes it, and then calls GlobalPreferences.init before
 * getInstance(app).doUpdateAccountDB(), the order both tests keep. The first test checks a global
 * switch, the recorded update version and the renaming of per-account email keys. The second
 * checks that an account's mail password is recovered from its Base64-encoded store URI.
 */
package cn.lormerel.ui.upgrade;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.ares.framework.db.preferences.PreferencesDBOpenHelper;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** An update moves the old preferences database's settings into the new storage, once. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GlobalAndAccountDBUpdateTest {

    /**
     * A 32-character hex id; per-account rows in the old table are keyed as this id, a dot and a
     * setting name.
     */
    private static final String UID = "0123456789abcdef0123456789abcdef";

    @Test
    public void oldSettingsAreMovedAndRenamed() throws Exception {
        // Names each singleton this test touches as a pair of its class and static field name,
        // before any of them is created.
        FreshProcess.forget(GlobalPreferences.class, "sGlobalPreferences", GlobalAndAccountDBUpdate.class, "instance");
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = app.openOrCreateDatabase("preferences_storage", 0, null);
        old.execSQL("CREATE TABLE preferences_storage (primkey TEXT, value TEXT)");
        old.execSQL("INSERT INTO preferences_storage VALUES (?, ?)", new Object[]{"notifySwitch", "false"});
        old.execSQL("INSERT INTO preferences_storage VALUES (?, ?)", new Object[]{UID + ".email.0", "li@35.cn"});
        // This prefix is not a 32-character id like UID, and the last assertion expects no
        // "short.account_email" key for it.
        old.execSQL("INSERT INTO preferences_storage VALUES (?, ?)", new Object[]{"short.email.0", "x@35.cn"});
        old.close();

        GlobalPreferences.init(app);
        GlobalAndAccountDBUpdate.getInstance(app).doUpdateAccountDB();

        // GlobalPreferences is named again and initialised anew, so the checks below read the
        // values after the update.
        FreshProcess.forget(GlobalPreferences.class, "sGlobalPreferences");
        GlobalPreferences.init(app);
        // The old "notifySwitch" row held the string "false", which must come out as mail
        // notification turned off.
        assertFalse(GlobalPreferences.isMailNotify());
        assertEquals(1, GlobalPreferences.getAccountUpdateVersion());
        // "<UID>.email.0" is expected under the new key "<UID>.account_email" with its value
        // unchanged.
        assertEquals("li@35.cn", PreferencesDBOpenHelper.getInstance(app).getStorage()
                .getString(UID + ".account_email", null));
        assertNull(PreferencesDBOpenHelper.getInstance(app).getStorage()
                .getString("short.account_email", null));
    }

    @Test
    public void aMovedAccountKeepsItsMailPassword() throws Exception {
        FreshProcess.forget(GlobalPreferences.class, "sGlobalPreferences", GlobalAndAccountDBUpdate.class, "instance",
                AccountManager.class, "instance");
        Application app = RuntimeEnvironment.getApplication();
        // The user part of this IMAP URI holds the auth type, then the user and password, each
        // percent-encoded: "p%40ss%20word" decodes to "p@ss word", which the assertion expects.
        String storeUri = Base64.getEncoder().encodeToString(
                "imap+ssl+://PLAIN:li%4035.cn:p%40ss%20word@imap.35.cn:993".getBytes(StandardCharsets.UTF_8));
        SQLiteDatabase old = app.openOrCreateDatabase("preferences_storage", 0, null);
        old.execSQL("CREATE TABLE preferences_storage (primkey TEXT, value TEXT)");
        // "accountUuids" lists UID as the one account, so the rows keyed by UID below belong to
        // it.
        old.execSQL("INSERT INTO preferences_storage VALUES (?, ?)", new Object[]{"accountUuids", UID});
        old.execSQL("INSERT INTO preferences_storage VALUES (?, ?)", new Object[]{UID + ".email.0", "li@35.cn"});
        old.execSQL("INSERT INTO preferences_storage VALUES (?, ?)", new Object[]{UID + ".storeUri", storeUri});
        old.close();

        GlobalPreferences.init(app);
        GlobalAndAccountDBUpdate.getInstance(app).doUpdateAccountDB();

        assertEquals("p@ss word", AccountManager.getInstance(app).getAccount(UID).getPassword());
    }
}
