/*
 * Runs K9Api's account jobs against the GreenMail server from GreenMailAccountRule. They cover
 * validating the login and finding the special folders, listing folders and mail ids, and fetching
 * a mail with a binary attachment, then downloading that attachment into a temporary folder. The
 * last job sends a mail over SMTP to a second server user. K9Api's methods are called directly and
 * have their results ready on the next line, so only the incoming SMTP mail needs waiting for.
 * Each check compares what the app parsed with the MIME message the test built.
 */
package cn.lormerel.ares.mail.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;


import jakarta.activation.DataHandler;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import cn.lormerel.ares.mail.GreenMailAccountRule;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailAddress;
import cn.lormerel.ares.mail.model.MailAddressBean;
import cn.lormerel.ares.mail.model.MailAttachment;
import cn.lormerel.ares.mail.model.MailBean;
import cn.lormerel.ares.mail.model.MailFolder;

/**
 * The mail account jobs through K9Api against GreenMail on loopback (free ports): log in, folders,
 * mail list, one mail with its attachment, and sending (a refused password: MailManagerGreenMailTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class K9ApiGreenMailTest {
    private static final String PASSWORD = GreenMailAccountRule.PASSWORD;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public GreenMailAccountRule server = new GreenMailAccountRule();

    private K9Api api;
    private String email;

    @Before
    public void setUp() {
        email = server.email;
        // getInstance gives the shared K9Api, while the account is rebuilt in each test from the
        // rule's fresh server and address.
        api = K9Api.getInstance(RuntimeEnvironment.getApplication());
    }

    private MailAccount account(String password) {
        return server.account(password);
    }

    @Test
    public void loginFindsSpecialFolders() throws Exception {
        MailAccount account = account(PASSWORD);
        api.validateAccount(account, true);
        // validateAccount sets the account's folder names, and the Sent and Drafts names have to
        // match mailboxes the rule created next to INBOX.
        assertEquals("INBOX", account.getInboxFolder());
        assertEquals("Sent Messages", account.getSentFolder());
        assertEquals("Drafts", account.getDraftFolder());
    }

    @Test
    public void foldersListMailAndAttachmentDownload() throws Exception {
        byte[] report = new byte[20000];
        // A fixed seed makes the 20000-byte payload the same on every run, and the downloaded file
        // is compared with it byte for byte at the end.
        new Random(3).nextBytes(report);
        MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()));
        mime.setFrom(new InternetAddress("alice@example.com", "Alice"));
        mime.setRecipients(jakarta.mail.Message.RecipientType.TO, email);
        mime.setSubject("Quarterly report");
        MimeMultipart mixed = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("see the report", "utf-8");
        mixed.addBodyPart(text);
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(report, "application/pdf")));
        attachment.setFileName("report.pdf");
        attachment.setDisposition("attachment");
        mixed.addBodyPart(attachment);
        mime.setContent(mixed);
        mime.saveChanges();
        // deliver puts the message into the user's inbox directly, without SMTP, so exactly one
        // mail is there when the app looks.
        server.greenMail.getUserManager().getUser(email).deliver(mime);

        MailAccount account = account(PASSWORD);
        api.validateAccount(account, false);
        List<MailFolder> folders = api.getFolders(account);
        MailFolder inbox = null;
        for (MailFolder folder : folders) {
            if (folder.getType() == MailFolder.Type.INBOX) {
                inbox = folder;
            }
        }
        assertEquals("INBOX", inbox.getPath());
        assertTrue(folders.size() >= 5);

        // getMailsId gives one entry per message, at most 20; getMails then fills in the entries
        // of that same list, which is why subject, sender, body and attachment are read from mails
        // after the call.
        List<Mail> mails = api.getMailsId(account, inbox, 20);
        assertEquals(1, mails.size());
        api.getMails(account, inbox, mails, null);
        Mail mail = mails.get(0);
        assertEquals("Quarterly report", mail.getSubject());
        assertEquals("alice@example.com", mail.getFrom().get(0).getAddress());
        assertEquals(1, mail.getAttachmentCount());
        assertTrue(mail.getPlain().contains("see the report"));

        MailAttachment att = mail.getAttachments().get(0);
        assertEquals("report.pdf", att.getName());
        File dir = tmp.newFolder("att");
        // The attachment is written under dir; afterwards the attachment object reports itself as
        // downloaded and gives the file through getPath.
        api.getAttachment(account, inbox, mail, att, dir, null);
        assertTrue(att.isDownloaded());
        assertArrayEquals(report, Files.readAllBytes(new File(att.getPath()).toPath()));
    }

    @Test
    public void sentMailArrivesAtTheRecipient() throws Exception {
        // A second user on the same server gives the sent mail a mailbox to arrive in.
        server.greenMail.setUser("carol@localhost", "carol@localhost", PASSWORD);
        MailAccount account = account(PASSWORD);
        api.validateAccount(account, true);
        List<MailAddress> from = Collections.<MailAddress>singletonList(new MailAddressBean("Me", email));
        List<MailAddress> to = Collections.<MailAddress>singletonList(new MailAddressBean("Carol", "carol@localhost"));
        Mail mail = new MailBean("Lunch", "At noon?", "<p>At noon?</p>", from, to,
                Collections.<MailAddress>emptyList(), Collections.<MailAddress>emptyList());
        api.sendMail(account, mail, null);

        // waitForIncomingEmail waits up to five seconds for one received message, since SMTP
        // delivery finishes on the server's own threads.
        assertTrue(server.greenMail.waitForIncomingEmail(5000, 1));
        MimeMessage received = server.greenMail.getReceivedMessagesForDomain("localhost")[0];
        assertEquals("Lunch", received.getSubject());
        // The recipient header must carry the second user's address exactly as given in the
        // MailAddressBean.
        assertEquals("carol@localhost", ((InternetAddress) received.getRecipients(jakarta.mail.Message.RecipientType.TO)[0]).getAddress());
    }
}
