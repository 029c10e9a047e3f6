/*
 * Tests sending through the compose screen against GreenMail's SMTP and a stub backend. setUp
 * makes a default account and opens the mail tab, and tearDown resets the application for the next
 * test. send opens the compose activity, clicks send and then answers the content and signature
 * editors through MailJobs.page. One test stops SMTP so the send fails, then checks that the mail
 * is counted as failed and is listed in the Outbox. The other sends a mail with the invitation
 * subject and checks both the delivered text and the backend's record of the invitation.
 */
package cn.lormerel.ares.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.lormerel.R;
import cn.lormerel.ares.framework.mail.BaseMailManager;
import cn.lormerel.ares.mail.GreenMailAccountRule;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailFolder;
import cn.lormerel.ares.mail.ui.activity.MailComposeActivity;
import cn.lormerel.ares.mail.ui.fragment.MailListFragment;
import cn.lormerel.stub.server.BackendRule;

/** A mail that fails to send waits in the Outbox; an invitation sent from the compose screen. */
@RunWith(RobolectricTestRunner.class)
public class MailSendJobsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Rule
    public final GreenMailAccountRule server = new GreenMailAccountRule();

    private Application app;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MailJobs.defaultAccount(app, server, GreenMailAccountRule.PASSWORD);
        main = MailJobs.openMailTab(app);
    }

    /** The next test's application starts afresh. */
    @After
    public void tearDown() throws Exception {
        MailJobs.forgetAfterTest();
    }

    /** Opens the compose screen with the subject, sends it and answers the editors for their pages. */
    private void send(String to, String subject, String html) throws Exception {
        MailComposeActivity.actionStart(main, -1, Mail.Type.NORMAL, new String[]{to}, null, null, subject, null, null, null, -1, null);
        Intent intent = null;
        // The compose activity's intent may only appear after queued main-thread work has run, so
        // the main looper is drained up to 100 times until an intent is found.
        for (int i = 0; i < 100 && intent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(main).getNextStartedActivity();
        }
        MailComposeActivity compose = Robolectric.buildActivity(MailComposeActivity.class, intent).setup().get();
        compose.findViewById(R.id.send_tv).performClick();
        // The send click comes first, and the pages for the content and signature views are
        // answered after it, the signature with empty HTML.
        MailJobs.page(compose, R.id.mail_content_view, html);
        MailJobs.page(compose, R.id.signature_wv, "");
    }

    @Test
    public void aMailThatFailsToSendWaitsInTheOutbox() throws Exception {
        // With SMTP stopped the send cannot reach the server, so the mail stays unsent.
        server.greenMail.getSmtp().stopService();
        send("ivy@example.com", "Held back", "<p>later</p>");

        // Asked again until the failed send has ended.
        int[] count = {-1};
        // The callback writes count[0]; resetting it to -1 before each call lets the wait tell a
        // fresh answer from the previous one. The loop asks up to 20 times because an answer other
        // than 1 may come before the failed send has ended.
        for (int i = 0; i < 20 && count[0] != 1; i++) {
            count[0] = -1;
            BaseMailManager.getInstance().getSendFailMailCount(server.email, n -> count[0] = n);
            MailJobs.until(() -> count[0] >= 0);
        }
        assertEquals(1, count[0]);

        BaseMailManager.getInstance().switchToOutbox();
        MailListFragment list = MailListFragment.sInstance;
        MailJobs.until(() -> list.getAdapter().mailInfoSize() == 1);
        // Switching to the Outbox is checked through the manager's current folder as well as
        // through the list contents.
        assertEquals(MailFolder.Type.OUTBOX, MailManager.getInstance(app).getCurrentFolder().getType());
        assertEquals("Held back", MailJobs.rowSubject(list, 1));
    }

    @Test
    public void anInvitationMailCarriesTheAcceptLinkAndTellsTheServer() throws Exception {
        // The body carries the ${invite_link} placeholder; the assertion below expects it replaced
        // by an accept link built from the sender's local part, the invitee and a token.
        send("ivy@example.com", app.getString(R.string.invite_email_subject), "<p>Come: ${invite_link}</p>");
        MimeMessage[] received = new MimeMessage[0];
        // Delivery runs apart from the test thread, so the domain's received mail is polled every
        // 50 ms for up to 200 tries, about ten seconds.
        for (int i = 0; i < 200 && received.length == 0; i++) {
            Thread.sleep(50);
            received = server.greenMail.getReceivedMessagesForDomain("example.com");
        }
        // The parts are quoted-printable: the mail library decodes them.
        String text = (String) ((MimeMultipart) received[0].getContent()).getBodyPart(1).getContent();
        // The user parameter is the part of the account's address before the @.
        assertTrue(text, text.contains("/invite/accept?domain=localhost&user=" + server.email.split("@")[0] + "&invitee=ivy@example.com&token="));
        // The backend learns of the invitation apart from the SMTP delivery, so the main looper is
        // idled until the stub records it.
        BackendRule.idleMainUntil(() -> !backend.state().invitationsSent().isEmpty());
        JSONObject invitation = backend.state().invitationsSent().get(0);
        assertTrue(invitation.toString(), invitation.toString().contains("ivy@example.com"));
    }
}
