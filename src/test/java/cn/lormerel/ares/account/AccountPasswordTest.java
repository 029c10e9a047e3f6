/*
 * Saves an account whose password holds a space and non-ASCII characters, then clears the
 * AccountManager singleton to simulate a restart. It checks that the reloaded account gives back
 * the same password and email, while the raw stored value differs from the typed password.
 */
package cn.lormerel.ares.account;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.ares.framework.db.preferences.PreferencesDBOpenHelper;
import cn.lormerel.ares.framework.util.Md5Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A saved account's password is stored encrypted and reads back as typed after a restart. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountPasswordTest {

    @Test
    public void passwordSurvivesSaveAndLoad() throws Exception {
        FreshProcess.forget(AccountManager.class, "instance");
        Application app = RuntimeEnvironment.getApplication();
        Account account = new Account(app, "zhang@35.cn");
        account.setPassword("s3cret 密码");
        account.save();

        FreshProcess.forget(AccountManager.class, "instance");
        // The account is looked up by the MD5 of its email, which is the uuid it was saved under.
        String uuid = Md5Utils.getMd5("zhang@35.cn");
        Account loaded = AccountManager.getInstance(app).getAccount(uuid);
        assertEquals("s3cret 密码", loaded.getPassword());
        assertEquals("zhang@35.cn", loaded.getEmail());
        String stored = PreferencesDBOpenHelper.getInstance(app).getStorage()
                .getString(uuid + "." + Account.ACCOUNT_PASSWORD, null);
        // This only compares against the plain text; the stored form itself is not checked.
        assertNotEquals("s3cret 密码", stored);
    }
}
