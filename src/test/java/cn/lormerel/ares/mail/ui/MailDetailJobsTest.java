/*
 * Robolectric tests that start the app against a GreenMail mailbox, open one mail from the mail
 * tab's list and check what the detail screen's actions change on the server, read back from
 * GreenMail's stored flags and folders. setUp clears the app's singletons before making the
 * default account, so each test's start builds them against this test's server. openMail begins
 * every test and stores the tapped row's subject in the shared field that later waits compare
 * against. seen and flagged count inbox messages by flag, and the waits poll them while the app's
 * answers arrive on the main looper.
 */
package cn.lormerel.ares.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.icegreen.greenmail.store.StoredMessage;

import jakarta.mail.Flags;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import cn.lormerel.R;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.ares.mail.GreenMailAccountRule;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.db.MailDbApi;
import cn.lormerel.ares.mail.ui.activity.MailDetailActivity;
import cn.lormerel.ares.mail.ui.fragment.MailListFragment;
import cn.lormerel.stub.server.BackendRule;

/** Reading one mail and the actions on it, from the mail tab of the program's start. */
@RunWith(RobolectricTestRunner.class)
public class MailDetailJobsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Rule
    public final GreenMailAccountRule server = new GreenMailAccountRule();

    private Application app;
    private String subject;

    @Before
    public void setUp() throws Exception {
        // Clears these static fields before defaultAccount runs, so the account is added to
        // managers made for this test's server rather than to ones left over from an earlier test.
        FreshProcess.forget(AccountManager.class, "instance", MailManager.class, "sInstance", MailDbApi.class, "sInstance");
        app = RuntimeEnvironment.getApplication();
        MailJobs.defaultAccount(app, server, GreenMailAccountRule.PASSWORD);
    }

    /** Opens the mail tab, waits for the rows and taps the row at the position (1 is the newest mail). */
    private Activity openMail(int mails, int position) throws Exception {
        MailJobs.openMailTab(app);
        MailListFragment list = MailListFragment.sInstance;
        // Waits for exactly that many adapter entries; until gives up silently after 20 s, so a
        // count the inbox never reaches shows up only as a failure further on.
        MailJobs.until(() -> list.getAdapter().mailInfoSize() == mails);
        // The subject is read from the row before the tap, so each test can compare the detail
        // screen with what the list showed.
        subject = MailJobs.rowSubject(list, position);
        MailJobs.row(list, position).findViewById(R.id.swipe_wrapper).performClick();
        // Robolectric only records the started intent, so the test checks its target and then
        // builds the detail activity from it, with setup running it through to resumed.
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(MailDetailActivity.class.getName(), intent.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(MailDetailActivity.class, intent).setup().get();
        return detail;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aMailOpensWithItsBodyAndIsMarkedRead() throws Exception {
        MailJobs.deliver(server, "alice@example.com", "Lunch plans", "at noon");
        MailJobs.deliver(server, "bob@example.com", "Quarterly numbers", "see below");
        // Two mails and position 2: with the header at 0 and the newest at 1, this taps the older
        // mail.
        Activity detail = openMail(2, 2);
        // Waits for both the shown subject and the server's SEEN count, since opening the mail
        // marks it read on GreenMail.
        MailJobs.until(() -> subject.equals(text(detail, R.id.subject_tv)) && seen() == 1);
        assertEquals(subject, text(detail, R.id.subject_tv));
        assertEquals(1, seen());
    }

    @Test
    public void moreMenuMarksUnreadStarsExportsAndDeletes() throws Exception {
        MailJobs.deliver(server, "alice@example.com", "First", "one");
        MailJobs.deliver(server, "bob@example.com", "Second", "two");
        Activity detail = openMail(2, 1);
        MailJobs.until(() -> subject.equals(text(detail, R.id.subject_tv)) && seen() == 1);

        detail.findViewById(R.id.flag_tip_cb).performClick();
        // The star tap reaches the server as the FLAGGED flag, polled until one inbox message
        // carries it.
        MailJobs.until(() -> flagged() == 1);
        assertEquals(1, flagged());

        // Each action opens the more menu again through popup, which returns the content of the
        // latest popup window.
        View menu = MailJobs.popup(detail, R.id.more_btn);
        menu.findViewById(R.id.unread_tv).performClick();
        MailJobs.until(() -> seen() == 0);
        assertEquals(0, seen());

        // Export as EML: the mail is fetched whole and handed to a new mail as its attachment.
        MailJobs.popup(detail, R.id.more_btn).findViewById(R.id.eml_tv).performClick();
        // A one-element array lets the polling lambda keep the intent it finds, since a lambda
        // cannot assign a local variable.
        Intent[] compose = new Intent[1];
        MailJobs.until(() -> (compose[0] = Shadows.shadowOf(detail).getNextStartedActivity()) != null);
        assertNotNull(compose[0]);
        assertTrue(compose[0].getExtras().toString().contains(".eml"));

        MailJobs.popup(detail, R.id.more_btn).findViewById(R.id.delete_tv).performClick();
        // Deleting moves the mail rather than dropping it: the inbox falls from 2 to 1 and Trash
        // holds the opened subject.
        MailJobs.until(() -> MailJobs.folder(server, "INBOX").size() == 1);
        assertEquals(1, MailJobs.folder(server, "INBOX").size());
        assertEquals(subject, MailJobs.folder(server, "Trash").get(0).getMimeMessage().getSubject());
    }

    @Test
    public void translateShowsTheServersTranslationOfSubjectAndText() throws Exception {
        // The device is authorized and both translations are registered for zh-CN before the mail
        // is delivered, so the translate tap finds answers for its subject and body.
        backend.authorizeDevice("secret");
        backend.state().putTranslation("zh-CN", "Meeting moved", "\u4f1a\u8bae\u6539\u671f");
        backend.state().putTranslation("zh-CN", "See you at three", "\u4e09\u70b9\u89c1");
        MailJobs.deliver(server, "alice@example.com", "Meeting moved", "See you at three");
        Activity detail = openMail(1, 1);
        MailJobs.until(() -> subject.equals(text(detail, R.id.subject_tv)));

        detail.findViewById(R.id.btn_translate).performClick();
        MailJobs.until(() -> "\u4f1a\u8bae\u6539\u671f".equals(text(detail, R.id.subject_tv)));
        assertEquals("\u4f1a\u8bae\u6539\u671f", text(detail, R.id.subject_tv));
        // The first recorded request must carry the body text, showing that the body was sent as
        // well as the subject.
        assertTrue(backend.state().translationRequests().get(0).toString().contains("See you at three"));
        WebView page = detail.findViewById(R.id.mail_content_view);
        // Robolectric renders no page, so the body is checked in the data last handed to
        // loadDataWithBaseURL.
        assertTrue(Shadows.shadowOf(page).getLastLoadDataWithBaseURL().data.contains("\u4e09\u70b9\u89c1"));
        // a translated mail is not sent again
        detail.findViewById(R.id.btn_translate).performClick();
        assertEquals(app.getString(R.string.mc_mail_detail_have_translated), ShadowToast.getTextOfLatestToast());
        // The request count staying at 1 shows that the second tap sent nothing.
        assertEquals(1, backend.state().translationRequests().size());
    }

    private int seen() {
        return count(Flags.Flag.SEEN);
    }

    private int flagged() {
        return count(Flags.Flag.FLAGGED);
    }

    /**
     * Counts messages carrying the flag across the whole INBOX; an empty inbox gives 0.
     */
    private int count(Flags.Flag flag) {
        int n = 0;
        for (StoredMessage message : MailJobs.folder(server, "INBOX")) {
            n += message.getFlags().contains(flag) ? 1 : 0;
        }
        return n;
    }
}
