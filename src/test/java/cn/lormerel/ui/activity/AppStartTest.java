/*
 * Drives AppStart.launch twice in one process. With no accounts it must hand back the mailbox
 * chooser. Once an account with a password is added and made the default, it must hand back
 * MainActivity with one tab per entry of that account's tab order. The backend rule stands in for
 * the server throughout.
 */
package cn.lormerel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.start.AppStart;
import cn.lormerel.stub.server.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The program's start from its manifest: a first run asks for a mailbox, a later one opens the tabs. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private Application app;

    @Before
    public void freshProcess() throws Exception {
        // Drops the cached account manager so each test builds it again from an empty store, as a
        // new process would.
        FreshProcess.forget(AccountManager.class, "instance");
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aFirstRunAsksForAMailboxAndAStartWithADefaultAccountOpensItsTabs() throws Exception {
        assertEquals(SelectEmailActivity.class, AppStart.launch(app).getClass());

        Account account = new Account(app, "li@35.cn");
        account.setPassword("pw");
        AccountManager.getInstance(app).addAccount(account);
        AccountManager.getInstance(app).setDefaultAccount(account);
        Activity main = AppStart.launch(app);

        assertEquals(MainActivity.class, main.getClass());
        ViewGroup tabs = main.findViewById(R.id.main_tab_bar);
        // The tab bar holds one child per character of the account's tab order string.
        assertEquals(account.getMainTabMenuShowOrder().length(), tabs.getChildCount());
        assertTrue(((TextView) tabs.getChildAt(0).findViewById(R.id.tab_title)).getText().length() > 0);
    }
}
