/*
 * Drives the compose screen end to end under Robolectric. Each test opens MailComposeActivity from
 * a starter, fills its fields through type and page, and presses send, then polls the GreenMail
 * server with arrived until the mail lands. The @Before method resets the singletons and signs one
 * account in against the GreenMailAccountRule server. It then loads that account's folders, so
 * every test begins with the inbox selected. The helpers deliver, inbox and read seed and fetch
 * server-side mails through MailManager, and the Done latch turns MailManager's asynchronous
 * callbacks into blocking waits.
 */
package cn.lormerel.ares.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jakarta.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMailUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.apache.commons.io.FileUtils;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cn.lormerel.R;
import cn.lormerel.stub.server.Device;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.ares.framework.ui.activity.FilePickerActivity;
import cn.lormerel.ares.framework.ui.fragment.FilePickerFragment;
import cn.lormerel.photopicker.PhotoPick;
import cn.lormerel.photopicker.PhotoPickActivity;
import cn.lormerel.photopicker.entity.Photo;
import cn.lormerel.ares.mail.GreenMailAccountRule;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.api.K9Api;
import cn.lormerel.ares.mail.core.MailUpdateCallback;
import com.melletix.k9.mail.K9MailLib;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailFolder;
import cn.lormerel.ares.mail.ui.activity.MailComposeActivity;
import cn.lormerel.ares.mail.ui.view.SummernoteWebview;
import cn.lormerel.start.AppStart;
import cn.lormerel.stub.server.BackendRule;
import cn.lormerel.ui.activity.MainActivity;
import cn.lormerel.ui.activity.MainTab;

/**
 * The writing jobs of mail, from the compose screen the app's own starters open, through
 * MailManager, to the GreenMail server the account's mailbox is on.
 */
@RunWith(RobolectricTestRunner.class)
public class MailComposeJobsTest {

    /**
     * Stub backend whose recorded state the SMS test reads through backend.state().smsSent(); its
     * static idleMainUntil also serves as the looper-polling wait in the helpers.
     */
    @Rule
    public final BackendRule backend = new BackendRule();

    /**
     * GreenMail server with one user, server.email; it supplies the IMAP and SMTP settings copied
     * into the account below and holds every mailbox that arrived polls.
     */
    @Rule
    public final GreenMailAccountRule server = new GreenMailAccountRule();

    /**
     * Its root becomes tmp, where file() writes files that lie outside the app's own data
     * directory.
     */
    @Rule
    public final TemporaryFolder tmpRule = new TemporaryFolder();

    private File tmp;
    private Application app;
    /**
     * Fetched only after FreshProcess.forget, so it is the instance built for this test's
     * application.
     */
    private MailManager mailManager;
    /**
     * The mail-side record of the default account, carrying the server settings copied in
     * signedIn; every load and send in the tests goes through it.
     */
    private MailAccount mailAccount;

    @Before
    public void signedIn() throws Exception {
        // the device's part, as at the program's start (AppStart): mounted storage, which the mail
        // module made here (K9Api: where a whole mail is kept) takes, and an installed, signed package
        AppStart.mountStorage();
        // Passes class and field-name pairs for the three singletons, so that the getInstance
        // calls below build new instances for this test and do not reuse ones an earlier test
        // left; it must therefore run before any of them.
        FreshProcess.forget(AccountManager.class, "instance", MailManager.class, "sInstance", K9Api.class, "sInstance");
        app = RuntimeEnvironment.getApplication();
        tmp = tmpRule.getRoot();
        Device.signed(app);
        Account account = new Account(app, server.email);
        account.setPassword(GreenMailAccountRule.PASSWORD);
        // The account is added and made default; the first test later reads the default account's
        // uuid to build the MainActivity intent.
        AccountManager.getInstance(app).addAccount(account);
        AccountManager.getInstance(app).setDefaultAccount(account);
        mailManager = MailManager.getInstance(app);
        mailAccount = mailManager.getAccount(account);
        MailAccount settings = server.account(GreenMailAccountRule.PASSWORD);
        // Copies the rule's IMAP settings field by field into the app's record; the SMTP settings
        // follow the same way, and save() stores both before the first server call.
        mailAccount.setImap(settings.getImapServer(), settings.getImapUser(), settings.getImapPort(),
                settings.getImapSecurity(), settings.getImapAuthType());
        mailAccount.setSmtp(settings.getSmtpServer(), settings.getSmtpUser(), settings.getSmtpPort(),
                settings.getSmtpSecurity(), settings.getSmtpAuthType());
        mailAccount.save();
        // Blocks until the folder list has loaded, so the default-folder lookups that follow run
        // against a finished load.
        Done<List<MailFolder>> folders = new Done<>();
        mailManager.loadFolders(mailAccount, true, folders);
        folders.await();
        // Makes the inbox the current folder, as the mail list would when it opens.
        mailManager.onSwitch(mailAccount, mailManager.getDefaultFolder(mailAccount, MailFolder.Type.INBOX));
    }

    @Test
    public void writeAndSendToTwoRecipientsWithSignature() throws Exception {
        // the mail tab's toolbar button for a new mail
        Activity from = Robolectric.buildActivity(MainActivity.class, MainActivity.actionNotifyMainForIntent(app,
                AccountManager.getInstance(app).getDefaultAccount().getUuid(), MainTab.MailTAG)).setup().get();
        from.findViewById(R.id.layout_toolbar_menu_other).performClick();
        // peek leaves the started intent queued, so open() can still take it with
        // getNextStartedActivity.
        assertEquals(MailComposeActivity.class.getName(), shadowOf(from).peekNextStartedActivity().getComponent().getClassName());
        MailComposeActivity compose = open(from);

        // a wrong address stays in its field and is refused
        type(compose, R.id.to_recipient_et, "not-an-address");
        // Ending the invalid text with the done key is what triggers the check and its toast.
        assertEquals(app.getString(R.string.mc_error_invalid_email), ShadowToast.getTextOfLatestToast());
        // the send button with no recipient asks for one
        ((EditText) compose.findViewById(R.id.to_recipient_et)).setText("");
        compose.findViewById(R.id.send_tv).performClick();
        assertEquals(app.getString(R.string.mc_mail_toast_at_least_choose_one_contact), ShadowToast.getTextOfLatestToast());

        // Each done key ends one address, so the same field takes the second recipient.
        type(compose, R.id.to_recipient_et, "ann@example.com");
        type(compose, R.id.to_recipient_et, "bob@example.com");
        ((EditText) compose.findViewById(R.id.subject_et)).setText("Plans");
        // The send click alone does not finish the mail: page then answers the content editor and
        // the signature editor, in that order, and only after that does the mail reach the server.
        compose.findViewById(R.id.send_tv).performClick();
        page(compose, R.id.mail_content_view, "<p><b>Let us meet</b></p>");
        page(compose, R.id.signature_wv, "<p>-- Ann's team</p>");

        // Both recipients get their own copy: one mail each in two mailboxes.
        arrived("bob@example.com", 1);
        MimeMessage received = arrived("ann@example.com", 1)[0];
        assertEquals("Plans", received.getSubject());
        // getBody returns the raw body text, so both the bold text and the signature must appear
        // in it.
        String body = GreenMailUtil.getBody(received);
        assertTrue(body, body.contains("Let us meet"));
        assertTrue(body, body.contains("Ann's team"));
    }

    @Test
    public void leavingOffersADraftWhichOpensAgainAndIsSent() throws Exception {
        // A bare Activity is enough as starter, since actionStart only needs something to start
        // the screen from.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // A new mail with every preset slot left empty (-1 or null).
        MailComposeActivity.actionStart(from, -1, Mail.Type.NORMAL, null, null, null, null, null, null, null, -1, null);
        MailComposeActivity compose = open(from);
        // the screen notes what it opened with, to tell later whether anything changed
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // These empty answers are the starting content the screen notes.
        page(compose, R.id.mail_content_view, "");
        page(compose, R.id.signature_wv, "");

        type(compose, R.id.to_recipient_et, "ann@example.com");
        ((EditText) compose.findViewById(R.id.subject_et)).setText("Later");
        // a half-typed wrong address is pointed out before anything is saved
        ((EditText) compose.findViewById(R.id.cc_recipient_et)).setText("ann@");
        // The back press raises the save-draft dialog; choosing positive runs the address check,
        // which fails on the half-typed cc.
        compose.onBackPressed();
        clickDialog(DialogAction.POSITIVE);
        assertEquals(app.getString(R.string.mc_mail_toast_input_right_email_address_cc), ShadowToast.getTextOfLatestToast());
        // The synchronous three-argument loadMails confirms that no draft was stored.
        assertTrue(mailManager.loadMails(mailAccount, drafts(), 10).isEmpty());

        ((EditText) compose.findViewById(R.id.cc_recipient_et)).setText("");
        // This time the content is answered once for the back press and again after the save
        // choice, with the same HTML each time.
        compose.onBackPressed();
        page(compose, R.id.mail_content_view, "<p>first lines</p>");
        page(compose, R.id.signature_wv, "");
        clickDialog(DialogAction.POSITIVE);
        page(compose, R.id.mail_content_view, "<p>first lines</p>");
        page(compose, R.id.signature_wv, "");
        // A successful save closes the screen.
        assertTrue(compose.isFinishing());
        List<Mail> saved = mailManager.loadMails(mailAccount, drafts(), 10);
        // Exactly one draft, the one the second back press saved.
        assertEquals(1, saved.size());

        // the Drafts folder opened, the draft goes back into the compose screen and is sent
        mailManager.onSwitch(mailAccount, drafts());
        // The overload taking a Mail opens the saved draft for editing.
        MailComposeActivity.actionStart(from, saved.get(0));
        MailComposeActivity draft = open(from);
        // The subject comes back from the stored draft.
        assertEquals("Later", ((EditText) draft.findViewById(R.id.subject_et)).getText().toString());
        draft.findViewById(R.id.send_tv).performClick();
        // Changed content is sent.
        page(draft, R.id.mail_content_view, "<p>first lines, and the rest</p>");
        page(draft, R.id.signature_wv, "");
        assertEquals("Later", arrived("ann@example.com", 1)[0].getSubject());
        // Sending the draft also removes it from the Drafts folder.
        assertTrue(mailManager.loadMails(mailAccount, drafts(), 10).isEmpty());
    }

    @Test
    public void replyAllQuotesTheMailAndReachesEveryone() throws Exception {
        // A mail with one sender address and one cc address; the second mail makes find pick by
        // subject from a two-mail inbox.
        deliver("carl@example.com", "dora@example.com", "Budget", null);
        deliver("erin@example.com", null, "Other", null);
        // read downloads the whole mail, so its Message-ID and body are present for the checks
        // below.
        Mail budget = read(find(inbox(2), "Budget"));

        // what the detail screen's "reply all" starts: the sender and the other recipients
        Activity detail = Robolectric.buildActivity(Activity.class).setup().get();
        // Reply-all presets: the sender in To, the other recipient in Cc, a "Re:" subject, and
        // budget.getId() as the quoted mail.
        MailComposeActivity.actionStart(detail, -1, Mail.Type.REPLY_ALL, new String[]{"carl@example.com"},
                new String[]{"dora@example.com"}, null, "Re: Budget", null, null, null, budget.getId(), null);
        MailComposeActivity compose = open(detail);
        // a wrong address left in a field stops the send
        ((EditText) compose.findViewById(R.id.cc_recipient_et)).setText("dora@");
        compose.findViewById(R.id.send_tv).performClick();
        assertEquals(app.getString(R.string.mc_mail_toast_input_right_email_address_cc), ShadowToast.getTextOfLatestToast());
        ((EditText) compose.findViewById(R.id.cc_recipient_et)).setText("");

        compose.findViewById(R.id.send_tv).performClick();
        page(compose, R.id.mail_content_view, "<p>Agreed</p>");
        page(compose, R.id.signature_wv, "");
        // The third editor holds the quoted original; its answer is what the body check below
        // finds.
        page(compose, R.id.org_msg_wv, "<p>the budget as it was</p>");

        arrived("dora@example.com", 1);
        // The sender's mailbox gets the reply too, as does the cc address checked just above.
        MimeMessage received = arrived("carl@example.com", 1)[0];
        assertEquals("Re: Budget", received.getSubject());
        // The References header carries the original Message-ID, linking the reply to the mail it
        // answers.
        assertEquals(budget.getMessageId(), received.getHeader("References")[0]);
        String body = GreenMailUtil.getBody(received);
        assertTrue(body, body.contains("the budget as it was"));
    }

    @Test
    public void forwardWithItsAttachmentAndAsAnAttachment() throws Exception {
        // The mail carries one part named report.txt (see deliver); its downloaded attachment ids
        // feed the forward below.
        deliver("erin@example.com", null, "Report", "report.txt");
        deliver("erin@example.com", null, "Other", null);
        Mail report = read(find(inbox(2), "Report"));

        // "forward with attachments": the quoted mail's attachments go along
        Activity detail = Robolectric.buildActivity(Activity.class).setup().get();
        // The last slot lists the attachment ids to carry along, here the single attachment of the
        // report mail.
        MailComposeActivity.actionStart(detail, -1, Mail.Type.FORWARD, null, null, null, "Fw: Report", null, null, null,
                report.getId(), new long[]{report.getAttachments().get(0).getId()});
        MailComposeActivity compose = open(detail);
        type(compose, R.id.to_recipient_et, "fay@example.com");
        compose.findViewById(R.id.send_tv).performClick();
        page(compose, R.id.mail_content_view, "");
        page(compose, R.id.signature_wv, "");
        // A forward also shows the quoted original in its own editor, which must answer as well.
        page(compose, R.id.org_msg_wv, "");
        MimeMessage forwarded = arrived("fay@example.com", 1)[0];
        assertEquals("Fw: Report", forwarded.getSubject());
        // getWholeMessage includes the MIME part headers, where the attachment's file name
        // appears.
        assertTrue(GreenMailUtil.getWholeMessage(forwarded).contains("report.txt"));

        // "forward as attachment": the whole mail as an .eml file
        Done<Void> eml = new Done<>();
        // Waiting for loadEml means the file at K9MailLib.getEmlDir() + "/" + uid + ".eml", which
        // the path below names, has been produced before the screen attaches it.
        mailManager.loadEml(mailAccount, inboxFolder(), report, eml);
        eml.await();
        MailComposeActivity.actionStart(detail, -1, Mail.Type.NORMAL, null, null, null, "Fw: Report", null, null,
                new String[]{K9MailLib.getEmlDir() + "/" + report.getUid() + ".eml"}, -1, null);
        compose = open(detail);
        type(compose, R.id.to_recipient_et, "gus@example.com");
        compose.findViewById(R.id.send_tv).performClick();
        page(compose, R.id.mail_content_view, "");
        page(compose, R.id.signature_wv, "");
        String whole = GreenMailUtil.getWholeMessage(arrived("gus@example.com", 1)[0]);
        // The attached part is named after the uid, for example 42.eml for uid 42.
        assertTrue(whole, whole.contains(report.getUid() + ".eml"));
    }

    @Test
    public void filesAndPhotosPickedThenOneRemovedGoAlong() throws Exception {
        // Three plain-text files; c.jpg is handed over as a photo with type image/jpeg even though
        // its content is text.
        File a = file("a.txt");
        File b = file("b.txt");
        File photo = file("c.jpg");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        MailComposeActivity.actionStart(from, -1, Mail.Type.NORMAL, new String[]{"fay@example.com"}, null, null,
                "Files", null, null, null, -1, null);
        MailComposeActivity compose = open(from);

        compose.findViewById(R.id.add_attachment_pick_file_iv).performClick();
        // The file picker's result holds the chosen paths as a String array under
        // REQUEST_CODE_FILE_PICKER.
        picked(compose, FilePickerActivity.class, new Intent().putExtra(FilePickerFragment.REQUEST_CODE_FILE_PICKER,
                new String[]{a.getPath(), b.getPath()}));
        compose.findViewById(R.id.add_attachment_pick_photo_iv).performClick();
        ArrayList<Photo> photos = new ArrayList<>();
        photos.add(new Photo(photo.getPath(), 0, "image/jpeg"));
        picked(compose, PhotoPickActivity.class, new Intent().putExtra(PhotoPick.PICK_PHOTO_EXTRA_PHOTOS, photos));
        // the same file a second time is refused
        compose.findViewById(R.id.add_attachment_pick_file_iv).performClick();
        picked(compose, FilePickerActivity.class, new Intent().putExtra(FilePickerFragment.REQUEST_CODE_FILE_PICKER,
                new String[]{a.getPath()}));
        // The refusal toast names the duplicate file.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("a.txt"));
        ViewGroup list = compose.findViewById(R.id.attachment_container_layout);
        // Three rows, a.txt, b.txt and c.jpg in pick order, so the repeated a.txt added none.
        assertEquals(3, list.getChildCount());
        // Row 1 is b.txt, which is why b.txt is absent from the sent mail.
        list.getChildAt(1).findViewById(R.id.attachment_delete_iv).performClick();
        assertEquals(2, list.getChildCount());

        compose.findViewById(R.id.send_tv).performClick();
        page(compose, R.id.mail_content_view, "");
        page(compose, R.id.signature_wv, "");
        String whole = GreenMailUtil.getWholeMessage(arrived("fay@example.com", 1)[0]);
        assertTrue(whole.contains("a.txt"));
        assertTrue(whole.contains("c.jpg"));
        assertFalse(whole.contains("b.txt"));
    }

    @Test
    public void aMailtoLinkAndAShareFromAnotherAppFillTheScreen() throws Exception {
        // The query carries the subject and the body; %20 decodes to a space.
        Intent mailto = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:gus@example.com?subject=Hello&body=Dear%20Gus"));
        mailto.setPackage(app.getPackageName());
        // The component comes from resolveActivity, so the build only works if the app's intent
        // filter routes mailto to this screen.
        MailComposeActivity compose = Robolectric.buildActivity(MailComposeActivity.class,
                new Intent(mailto).setComponent(app.getPackageManager().resolveActivity(mailto, 0).getComponentInfo().getComponentName())).setup().get();
        assertEquals("Hello", ((EditText) compose.findViewById(R.id.subject_et)).getText().toString());
        compose.findViewById(R.id.send_tv).performClick();
        // The editor answers with the body the mailto link carried.
        page(compose, R.id.mail_content_view, "<p>Dear Gus</p>");
        page(compose, R.id.signature_wv, "");
        assertEquals("Hello", arrived("gus@example.com", 1)[0].getSubject());

        // two files shared; one of them is the app's own private file, which is never attached
        ArrayList<Uri> streams = new ArrayList<>();
        streams.add(Uri.fromFile(file("notes.txt")));
        // A file under getFilesDir(), the app's private storage.
        File own = new File(app.getFilesDir(), "own.txt");
        FileUtils.writeStringToFile(own, "own", StandardCharsets.UTF_8);
        streams.add(Uri.fromFile(own));
        streams.add(Uri.fromFile(file("plan.txt")));
        // Three streams plus a preset recipient and subject, as another app's share would send
        // them.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{"hal@example.com"})
                .putExtra(Intent.EXTRA_SUBJECT, "Shared").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        share.setPackage(app.getPackageName());
        compose = Robolectric.buildActivity(MailComposeActivity.class,
                new Intent(share).setComponent(app.getPackageManager().resolveActivity(share, 0).getComponentInfo().getComponentName())).setup().get();
        attachmentsLoaded(compose);
        // Two rows out of three streams: own.txt was dropped.
        assertEquals(2, ((ViewGroup) compose.findViewById(R.id.attachment_container_layout)).getChildCount());
        compose.findViewById(R.id.send_tv).performClick();
        page(compose, R.id.mail_content_view, "");
        page(compose, R.id.signature_wv, "");
        String whole = GreenMailUtil.getWholeMessage(arrived("hal@example.com", 1)[0]);
        assertTrue(whole.contains("notes.txt") && whole.contains("plan.txt"));
        assertFalse(whole.contains("own.txt"));
    }

    @Test
    public void phoneNumbersInTheNotifyRowGetAnSmsNoticeWhenTheMailIsSent() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        MailComposeActivity.actionStart(from, -1, Mail.Type.NORMAL, new String[]{"ivy@example.com"}, null, null,
                "Urgent", null, null, null, -1, null);
        MailComposeActivity compose = open(from);
        // The icon opens the notify row for phone numbers.
        compose.findViewById(R.id.msg_notification_iv).performClick();
        // A five-digit number is refused with a toast when ended with the done key.
        type(compose, R.id.msg_notification_recipient_et, "12345");
        assertEquals(app.getString(R.string.mc_error_invalid_telephone_number), ShadowToast.getTextOfLatestToast());
        ((EditText) compose.findViewById(R.id.msg_notification_recipient_et)).setText("");
        // Each valid number is ended with the done key, so both stay in the row.
        type(compose, R.id.msg_notification_recipient_et, "13800138000");
        type(compose, R.id.msg_notification_recipient_et, "13900139000");

        compose.findViewById(R.id.send_tv).performClick();
        page(compose, R.id.mail_content_view, "<p>Read this</p>");
        page(compose, R.id.signature_wv, "");
        String body = GreenMailUtil.getBody(arrived("ivy@example.com", 1)[0]);
        // The mail body lists the notify numbers, joined with ", ".
        assertTrue(body, body.contains("13800138000, 13900139000"));
        String sent = app.getString(R.string.mc_mail_compose_send_success_with_sms_notify);
        // Polls the main looper until the stub backend has recorded the SMS and the success toast
        // is showing; either can come last.
        BackendRule.idleMainUntil(() -> !backend.state().smsSent().isEmpty() && sent.equals(ShadowToast.getTextOfLatestToast()));
        JSONObject sms = backend.state().smsSent().get(0);
        // The recorded request carries the sender's address under "e" and the joined numbers under
        // "no".
        assertEquals(server.email, sms.getString("e"));
        assertEquals("13800138000, 13900139000", sms.getString("no"));
        assertEquals(sent, ShadowToast.getTextOfLatestToast());
    }

    /** A file outside the app's own data, as a picker or another app hands it over. */
    private File file(String name) throws Exception {
        // mkdirs runs on every call; its result is not checked, since the folder already exists
        // after the first file.
        File dir = new File(tmp, "shared");
        dir.mkdirs();
        File file = new File(dir, name);
        // The content, e.g. "content of a.txt", is never asserted; only the file names are.
        FileUtils.writeStringToFile(file, "content of " + name, StandardCharsets.UTF_8);
        return file;
    }

    /** The picker the screen started answers with its result, as the picker screen does. */
    private static void picked(Activity compose, Class<?> picker, Intent result) throws Exception {
        // getNextStartedActivity takes the queued intent off, so a later pick sees only its own
        // start.
        Intent started = shadowOf(compose).getNextStartedActivity();
        assertEquals(picker.getName(), started.getComponent().getClassName());
        // Delivers RESULT_OK and the given data to the screen as if the picker had returned.
        shadowOf(compose).receiveResult(started, Activity.RESULT_OK, result);
        attachmentsLoaded(compose);
    }

    /** Runs the main looper until every attachment row shows its file instead of a progress bar. */
    private static void attachmentsLoaded(Activity compose) throws Exception {
        ViewGroup list = compose.findViewById(R.id.attachment_container_layout);
        // Rechecked each time the looper idles; a list with zero rows passes at once.
        BackendRule.idleMainUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i).findViewById(R.id.progressBar).getVisibility() == android.view.View.VISIBLE) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Puts a mail into the account's inbox on the server (no sender when from is null). */
    private void deliver(String from, String cc, String subject, String fileName) throws Exception {
        // The session is built from the server's SMTP setup only to create the message.
        MimeMessage message = new MimeMessage(GreenMailUtil.getSession(server.greenMail.getSmtp().getServerSetup()));
        if (from != null) {
            message.setFrom(from);
        }
        // Every seeded mail is addressed To the test account, so it lands in that inbox.
        message.setRecipients(jakarta.mail.Message.RecipientType.TO, server.email);
        if (cc != null) {
            message.setRecipients(jakarta.mail.Message.RecipientType.CC, cc);
        }
        message.setSubject(subject);
        if (fileName == null) {
            message.setText("About " + subject);
        } else {
            // A text body plus one part holding the bytes of "numbers", with fileName given both
            // as file name and as description.
            message.setContent(GreenMailUtil.createMultipartWithAttachment("About " + subject,
                    "numbers".getBytes(StandardCharsets.UTF_8), "text/plain", fileName, fileName));
        }
        // saveChanges fills the headers, such as Message-ID, before delivery.
        message.saveChanges();
        // Delivers straight into the user's mailbox without going through SMTP.
        server.greenMail.getUserManager().getUser(server.email).deliver(message);
    }

    /** The inbox as the mail list loads it from the server. */
    private List<Mail> inbox(int count) throws Exception {
        Done<List<Mail>> loaded = new Done<>();
        // The asynchronous four-argument loadMails with a limit of 20, more than any test seeds.
        mailManager.loadMails(mailAccount, inboxFolder(), 20, loaded);
        loaded.await();
        // Asserting the count here makes a seeding problem fail before find runs.
        assertEquals(count, loaded.value.size());
        return loaded.value;
    }

    private static Mail find(List<Mail> mails, String subject) {
        for (Mail mail : mails) {
            if (subject.equals(mail.getSubject())) {
                return mail;
            }
        }
        // No match fails the test, with the subject as the message.
        throw new AssertionError(subject);
    }

    private MailFolder inboxFolder() {
        return mailManager.getDefaultFolder(mailAccount, MailFolder.Type.INBOX);
    }

    /** Loads the whole mail from the server, as the detail screen does when a mail is opened. */
    private Mail read(Mail mail) throws Exception {
        Done<Mail> loaded = new Done<>();
        // Passes true for the load, and the assert below checks that the returned mail is
        // downloaded.
        mailManager.loadMail(mailAccount, inboxFolder(), mail, true, loaded);
        loaded.await();
        assertTrue(loaded.value.isDownloaded());
        return loaded.value;
    }

    /** Waits for the given number of mails in the recipient's mailbox. */
    private MimeMessage[] arrived(String address, int count) throws Exception {
        MimeMessage[] received = new MimeMessage[0];
        // Up to 200 polls 50 ms apart, about ten seconds; it stops as soon as count mails are
        // there.
        for (int i = 0; i < 200 && received.length < count; i++) {
            Thread.sleep(50);
            // Collects every message in that one user's mailbox.
            received = server.greenMail.findReceivedMessages(user -> user.getEmail().equals(address), message -> true)
                    .toArray(MimeMessage[]::new);
        }
        // Demands the exact count, so a surplus mail also fails.
        assertEquals(count, received.length);
        return received;
    }

    private MailFolder drafts() {
        return mailManager.getDefaultFolder(mailAccount, MailFolder.Type.DRAFT);
    }

    private static void clickDialog(DialogAction action) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Follows the start the app's starter made and builds the compose screen from it. */
    private MailComposeActivity open(Activity from) throws Exception {
        Intent intent = null;
        // Up to 100 rounds of idle plus 20 ms, about two seconds, because the starter may start
        // the screen only after posted work.
        for (int i = 0; i < 100 && intent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(from).getNextStartedActivity();
            if (intent == null) {
                Thread.sleep(20);
            }
        }
        return Robolectric.buildActivity(MailComposeActivity.class, intent).setup().get();
    }

    /** Types an address into a recipient field and ends it with the keyboard's done key. */
    private static void type(Activity compose, int field, String text) {
        EditText editText = compose.findViewById(field);
        editText.setText(text);
        // The done key makes the screen take the field's text as one entry; the idle then runs its
        // handling.
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The editors are web pages (the system WebView, which Robolectric does not run): the test
     * answers an editor's request for its HTML in the page's place, through the same JavaScript
     * interface the page calls.
     */
    private static void page(Activity compose, int editor, String html) throws Exception {
        SummernoteWebview webview = compose.findViewById(editor);
        // Robolectric's WebView shadow holds the object the screen registered as the "android"
        // JavaScript interface.
        Object bridge = shadowOf(webview).getJavascriptInterface("android");
        Method getHtml = bridge.getClass().getMethod("getHTML", String.class);
        // Reflection reaches getHTML even when the bridge class itself is not public.
        getHtml.setAccessible(true);
        getHtml.invoke(bridge, html);
        // The idle runs what the screen posted after receiving the HTML.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A one-shot latch over MailUpdateCallback: await blocks up to 20 seconds and fails the test
     * on timeout.
     */
    private static class Done<T> implements MailUpdateCallback<T> {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written on the callback thread before countDown and read after await; the latch makes
         * the write visible to the reader.
         */
        T value;

        void await() throws InterruptedException {
            assertTrue(done.await(20, TimeUnit.SECONDS));
        }

        @Override
        public void onSuccess(T t) {
            value = t;
            done.countDown();
        }

        @Override
        public void onFailure(String message, String exception) {
            // Failure releases the waiter too, but value stays null.
            done.countDown();
        }

        @Override
        public void onUpdate(int taskId) {
        }

        @Override
        public void onRefresh(T t) {
        }
    }
}
