package cn.lormerel.ares.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.lormerel.ares.mail.core.MailUpdateCallback;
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

    private MailAccount account(String password) {
        return server.account(password);
    }

    @Test
    public void validateAcceptsRightPasswordAndReportsAuthFailure() throws Exception {
        Result<Void> ok = new Result<>();
        mailManager.validateK9Account(account(PASSWORD), true, ok);
        assertTrue(ok.await());
        assertNull(ok.failure);

        Result<Void> refused = new Result<>();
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
        mailManager.loadFolders(account, false, local);
        assertTrue(local.await());
        assertEquals(remote.value.size(), local.value.size());
    }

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
