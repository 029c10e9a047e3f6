/*
 * Runs ChatController.checkUserAuth against the server that BackendRule provides and waits for its
 * callback. The test then checks the result from two sides: the server must accept the device id
 * and password now saved in GlobalPreferences, and AccountManager must hold a hidden account whose
 * address is built from the saved user id. The waitFor helper here is shared with the other
 * controller tests in this package.
 */
package cn.lormerel.ares.chat.core;

import android.app.Application;
import android.os.Looper;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.callback.CheckUserAuthCallback;
import cn.lormerel.ares.chat.http.Command;
import cn.lormerel.ares.chat.http.HttpUrlUtil;
import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.stub.server.BackendRule;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** checkUserAuth registers the device and keeps the credentials the server gave it; the device gets a hidden account. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatControllerAuthTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Before
    public void startServer() throws Exception {
        // Resets the preference, account and controller singletons, given as class and field-name
        // pairs, so nothing built by an earlier test in the same process is reused.
        FreshProcess.forget(GlobalPreferences.class, "sGlobalPreferences", AccountManager.class, "instance",
                ChatController.class, "sInstance");
        GlobalPreferences.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void checkUserAuthStoresDeviceCredentialsAndCreatesTheHiddenAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The callback sets this and waitFor polls it; null means no answer yet, so the wait ends
        // on either outcome.
        AtomicReference<String> outcome = new AtomicReference<>();
        ChatController.getInstance(app).checkUserAuth(new CheckUserAuthCallback() {
            @Override
            public void onSuccess() {
                outcome.set("success");
            }

            @Override
            public void onFailed() {
                outcome.set("failed");
            }
        });
        waitFor(() -> outcome.get() != null);
        assertEquals("success", outcome.get());

        String device = GlobalPreferences.getUserDevice();
        assertNotNull(device);
        // The saved pair goes out as the d and p fields, and the test expects result 1 back.
        JSONObject emails = post(Command.USER_EMAILS, "d", device, "p", GlobalPreferences.getUserDevicePwd());
        assertEquals(1, emails.getInt("result"));

        boolean hidden = false;
        for (Account account : AccountManager.getInstance(app).getAccounts()) {
            // With |= the flag stays true once any account matches, so account order does not
            // matter; a match needs both the hidden flag and the address built from the user id.
            hidden |= account.isHideAccount() && account.getEmail().equals(GlobalPreferences.getUserId() + "@anon.lormerel.cn");
        }
        assertTrue(hidden);
    }

    private static JSONObject post(Command command, String... keysAndValues) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        // Arguments come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.add(keysAndValues[i], keysAndValues[i + 1]);
        }
        Request request = new Request.Builder().url(HttpUrlUtil.getUrl(command)).post(form.build()).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    /** Replies are delivered on the main looper, so run it while waiting. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass idles the main looper, then sleeps 20 ms; the deadline assertion fails the
            // test after 15 seconds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
