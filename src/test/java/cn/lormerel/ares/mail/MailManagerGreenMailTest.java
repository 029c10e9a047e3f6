/*
 * Checks MailManager's asynchronous jobs against a GreenMail server that GreenMailAccountRule
 * starts afresh for each test. The jobs are validating an account with the right and a wrong
 * password, loading folders from the server and then from local storage, and syncing two folders
 * whose mails share a uid. Every job reports through a Result callback whose latch the test thread
 * waits on, so the assertions run only after the worker has called onSuccess or onFailure.
 * Messages are placed straight into IMAP folders through GreenMail's host manager, without going
 * through SMTP.
 */
package cn.lormerel.ares.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;


import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.user.GreenMailUser;

import jakarta.mail.Flags;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.lormerel.ares.mail.core.MailUpdateCallback;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailFolder;

/**
 * MailManager's account check and folder loading (its worker threads, K9Api, the per-account
 * database) against GreenMail on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MailManagerGreenMailTest {
    private static final String PASSWORD = GreenMailAccountRule.PASSWORD;

    @Rule
    public GreenMailAccountRule server = new GreenMailAccountRule();

    private MailManager mailManager;

    @Before
    public void setUp() {
        mailManager = MailManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Each call builds a new account object pointing at this test's server, so the two validations
     * below do not share one instance.
     */
    private MailAccount account(String password) {
        return server.account(password);
    }

    @Test
    public void validateAcceptsRightPasswordAndReportsAuthFailure() throws Exception {
        Result<Void> ok = new Result<>();
        mailManager.validateK9Account(account(PASSWORD), true, ok);
        // await returns false after 20 seconds without a callback, so a job that never answers
        // fails here instead of hanging the run.
        assertTrue(ok.await());
        assertNull(ok.failure);

        Result<Void> refused = new Result<>();
        // Same server and address, another password: the job has to end in onFailure, whose
        // message is kept in failure.
        mailManager.validateK9Account(account("wrong"), true, refused);
        assertTrue(refused.await());
        assertEquals("500", refused.failure);
        // The root cause's class is kept as the matching login message.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.mc_error_login_auth),
                mailManager.getCurrentValidateErrorClass());
    }

    @Test
    public void remoteFoldersAreStoredAndThenLoadedLocally() throws Exception {
        MailAccount account = account(PASSWORD);
        Result<List<MailFolder>> remote = new Result<>();
        // With true the list comes from the server, and the positive id checked below shows the
        // INBOX entry was given a stored id.
        mailManager.loadFolders(account, true, remote);
        assertTrue(remote.await());
        assertNull(remote.failure);
        MailFolder inbox = null;
        for (MailFolder folder : remote.value) {
            if (folder.getType() == MailFolder.Type.INBOX) {
                inbox = folder;
            }
        }
        assertEquals("INBOX", inbox.getPath());
        assertTrue(inbox.getId() > 0);

        Result<List<MailFolder>> local = new Result<>();
        // With false the folders come back from what the first call stored, and their count has to
        // match the server's list.
        mailManager.loadFolders(account, false, local);
        assertTrue(local.await());
        assertEquals(remote.value.size(), local.value.size());
    }

    /** Uids count per folder: the first mail of the inbox and of Sent both have uid 1, and each stays in its own folder. */
    @Test
    public void mailsWithTheSameUidInTwoFoldersStayInTheirOwnFolders() throws Exception {
        GreenMailUser user = server.greenMail.getUserManager().getUser(server.email);
        ImapHostManager imap = server.greenMail.getManagers().getImapHostManager();
        // appendMessage puts the messages straight into the folders, so the Sent folder gets a
        // mail without anything being sent.
        imap.getFolder(user, "INBOX").appendMessage(mime("lunch on friday"), new Flags(), new Date());
        imap.getFolder(user, "Sent Messages").appendMessage(mime("the plan as sent"), new Flags(), new Date());
        MailAccount account = account(PASSWORD);
        Result<List<MailFolder>> folders = new Result<>();
        // The folder objects later passed to loadMails come from this list, with the ids the
        // remote load gave them.
        mailManager.loadFolders(account, true, folders);
        assertTrue(folders.await());
        MailFolder inbox = null;
        MailFolder sent = null;
        for (MailFolder folder : folders.value) {
            if (folder.getPath().equals("INBOX")) {
                inbox = folder;
            } else if (folder.getPath().equals("Sent Messages")) {
                sent = folder;
            }
        }
        for (MailFolder folder : new MailFolder[]{inbox, sent}) {
            Result<List<Mail>> synced = new Result<>();
            // The callback form is awaited for each folder in turn, so both folders are synced
            // before either list is read.
            mailManager.loadMails(account, folder, 20, synced);
            assertTrue(synced.await());
            assertNull(synced.failure);
        }
        // The three-argument loadMails returns its list directly; single fails unless each folder
        // holds exactly one mail, so a mail filed under the other folder would show up here.
        assertEquals("lunch on friday", single(mailManager.loadMails(account, inbox, 20)).getSubject());
        assertEquals("the plan as sent", single(mailManager.loadMails(account, sent, 20)).getSubject());
    }

    private static MimeMessage mime(String subject) throws Exception {
        // A session with empty properties is enough to build the message; saveChanges fills in its
        // headers before it is appended.
        MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()));
        mime.setFrom(new InternetAddress("ann@example.com"));
        mime.setSubject(subject);
        mime.setText(subject, "utf-8");
        mime.saveChanges();
        return mime;
    }

    private static Mail single(List<Mail> mails) {
        assertEquals(1, mails.size());
        return mails.get(0);
    }

    /**
     * Collects the final outcome of a MailUpdateCallback: onSuccess and onFailure both count the
     * latch down, while onUpdate and onRefresh leave it alone, so progress reports do not end the
     * wait. The latch's countDown and await also make value and failure, set on the worker thread,
     * visible to the test thread.
     */
    private static class Result<T> implements MailUpdateCallback<T> {
        final CountDownLatch done = new CountDownLatch(1);
        T value;
        String failure;

        boolean await() throws InterruptedException {
            return done.await(20, TimeUnit.SECONDS);
        }

        @Override
        public void onSuccess(T t) {
            value = t;
            done.countDown();
        }

        @Override
        public void onFailure(String message, String exception) {
            failure = message;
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
