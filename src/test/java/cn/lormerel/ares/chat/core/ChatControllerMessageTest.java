/*
 * Starts a ChatBroker on a local port, points MqttManager at it through a bound Paho MqttService,
 * and registers two accounts on the same device. A single ChatController listener collects the
 * connect, sent and arrived events. The test connects, waits for subscriptions, sends a
 * single-chat text from one account to the other, then checks the callbacks and both accounts'
 * stores. Afterwards the broker is stopped and the controller and MQTT singletons cleared.
 */
package cn.lormerel.ares.chat.core;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.core.mqtt.MqttManager;
import cn.lormerel.ares.chat.core.mqtt.bean.MqttConfig;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.chatenum.ChatDirectEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatSendStatusEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.stub.server.BackendState;
import cn.lormerel.stub.server.ChatBroker;


import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import static cn.lormerel.ares.chat.core.ChatControllerAuthTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A text message one local account sends goes through the broker into the other account's store and listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatControllerMessageTest {

    private ChatBroker broker;
    private int port;

    @Before
    public void startBroker() throws Exception {
        // The broker is started with port 0 and its actual port read back through port(), which
        // the MQTT config then uses.
        broker = new ChatBroker().start(new BackendState(), 0);
        port = broker.port();
        FreshProcess.forget(GlobalPreferences.class, "sGlobalPreferences", AccountManager.class, "instance",
                ChatAccountManager.class, "instance", ChatController.class, "sInstance", MqttManager.class, "instance");
        GlobalPreferences.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopBroker() throws Exception {
        broker.stop();
        // Later tests in this sandbox make their own connection.
        FreshProcess.forget(ChatController.class, "sInstance", MqttManager.class, "instance");
    }

    @Test
    public void textMessageReachesTheOtherAccountsStoreAndListeners() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric binds no real services, so the MqttService is created here and its binder
        // returned for any bindService call on that component.
        MqttService service = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttService.class), service.onBind(new Intent()));
        // Called for its effect: the manager made here with the broker's port is the instance the
        // controller is expected to use.
        MqttManager.getInstance(app, new MqttConfig("127.0.0.1", port, "android-test"));

        Account sender = new Account(app, "li@example.com");
        Account receiver = new Account(app, "wang@example.org");
        AccountManager.getInstance(app).addAccount(sender);
        AccountManager.getInstance(app).addAccount(receiver);

        ChatController controller = ChatController.getInstance(app);
        AtomicReference<Boolean> connected = new AtomicReference<>();
        AtomicReference<String> sent = new AtomicReference<>();
        AtomicReference<ChatMessage> arrived = new AtomicReference<>();
        AtomicReference<ChatAccount> arrivedFor = new AtomicReference<>();
        controller.addCallback(new ChatControllerCallBack() {
            @Override
            public void connectMqttServerSuccess() {
                connected.set(true);
            }

            @Override
            public void sendMessageSuccess(String msgUid) {
                sent.set(msgUid);
            }

            @Override
            public void chatMessageArrived(ChatAccount account, ChatMessage chatMessage) {
                arrivedFor.set(account);
                arrived.set(chatMessage);
            }
        });
        controller.startMqttService2Connection();
        waitFor(() -> connected.get() != null);
        // The accounts' topics are subscribed on the background executor after connecting.
        long settle = System.currentTimeMillis() + 1500;
        // A time-based wait, because no callback signals that subscription has finished; waitFor
        // keeps the main looper running meanwhile.
        waitFor(() -> System.currentTimeMillis() > settle);

        ChatAccount senderAccount = new ChatAccount(app, sender);
        // The receiver is given first and the sender second, as the assertions on which account
        // got the message show.
        ChatMessage message = ChatHelper.createTextSendMessage("wang@example.org", "li@example.com", "hello", null);
        message.setChatType(ChatTypeEnum.CHAT_SINGLE);
        controller.saveMessageToDbAndSend(senderAccount, message);
        // Waits for both events, since the sent callback and the arrival can come in either order.
        waitFor(() -> arrived.get() != null && sent.get() != null);

        assertEquals(message.getMsgId(), sent.get());
        assertEquals("wang@example.org", arrivedFor.get().getEmail());
        assertEquals("hello", arrived.get().getMessageContent());
        ChatMessage stored = ChatLocalStore.getInstance(new ChatAccount(app, receiver), app).getChatMessageByMsgId(message.getMsgId());
        assertNotNull(stored);
        assertEquals(ChatDirectEnum.RECEIVE, stored.getDirect());
        // On the receiving side the conversation id is the sender's address.
        assertEquals("li@example.com", stored.getConversationId());
        assertEquals(ChatSendStatusEnum.SUCCESS,
                ChatLocalStore.getInstance(senderAccount, app).getChatMessageByMsgId(message.getMsgId()).getMessageState());
    }
}
