/*
 * Checks how AccountManager.verifyEis turns a workspace reply into one of three callback outcomes,
 * and which permission rules it then stores on the account. setUp points the application singleton
 * at the test's Application, resets the AccountManager singleton, routes OkHttpUtils to a
 * MockWebServer and adds one account. verify then queues a reply, runs the check, confirms the
 * login form and waits for the outcome.
 */
package cn.lormerel.ares.account.util;

import android.app.Application;
import android.os.Looper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.account.http.callback.VerifyEisCallback;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.ares.framework.http.LoopbackClient;

import com.zhy.http.okhttp.OkHttpUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The workspace check (verifyEis) on the server's reply, and the permission rules it leaves behind. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VerifyEisPermissionTest {

    @Rule
    public final MockWebServer server = new MockWebServer();
    /**
     * Holds outcomes in the order the callback reports them; verify returns them as one string
     * such as "[pass]".
     */
    private final List<String> outcomes = new ArrayList<>();
    private Account account;

    private final VerifyEisCallback callback = new VerifyEisCallback() {
        @Override
        public void verifyPass() {
            outcomes.add("pass");
        }

        @Override
        public void forbidLogin(String expired) {
            outcomes.add("forbid " + expired);
        }

        @Override
        public void onError() {
            outcomes.add("error");
        }
    };

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The test config makes a plain Application, so the static sInstance field of
        // LormeRelApplication is set to it by reflection.
        Field instance = LormeRelApplication.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, app);
        FreshProcess.forget(AccountManager.class, "instance");
        OkHttpUtils.initClient(LoopbackClient.to(server));
        account = new Account(app, "zhao@35.cn");
        account.setPassword("pw");
        AccountManager.getInstance(app).addAccount(account);
    }

    /** Later tests get the default client back, not one bound to this test's closed server. */
    @After
    public void forgetTheLocalServer() {
        OkHttpUtils.initClient(null);
    }

    /**
     * The reply is enqueued before verifyEis runs, so the request finds it waiting.
     */
    private String verify(String reply) throws Exception {
        server.enqueue(new MockResponse().setBody(reply));
        AccountManager.getInstance(RuntimeEnvironment.getApplication()).verifyEis(account, callback);
        String form = server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8();
        // The form carries the account email as a, with "@" encoded as %40, and the password as p.
        assertTrue(form, form.contains("a=zhao%4035.cn") && form.contains("p=pw"));
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to ten seconds, idling the main looper so that posted callbacks run.
        while (outcomes.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcomes.toString();
    }

    @Test
    public void forbidCodeWinsOverGrantedPermissions() throws Exception {
        // Code 9014 forbids login even though login and send are both granted, and the reply's
        // error text is passed on.
        assertEquals("[forbid not allowed]", verify("{\"code\":9014,\"error\":\"not allowed\","
                + "\"permission\":{\"login\":1,\"send\":1}}"));
    }

    @Test
    public void loginFlagOtherThanOneForbids() throws Exception {
        // With code 0, a login flag of 0 still forbids, and because there is no error field the
        // text is null.
        assertEquals("[forbid null]", verify("{\"code\":0,\"permission\":{\"login\":0,\"send\":1}}"));
    }

    @Test
    public void grantedFlagsAreKeptAndADeniedOneToastsItsReason() throws Exception {
        // A login flag of 1 lets the check pass, and the other flags are stored for the account.
        assertEquals("[pass]", verify("{\"code\":0,\"permission\":{\"login\":1,\"send\":0,\"image\":1,"
                + "\"group\":1,\"external\":0}}"));

        assertTrue(UserPermissionUtils.hasGrant(account, Account.PERMISSION_IMAGE));
        // Checking a granted permission shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(UserPermissionUtils.hasGrant(account, Account.PERMISSION_SEND));
        // A denied permission toasts the message for that permission, here the one for sending
        // messages.
        assertEquals(RuntimeEnvironment.getApplication().getString(cn.lormerel.ares.account.R.string.permission_deny_send_message),
                ShadowToast.getTextOfLatestToast());
        // The reply names no file flag, yet PERMISSION_FILE reads as denied and toasts the file
        // message.
        assertFalse(UserPermissionUtils.hasGrant(account, Account.PERMISSION_FILE));
        assertEquals(RuntimeEnvironment.getApplication().getString(cn.lormerel.ares.account.R.string.permission_deny_send_files),
                ShadowToast.getTextOfLatestToast());
    }
}
