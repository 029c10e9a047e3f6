/*
 * Checks that AccountManager's account list survives a simulated restart. Each test adds accounts
 * through the shared singleton, then clears its static instance field with FreshProcess so the
 * next getInstance builds a new manager, and asserts on what that new manager reports.
 */
package cn.lormerel.ares.account;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.ares.framework.db.preferences.PreferencesDBOpenHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The accounts the manager keeps: their order, the default one, and deletion, across a restart. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountManagerTest {

    private Application app;

    @Before
    public void freshProcess() throws Exception {
        // Clearing the singleton before each test keeps one test's manager from carrying over into
        // the next.
        FreshProcess.forget(AccountManager.class, "instance");
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Every added account has the password "pw" and is added through whatever singleton is
     * current.
     */
    private Account add(String email) {
        Account account = new Account(app, email);
        account.setPassword("pw");
        AccountManager.getInstance(app).addAccount(account);
        return account;
    }

    private static String emails(AccountManager manager) {
        StringBuilder sb = new StringBuilder();
        for (Account account : manager.getAccounts()) {
            sb.append(account.getEmail()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void addedAccountsKeepTheirOrderAndTheFirstBecomesDefault() throws Exception {
        add("li@35.cn");
        add("wang@35.cn");
        // Adding the same address again must not make a second entry: after the restart the list
        // holds two accounts, not three.
        add("li@35.cn");

        FreshProcess.forget(AccountManager.class, "instance");
        AccountManager manager = AccountManager.getInstance(app);
        assertEquals("li@35.cn wang@35.cn", emails(manager));
        assertEquals("li@35.cn", manager.getDefaultAccount().getEmail());
        // The second account in order has account number 1.
        assertEquals(1, manager.getAccounts().get(1).getAccountNumber());
    }

    @Test
    public void deletingTheDefaultFallsBackToTheRemainingAccountAndForgetsItsKeys() throws Exception {
        add("li@35.cn");
        Account wang = add("wang@35.cn");
        AccountManager manager = AccountManager.getInstance(app);
        // wang is made the default first, so the test covers deleting the default rather than just
        // any account.
        manager.setDefaultAccount(wang);
        assertEquals("wang@35.cn", manager.getDefaultAccount().getEmail());

        manager.deleteAccount(wang);

        FreshProcess.forget(AccountManager.class, "instance");
        manager = AccountManager.getInstance(app);
        assertEquals("li@35.cn", emails(manager));
        assertEquals("li@35.cn", manager.getDefaultAccount().getEmail());
        assertNull(manager.getAccountByEmail("wang@35.cn"));
        // The password key is uuid + "." + ACCOUNT_PASSWORD; a null read means deletion removed
        // the stored entry, not only the list entry.
        assertNull(PreferencesDBOpenHelper.getInstance(app).getStorage()
                .getString(wang.getUuid() + "." + Account.ACCOUNT_PASSWORD, null));
    }
}
