package cn.lormerel.ares.chat.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.core.mqtt.MqttManager;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.ares.framework.http.ServerHost;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.chat.http.Command;
import cn.lormerel.ares.chat.http.HttpUrlUtil;
import cn.lormerel.stub.server.BackendRule;
import cn.lormerel.stub.server.ChatBroker;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * For the chat job tests: the real application is up; this device holds the default account
 * zhao@example.com, and qian@example.com is another user's mailbox on the back-end replacement.
 */
public final class ChatJobs {

    static final String ME = "zhao@example.com";
    static final String PEER = "qian@example.com";
    static final String THIRD = "sun@example.com";

    private static String otherDevice;

    private ChatJobs() {
    }

    /** Asks the back end as this device's user, for zhao@example.com. */
    static JSONObject asMe(String path) throws Exception {
        return BackendRule.post(System.getProperty(ServerHost.PROPERTY) + path, "d", GlobalPreferences.getUserDevice(),
                "p", "secret", "e", ME);
    }

    /** Asks the back end as the other user (qian's and sun's device). */
    static JSONObject asOther(String path, String... keysAndValues) throws Exception {
        String[] form = new String[keysAndValues.length + 4];
        form[0] = "d";
        form[1] = otherDevice;
        form[2] = "p";
        form[3] = "other";
        System.arraycopy(keysAndValues, 0, form, 4, keysAndValues.length);
        return BackendRule.post(System.getProperty(ServerHost.PROPERTY) + path, form);
    }

    /** Forgets the singletons of the application's start and registers both users; gives this device's chat account. */
    static ChatAccount twoAccounts(BackendRule backend) throws Exception {
        FreshProcess.forget(AccountManager.class, "instance", ChatAccountManager.class, "instance",
                ChatController.class, "sInstance", MqttManager.class, "instance");
        Application app = RuntimeEnvironment.getApplication();
        String url = System.getProperty(ServerHost.PROPERTY);
        // The other user registers its own device and mailboxes.
        otherDevice = BackendRule.post(HttpUrlUtil.getUrl(Command.USER_AUTH), "p", "other")
                .getJSONObject("user").getString("device_id");
        for (String email : new String[]{PEER, THIRD}) {
            BackendRule.post(url + "/user/add_mail", "d", otherDevice, "p", "other", "ae", email, "ap", "", "fk", "1");
        }
        backend.authorizeDevice("secret");
        BackendRule.post(url + "/user/add_mail", "d", GlobalPreferences.getUserDevice(),
                "p", "secret", "ae", ME, "ap", "", "fk", "1");
        Account account = new Account(app, ME);
        account.setAccountAuthStatus(1);
        AccountManager.getInstance(app).addAccount(account);
        AccountManager.getInstance(app).setDefaultAccount(account);
        ChatAccount chatAccount = ChatAccountManager.getInstance(app).getDefaultAccount();
        // The chat database of an earlier test is still open.
        store(chatAccount).cleanAllData();
        return chatAccount;
    }

    static ChatLocalStore store(ChatAccount account) throws Exception {
        return ChatLocalStore.getInstance(account, RuntimeEnvironment.getApplication());
    }

    /** A screen to start the app's starters from, as the screens that call them do. */
    static FragmentActivity host() {
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** Builds the screen that the activity (null: the application) just asked for. */
    static <T extends Activity> T startedFrom(Activity from, Class<T> screen) {
        Intent intent = from == null ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                : shadowOf(from).getNextStartedActivity();
        assertTrue(String.valueOf(intent), intent != null && screen.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits for the screen the activity asks for when a reply has come. */
    static Intent nextStarted(Activity from) throws InterruptedException {
        AtomicReference<Intent> started = new AtomicReference<>();
        until(() -> started.updateAndGet(i -> i != null ? i : shadowOf(from).getNextStartedActivity()) != null);
        return started.get();
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the check holds (5 s at most). */
    static void until(Check check) throws InterruptedException {
        BooleanSupplier condition = () -> {
            try {
                return check.holds();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
        BackendRule.idleMainUntil(condition);
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Starts the broker on the back end's state and connects the chat controller to it. */
    public static ChatBroker connectedBroker(BackendRule backend) throws Exception {
        ChatBroker broker = new ChatBroker().start(backend.state(), 0);
        System.setProperty(ServerHost.BROKER_PROPERTY, "127.0.0.1:" + broker.port());
        ChatController controller = ChatController.getInstance(RuntimeEnvironment.getApplication());
        AtomicBoolean connected = new AtomicBoolean();
        controller.addCallback(new ChatControllerCallBack() {
            @Override
            public void connectMqttServerSuccess() {
                connected.set(true);
            }
        });
        controller.startMqttService2Connection();
        until(connected::get);
        return broker;
    }

    public static void disconnect(ChatBroker broker) throws Exception {
        ChatController.getInstance(RuntimeEnvironment.getApplication()).getMqttManager().disconnect(0, null);
        broker.stop();
        System.clearProperty(ServerHost.BROKER_PROPERTY);
        FreshProcess.forget(ChatController.class, "sInstance", MqttManager.class, "instance");
    }
}
