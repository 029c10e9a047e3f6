/*
 * Exercises ChatController's group creation and message recall against the server from
 * BackendRule, and each test ends by reading the account's ChatLocalStore. Setup clears the
 * singletons, registers a device and one mailbox directly over HTTP, and builds the ChatAccount
 * every test uses. The recall tests go through the recall helper, which registers a listener and
 * waits for its success or failure call.
 */
package cn.lormerel.ares.chat.core;

import android.app.Application;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.api.IMJsonCreater;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.callback.CreateChattingCallback;
import cn.lormerel.ares.chat.core.mqtt.MqttManager;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.model.Group;
import cn.lormerel.ares.chat.model.GroupMember;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatSendStatusEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.ares.framework.http.ServerHost;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.stub.server.BackendRule;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import static cn.lormerel.ares.chat.core.ChatControllerAuthTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Group creation and recall go through the back-end replacement and end in the local store. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatControllerGroupTest {

    @Rule
    public final BackendRule backend = new BackendRule();
    private Application app;
    private ChatAccount account;
    private ChatController controller;

    @Before
    public void setUp() throws Exception {
        // Five singletons are cleared, the MQTT and chat account managers among them, so state
        // from an earlier test in this process is not reused.
        FreshProcess.forget(GlobalPreferences.class, "sGlobalPreferences", AccountManager.class, "instance",
                ChatAccountManager.class, "instance", ChatController.class, "sInstance", MqttManager.class, "instance");
        app = RuntimeEnvironment.getApplication();
        GlobalPreferences.init(app);
        // The device and its mailbox are registered as checkUserAuth and addEmail would.
        JSONObject user = post("/user/auth", "p", "secret").getJSONObject("user");
        GlobalPreferences.setUserDevice(user.getString("device_id"));
        GlobalPreferences.setUserDevicePwd("secret");
        // Binds the mailbox to the device on the server; the group calls that follow are made for
        // this mailbox.
        post("/user/add_mail", "d", user.getString("device_id"), "p", "secret", "ae", "zhao@example.com", "ap", "", "fk", "1");
        Account base = new Account(app, "zhao@example.com");
        AccountManager.getInstance(app).addAccount(base);
        // This ChatAccount wraps the account just added to AccountManager and selects which
        // ChatLocalStore the assertions read.
        account = new ChatAccount(app, base);
        controller = ChatController.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        // Only the controller and MQTT manager are cleared after each test.
        FreshProcess.forget(ChatController.class, "sInstance", MqttManager.class, "instance");
    }

    private JSONObject post(String path, String... keysAndValues) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.add(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The base URL comes from the system property named by ServerHost.PROPERTY, and the path
        // is appended as given, so it must begin with a slash.
        Request request = new Request.Builder().url(System.getProperty(ServerHost.PROPERTY) + path).post(form.build()).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    @Test
    public void groupCreatedWithItsMembersIsStoredWithItsConversation() throws Exception {
        AtomicReference<Conversation> created = new AtomicReference<>();
        // Passes no existing chat, a group name and two other addresses; the checks below expect a
        // new group whose members also include the account's own mailbox.
        controller.createChattingIfExist(account, null, "Team", new String[]{"qian@example.com", "sun@example.com"},
                new CreateChattingCallback() {
                    @Override
                    public void createChattingStart() {
                    }

                    @Override
                    public void createChattingSuccess(Conversation conversation) {
                        created.set(conversation);
                    }

                    @Override
                    public void createChattingFailed() {
                        // On failure an empty Conversation still ends the wait, so the assertions
                        // below report the problem rather than a timeout.
                        created.set(new Conversation());
                    }
                });
        waitFor(() -> created.get() != null);

        String gid = created.get().getPeerId();
        assertNotNull(gid);
        assertEquals(ChatTypeEnum.CHAT_GROUP, created.get().getChatType());
        ChatLocalStore store = ChatLocalStore.getInstance(account, app);
        Group group = store.getChatGroupByGroupUid(gid);
        assertEquals("Team", group.getName());
        Set<String> members = new HashSet<>();
        for (GroupMember member : store.listGroupMembers(gid)) {
            members.add(member.getEmail());
        }
        // containsAll rather than equality, so extra member rows do not fail the test; the set's
        // contents become the failure message.
        assertTrue(members.toString(), members.containsAll(java.util.Arrays.asList("zhao@example.com", "qian@example.com", "sun@example.com")));
        // The group's conversation row must exist too, keyed by the group id as peer.
        assertNotNull(store.getChatConversationByPeerId(gid));
    }

    @Test
    public void recallTheServerRefusesLeavesTheMessageAsItWas() throws Exception {
        ChatMessage message = ChatHelper.createTextSendMessage("qian@example.com", "zhao@example.com", "never sent", null);
        message.setChatType(ChatTypeEnum.CHAT_SINGLE);
        ChatLocalStore store = ChatLocalStore.getInstance(account, app);
        // The message is saved locally but, unlike in the last test, never recorded on the broker
        // side; the test expects the server to refuse its recall.
        store.saveOrUpdateChatMessage(message);

        String outcome = recall(message);

        assertEquals("failed", outcome);
        ChatMessage stored = store.getChatMessageByMsgId(message.getMsgId());
        // A refused recall must leave both the type and the text unchanged in the store.
        assertEquals(ChatMessageTypeEnum.TEXT, stored.getMessageType());
        assertEquals("never sent", stored.getMessageContent());
    }

    /**
     * Returns the recalled message id on success or "failed" on failure; each call adds a new
     * listener to the controller.
     */
    private String recall(ChatMessage message) throws Exception {
        AtomicReference<String> outcome = new AtomicReference<>();
        controller.addCallback(new ChatControllerCallBack() {
            @Override
            public void repealChatMessageSuccess(ChatAccount chatAccount, String msgId) {
                outcome.set(msgId);
            }

            @Override
            public void repealChatMessageFailed(ChatAccount chatAccount) {
                outcome.set("failed");
            }
        });
        controller.repealChatMessage(account, message);
        waitFor(() -> outcome.get() != null);
        return outcome.get();
    }

    @Test
    public void recalledMessageKeepsItsTextAsRepealContent() throws Exception {
        ChatMessage message = ChatHelper.createTextSendMessage("qian@example.com", "zhao@example.com", "see you at 3", null);
        message.setChatType(ChatTypeEnum.CHAT_SINGLE);
        message.setMessageState(ChatSendStatusEnum.SUCCESS);
        ChatLocalStore store = ChatLocalStore.getInstance(account, app);
        store.saveOrUpdateChatMessage(message);
        // The broker side records what went through it.
        backend.state().recordMessage("zhao@example.com", "qian@example.com", 0, IMJsonCreater.createChatMessage(message));

        assertEquals(message.getMsgId(), recall(message));
        ChatMessage stored = store.getChatMessageByMsgId(message.getMsgId());
        assertTrue(stored.getRecall());
        assertEquals(ChatMessageTypeEnum.REPEAL, stored.getMessageType());
        // After recall the type is REPEAL, the original text moves to repealContent, and
        // messageContent holds the notice shown for one's own recall.
        assertEquals("see you at 3", stored.getRepealContent());
        assertEquals("You recalled a message", stored.getMessageContent());
    }
}
