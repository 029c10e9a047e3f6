/*
 * Robolectric tests that run the real application against a BackendRule back end, each after a
 * fresh start: the @Before forgets three singletons and signs in a default account, which the
 * tests then use. They cover the screen-state flag of PendingService, vendor push tokens and a
 * vendor push stored as a chat, crash logging and the upload question, server log lines, the
 * launcher shortcut, and the mailbox list. Each asynchronous step is awaited with
 * BackendRule.idleMainUntil and then asserted again, because the wait can end on its time limit
 * without the condition holding.
 */
package cn.lormerel.ares.chat.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import cn.lormerel.CrashHandler;
import cn.lormerel.push.PushManager;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.service.PendingService;
import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.util.SimpleServerLogger;
import cn.lormerel.stub.server.BackendRule;
import cn.lormerel.stub.server.Device;
import cn.lormerel.ui.activity.MainActivity;
import cn.lormerel.ui.activity.MainTab;
import cn.lormerel.ui.activity.WelcomeActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Background jobs: screen state, vendor push, crash logs, server logs, shortcut, mailbox list. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * JUnit builds a new test instance, and so a new BackendRule, for each test method; its
     * state() is where the tests read bound mailboxes, push tokens and log lines.
     */
    @Rule
    public final BackendRule backend = new BackendRule();

    private Application app;
    private Account account;

    @Before
    public void freshProcess() throws Exception {
        // Each class is paired with the name of its singleton field, so the next getInstance
        // builds an instance for this test's application and back end instead of reusing one from
        // an earlier test in the same JVM.
        FreshProcess.forget(AccountManager.class, "instance", MessageArrivedManager.class, "instance",
                ChatAccountManager.class, "instance");
        app = RuntimeEnvironment.getApplication();
        account = Device.signedWithDefaultAccount(app, "bg@example.com");
    }

    @Test
    public void thePendingServiceFollowsTheScreen() throws Exception {
        // The application's start asks for it by its action; a device runs only a service the manifest declares.
        Intent started = null;
        // Keeps the last started intent with the pending action; if none matches, started stays
        // null and the assertion below fails.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            started = "cn.lormerel.ACTION.PENDING".equals(intent.getAction()) ? intent : started;
        }
        assertNotNull(started);
        // A non-null resolveService result shows that the manifest declares a service answering
        // that intent.
        assertNotNull(app.getPackageManager().resolveService(started, 0));
        // Creating the service is what makes it follow the screen broadcasts below; destroy() at
        // the end is meant to stop that.
        ServiceController<PendingService> pending = Robolectric.buildService(PendingService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        BackendRule.idleMainUntil(() -> !PendingService.screenOn);
        assertFalse(PendingService.screenOn);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        BackendRule.idleMainUntil(() -> PendingService.screenOn);
        assertTrue(PendingService.screenOn);
        pending.destroy();
        // once stopped it no longer listens
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // A condition that never holds runs the looper for the whole time limit, so an undelivered
        // broadcast can't be mistaken for one that was ignored.
        BackendRule.idleMainUntil(() -> false);
        // Still true from the ACTION_SCREEN_ON step, because the destroyed service didn't react to
        // the last SCREEN_OFF.
        assertTrue(PendingService.screenOn);
    }

    @Test
    public void aVendorTokenReachesTheServerAndAVendorPushIsStoredAsAChat() throws Exception {
        // The device authorized with "secret" gets this account's mailbox bound, so the token
        // registration has a mailbox on the back end to attach to.
        backend.state().bindMailbox(backend.authorizeDevice("secret"), account.getEmail());
        GlobalPreferences.setOS(GlobalPreferences.System.HUAWEI);
        GlobalPreferences.setHuaweiPushToken("hw-token-1");
        // With the OS set to HUAWEI and a stored token, registration records one entry shaped
        // "platform:token", which gives "hwpush:hw-token-1".
        PushHelper.addAppPush();
        BackendRule.idleMainUntil(() -> !backend.state().pushTokens().isEmpty());
        assertEquals("[hwpush:hw-token-1]", backend.state().pushTokens().values().toString());
        // A changed token: the old one is dropped, then the new one registered; unbinding drops that one.
        PushManager.getInstance(app).updatePushToken("hwpush", "hw-token-2");
        BackendRule.idleMainUntil(() -> backend.state().pushTokens().isEmpty());
        assertTrue(backend.state().pushTokens().isEmpty());
        // updatePushToken only dropped the old token (the list is empty above), so registering
        // again is what sends hw-token-2.
        PushHelper.addAppPush();
        BackendRule.idleMainUntil(() -> !backend.state().pushTokens().isEmpty());
        assertEquals("[hwpush:hw-token-2]", backend.state().pushTokens().values().toString());
        PushManager.getInstance(app).unbindAllPlatformPush(account.getEmail());
        BackendRule.idleMainUntil(() -> backend.state().pushTokens().isEmpty());
        assertTrue(backend.state().pushTokens().isEmpty());

        // The outer "mid" is the id the store lookup below uses; the inner "f" and "p.c" are the
        // sender and content that are checked.
        String push = "{\"t\":0,\"mid\":\"m-push-1\",\"ts\":1700000000000,\"b\":{\"t\":1,\"f\":\"bob@example.com\","
                + "\"to\":\"bg@example.com\",\"tt\":0,\"p\":{\"c\":\"hello from push\"}}}";
        MessageArrivedManager.getInstance(app).messageArrived(PushMessage.PushMessageType.HUAWEI_PUSH,
                push.getBytes(StandardCharsets.UTF_8));
        // a payload that is no JSON is dropped
        MessageArrivedManager.getInstance(app).messageArrived(PushMessage.PushMessageType.HUAWEI_PUSH, "not json");
        ChatLocalStore store = ChatLocalStore.getInstance(new ChatAccount(app, account), app);
        // A lookup that throws is counted as "not there yet" so the wait goes on instead of
        // failing.
        BackendRule.idleMainUntil(() -> {
            try {
                return store.getChatMessageByMsgId("m-push-1") != null;
            } catch (Exception e) {
                return false;
            }
        });
        ChatMessage message = store.getChatMessageByMsgId("m-push-1");
        assertEquals("hello from push", message.getMessageContent());
        assertEquals("bob@example.com", message.getSender());
    }

    @Test
    public void aCrashIsWrittenDownAndOfferedForUploadAtTheNextStart() throws Exception {
        // The same intent is used for both starts, so the second start differs from the first only
        // by the crash log on disk.
        Intent start = MainActivity.actionNotifyMainForIntent(app, account.getUuid(), MainTab.MessageTAG);
        Robolectric.buildActivity(MainActivity.class, start).setup();
        // no crash, no question
        assertNull(ShadowDialog.getLatestDialog());

        // The JVM-wide default handler is saved and restored in finally; without that, later tests
        // would inherit the list-collecting lambda.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // init runs after this lambda is installed, and passedOn fills only if CrashHandler hands
        // the error on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> passedOn.add(error));
        try {
            CrashHandler.getInstance().init(app);
            CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("boom at start"));
            BackendRule.idleMainUntil(() -> !passedOn.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // The crash log is read from the application's external files directory under
        // CrashHandler's fixed file name.
        File crashLog = new File(app.getExternalFilesDir(null), CrashHandler.CRASH_LOG_FILE_NAME);
        assertTrue(FileUtils.readFileToString(crashLog, StandardCharsets.UTF_8).contains("boom at start"));

        // the next start of the main screen asks
        Robolectric.buildActivity(MainActivity.class, start).setup();
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotNull(ask);
        // Confirming the question is what removes the crash log, which the wait below checks.
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        BackendRule.idleMainUntil(() -> !crashLog.exists());
        assertFalse(crashLog.exists());
    }

    @Test
    public void aLogLineReachesTheLogHost() throws Exception {
        SimpleServerLogger.getsInstance().maSendMailLog("u-7", "send failed: timeout");
        SimpleServerLogger.getsInstance().maSendMailLog(null, null);
        // Checked without any waiting, so both posts have reached the back end by the time the
        // calls return.
        assertEquals(2, backend.state().appLogs().size());
        assertEquals("send failed: timeout", backend.state().appLogs().get(0).optString("message"));
        assertEquals("u-7", backend.state().appLogs().get(0).optString("user_id"));
        // optString gives "" for a missing key as well as for an empty value, so this only shows
        // that no other user id was sent for the null call.
        assertEquals("", backend.state().appLogs().get(1).optString("user_id"));
    }

    @Test
    public void aFreshProcessPutsOneShortcutToTheLauncher() throws Exception {
        // a newly installed app has no stored preferences: start again with none
        FreshProcess.forget(GlobalPreferences.class, "sGlobalPreferences");
        // init runs on the emptied singleton, so the onCreate below sees preferences as they are
        // on first install.
        GlobalPreferences.init(app);
        // Clears broadcasts from earlier starts so the count includes only this test's onCreate
        // calls.
        shadowOf(app).clearBroadcastIntents();
        app.onCreate();
        List<Intent> shortcuts = shortcuts();
        assertEquals(1, shortcuts.size());
        Intent target = shortcuts.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(WelcomeActivity.class.getName(), target.getComponent().getClassName());
        // The default of true makes this pass only if the extra is present and false.
        assertFalse(shortcuts.get(0).getBooleanExtra("duplicate", true));
        // a later start puts no second one
        app.onCreate();
        // Broadcasts are not cleared between the two starts, so still one means the second
        // onCreate sent no shortcut.
        assertEquals(1, shortcuts().size());
    }

    /**
     * Collects every recorded broadcast with the launcher's install-shortcut action, in the order
     * they were sent.
     */
    private List<Intent> shortcuts() {
        List<Intent> shortcuts = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
                shortcuts.add(sent);
            }
        }
        return shortcuts;
    }

    @Test
    public void theMailboxListGivesEachAccountItsStateAndRegistersTheMissingOne() throws Exception {
        Account other = new Account(app, "bg2@example.com");
        AccountManager.getInstance(app).addAccount(other);
        // 7 is neither of the values expected later, so any change made by the list shows.
        other.setAccountAuthStatus(7);
        // Only the default account's mailbox is bound; the other account is unknown to the back
        // end.
        backend.state().bindMailbox(backend.authorizeDevice("secret"), account.getEmail());

        ChatController.getInstance(app).getEmailList();
        BackendRule.idleMainUntil(() -> account.getAccountAuthStatus() == 1);
        assertEquals(1, account.getAccountAuthStatus());
        // the unknown mailbox was added; the next list gives its state (unchecked)
        BackendRule.idleMainUntil(() -> false);
        ChatController.getInstance(app).getEmailList();
        BackendRule.idleMainUntil(() -> other.getAccountAuthStatus() != 7);
        // The second list reports the now-registered mailbox as 0, replacing the 7 set above.
        assertEquals(0, other.getAccountAuthStatus());
    }
}
