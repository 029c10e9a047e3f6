package cn.lormerel.ares.chat.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.core.mqtt.MqttManager;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.chat.ui.adapter.ChattingViewAdapter;
import cn.lormerel.ares.chat.ui.view.ChattingView;
import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.ares.framework.http.ServerHost;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.chat.keyboard.view.ChatInputMenuBar;
import cn.lormerel.stub.server.BackendRule;
import cn.lormerel.stub.server.ChatBroker;

import com.afollestad.materialdialogs.MaterialDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The chat screen between two accounts of this device, on the back-end replacement and the broker. */
@RunWith(RobolectricTestRunner.class)
public class ChattingActivityJobsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private ChatBroker broker;
    private Application app;
    private ChatAccount li;
    private ChatAccount wang;
    private final List<ChatMessage> arrived = new CopyOnWriteArrayList<>();

    @Before
    public void twoAccountsOnline() throws Exception {
        broker = new ChatBroker().start(backend.state(), 0);
        System.setProperty(ServerHost.BROKER_PROPERTY, "127.0.0.1:" + broker.port());
        FreshProcess.forget(GlobalPreferences.class, "sGlobalPreferences", AccountManager.class, "instance",
                ChatAccountManager.class, "instance", ChatController.class, "sInstance", MqttManager.class, "instance");
        // Each test has its own data directory: the stores opened by an earlier test are forgotten.
        Field stores = ChatLocalStore.class.getDeclaredField("sLocalStores");
        stores.setAccessible(true);
        ((Map<?, ?>) stores.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        GlobalPreferences.init(app);
        String user = backend.authorizeDevice("device-secret");
        backend.state().bindMailbox(user, "li@example.com");
        backend.state().bindMailbox(user, "wang@example.com");
        Account sender = new Account(app, "li@example.com");
        Account receiver = new Account(app, "wang@example.com");
        AccountManager.getInstance(app).addAccount(sender);
        AccountManager.getInstance(app).addAccount(receiver);
        AccountManager.getInstance(app).setDefaultAccount(sender);
        // As the sign-in leaves them (AccountManager#getUserPermission).
        for (String permission : new String[] {"permission_send", "permission_image", "permission_file"}) {
            sender.setPermission(permission, 1);
        }
        li = new ChatAccount(app, sender);
        wang = new ChatAccount(app, receiver);

        ChatController controller = ChatController.getInstance(app);
        boolean[] connected = new boolean[1];
        controller.addCallback(new ChatControllerCallBack() {
            @Override
            public void connectMqttServerSuccess() {
                connected[0] = true;
            }

            @Override
            public void chatMessageArrived(ChatAccount account, ChatMessage chatMessage) {
                arrived.add(chatMessage);
            }
        });
        controller.startMqttService2Connection();
        waitFor(() -> connected[0]);
        // The accounts' topics are subscribed on the controller's executor after connecting.
        long settle = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settle);
    }

    @After
    public void offline() throws Exception {
        System.clearProperty(ServerHost.BROKER_PROPERTY);
        broker.stop();
        FreshProcess.forget(ChatController.class, "sInstance", MqttManager.class, "instance");
    }

    @Test
    public void aTextTypedInTheInputBarAndSentReachesTheOtherAccount() throws Exception {
        ChattingActivity chatting = open("wang@example.com", ChatTypeEnum.CHAT_SINGLE);
        ChatInputMenuBar bar = chatting.findViewById(R.id.keyboardView);

        bar.getEtChat().setText("");
        bar.findViewById(R.id.btn_send).performClick();
        bar.getEtChat().setText("hello wang");
        bar.findViewById(R.id.btn_send).performClick();
        waitFor(() -> !arrived.isEmpty());

        assertEquals(1, arrived.size());
        assertEquals("hello wang", arrived.get(0).getMessageContent());
        assertEquals("", bar.getEtChat().getText().toString());
        assertNotNull(ChatLocalStore.getInstance(wang, app).getChatMessageByMsgId(arrived.get(0).getMsgId()));
    }

    /** Opens the chat as a tap on its row in the conversation list does. */
    private ChattingActivity open(String peer, ChatTypeEnum type) throws Exception {
        Conversation conversation = ChatLocalStore.getInstance(li, app).getChatConversationByPeerId(peer);
        ChatHelper.actionChatingActivity(app, conversation != null ? conversation : ChatHelper.createConversation(
                peer, type, null, ChatMessageTypeEnum.TEXT, 0));
        ChattingActivity chatting = Robolectric.buildActivity(ChattingActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return chatting;
    }

    /** Runs the main looper, where Paho reports, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
