/*
 * Drives mail search through the UI against a GreenMail server and a stub backend. setUp makes a
 * default account, delivers three mails, opens the mail tab and waits until all three are in the
 * list. The test then clicks the toolbar search and builds the search activity from the intent the
 * main screen started. It takes the first page of that activity's ViewPager as the full-text
 * result list. Typing a keyword and calling searchRemote change what that list shows, and each
 * step waits on the list's size before asserting it.
 */
package cn.lormerel.ares.mail.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import cn.lormerel.R;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.ares.mail.GreenMailAccountRule;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.db.MailDbApi;
import cn.lormerel.ares.mail.ui.activity.MailSearchActivity;
import cn.lormerel.ares.mail.ui.fragment.MailListFragment;
import cn.lormerel.stub.server.BackendRule;
import cn.lormerel.ui.activity.MainActivity;

/** Searching mail, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class MailSearchJobsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Rule
    public final GreenMailAccountRule server = new GreenMailAccountRule();

    private Application app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Takes pairs of a class and a static field name; forgetting these singletons keeps a
        // previous test's account and mail state out of this one.
        FreshProcess.forget(AccountManager.class, "instance", MailManager.class, "sInstance", MailDbApi.class, "sInstance");
        app = RuntimeEnvironment.getApplication();
        MailJobs.defaultAccount(app, server, GreenMailAccountRule.PASSWORD);
        MailJobs.deliver(server, "alice@example.com", "Quarterly report", "numbers");
        MailJobs.deliver(server, "bob@example.com", "Lunch", "at noon");
        MailJobs.deliver(server, "alice@example.com", "Report draft", "first cut");
        main = MailJobs.openMailTab(app);
        // The search below counts on all three delivered mails being in the local list, since it
        // expects two of them to match.
        MailJobs.until(() -> MailListFragment.sInstance.getAdapter().mailInfoSize() == 3);
    }

    @Test
    public void searchFindsLocalMailsThenAskesTheServer() throws Exception {
        main.findViewById(R.id.layout_toolbar_menu_search).performClick();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(MailSearchActivity.class.getName(), intent.getComponent().getClassName());
        MailSearchActivity search = Robolectric.buildActivity(MailSearchActivity.class, intent).setup().get();
        // Position 0 of the pager's adapter is taken as the full-text result list that the keyword
        // fills.
        MailListFragment fulltext = (MailListFragment) ((ViewPager) search.findViewById(R.id.vp)).getAdapter().instantiateItem(search.findViewById(R.id.vp), 0);

        ((EditText) search.findViewById(R.id.edittext_keyword)).setText("report");
        // Two of the three mails match, "Quarterly report" and "Report draft", so the lowercase
        // keyword also matches the capitalised subject.
        MailJobs.until(() -> fulltext.getAdapter().mailInfoSize() == 2);
        assertEquals(2, fulltext.getAdapter().mailInfoSize());

        // A keyword no mail has finds nothing, here and on the server.
        ((EditText) search.findViewById(R.id.edittext_keyword)).setText("invoice");
        MailJobs.until(() -> fulltext.getAdapter().mailInfoSize() == 0);
        assertEquals(0, fulltext.getAdapter().mailInfoSize());

        // Mail that reached the server after the list was loaded is found by the server's search.
        MailJobs.deliver(server, "carol@example.com", "Invoice 7", "due");
        // The new "Invoice 7" mail was never loaded into the local list, so only the server search
        // can take the count from 0 to 1.
        fulltext.searchRemote();
        MailJobs.until(() -> fulltext.getAdapter().mailInfoSize() == 1);
        assertEquals(1, fulltext.getAdapter().mailInfoSize());
    }
}
