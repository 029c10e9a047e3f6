package cn.lormerel.ares.chat.ui.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.HeaderViewListAdapter;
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
import cn.lormerel.ares.chat.ui.view.ChattingView;
import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.ares.framework.http.ServerHost;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.stub.server.BackendRule;
import cn.lormerel.stub.server.ChatBroker;
import cn.lormerel.ui.activity.DispalyFragmentActivity;
import cn.lormerel.ui.adapter.ForwardAdapter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static cn.lormerel.ares.chat.ui.activity.ChatJobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * For the chat job tests that pass messages through the broker: three mailboxes of this device's user
 * (li is the default account), the broker started and the controller connected.
 */
final class MqttChatJobs {

    static final String LI = "li@example.com";
    static final String WANG = "wang@example.com";
    static final String ZHANG = "zhang@example.com";

    final ChatBroker broker = new ChatBroker();
    final Application app = RuntimeEnvironment.getApplication();
    final List<ChatAccount> accounts = new ArrayList<>();
    /** Messages that arrived through the broker, for any account. */
    final List<ChatMessage> arrived = new CopyOnWriteArrayList<>();

    MqttChatJobs(BackendRule backend) throws Exception {
        broker.start(backend.state(), 0);
        System.setProperty(ServerHost.BROKER_PROPERTY, "127.0.0.1:" + broker.port());
        FreshProcess.forget(GlobalPreferences.class, "sGlobalPreferences", AccountManager.class, "instance",
                ChatAccountManager.class, "instance", ChatController.class, "sInstance", MqttManager.class, "instance");
        // Each test has its own data directory: the stores opened by an earlier test are forgotten.
        ((Map<?, ?>) field(ChatLocalStore.class, "sLocalStores")).clear();
        GlobalPreferences.init(app);
        String user = backend.authorizeDevice("device-secret");
        for (String email : new String[] {LI, WANG, ZHANG}) {
            backend.state().bindMailbox(user, email);
            Account account = new Account(app, email);
            account.setAccountAuthStatus(1);
            AccountManager.getInstance(app).addAccount(account);
            if (email.equals(LI)) {
                AccountManager.getInstance(app).setDefaultAccount(account);
            }
            // As the sign-in leaves them (AccountManager#getUserPermission).
            account.setPermission("permission_send", 1);
            accounts.add(new ChatAccount(app, account));
        }
        boolean[] connected = new boolean[1];
        ChatController.getInstance(app).addCallback(new ChatControllerCallBack() {
            @Override
            public void connectMqttServerSuccess() {
                connected[0] = true;
            }

            @Override
            public void chatMessageArrived(ChatAccount account, ChatMessage chatMessage) {
                arrived.add(chatMessage);
            }
        });
        ChatController.getInstance(app).startMqttService2Connection();
        until(() -> connected[0]);
        // The accounts' topics are subscribed on the controller's executor after connecting.
        long settle = System.currentTimeMillis() + 1000;
        until(() -> System.currentTimeMillis() > settle);
    }

    void stop() throws Exception {
        System.clearProperty(ServerHost.BROKER_PROPERTY);
        broker.stop();
        FreshProcess.forget(ChatController.class, "sInstance", MqttManager.class, "instance");
    }

    ChatAccount account(String email) {
        for (ChatAccount account : accounts) {
            if (account.getEmail().equals(email)) {
                return account;
            }
        }
        throw new AssertionError(email);
    }

    ChatLocalStore store(String email) throws Exception {
        return ChatLocalStore.getInstance(account(email), app);
    }

    /** Sends a text as the app's chat screen does, and waits until it has arrived. */
    ChatMessage send(String from, String to, String text) throws Exception {
        ChatMessage message = ChatHelper.createTextSendMessage(to, from, text, null);
        message.setChatType(ChatTypeEnum.CHAT_SINGLE);
        int before = arrived.size();
        ChatController.getInstance(app).saveMessageToDbAndSend(account(from), message);
        arrivedAfter(before);
        return message;
    }

    /** Waits (15 s at most, the broker is slower on a busy machine) for the message that arrives after the first ones. */
    ChatMessage arrivedAfter(int before) throws InterruptedException {
        for (int i = 0; i < 3 && arrived.size() <= before; i++) {
            BackendRule.idleMainUntil(() -> arrived.size() > before);
        }
        until(() -> arrived.size() > before);
        return arrived.get(before);
    }

    /** Opens li's chat with the peer as a tap on its row in the conversation list does. */
    ChattingActivity open(String peer) throws Exception {
        FragmentActivity host = ChatJobs.host();
        ChatHelper.actionChatingActivity(host, store(LI).getChatConversationByPeerId(peer), false);
        return ChatJobs.startedFrom(host, ChattingActivity.class);
    }

    /** Opens the account's chat with the peer (a new single chat when there is none) as the app's starters do. */
    ChattingActivity openAs(String email, String peer) throws Exception {
        Conversation conversation = store(email).getChatConversationByPeerId(peer);
        ChatHelper.actionChatingActivity(app, conversation != null ? conversation : ChatHelper.createConversation(
                peer, ChatTypeEnum.CHAT_SINGLE, null, ChatMessageTypeEnum.TEXT, 0));
        ChattingActivity chatting = Robolectric.buildActivity(ChattingActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return chatting;
    }

    static View row(ChattingView view, int position) {
        return view.getMessageAdapter().getView(position, null, view.getListView());
    }

    /** Long-presses the message's bubble and picks the menu entry. */
    static void choose(ChattingView view, int position, int entry) {
        assertTrue(row(view, position).findViewById(R.id.relativelayout_bubble).performLongClick());
        MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
        String text = view.getContext().getString(entry);
        assertTrue(text, menu.getItems().contains(text));
        menu.onItemSelected(menu, menu.getRecyclerView(), menu.getItems().indexOf(text), text, false);
        menu.dismiss();
    }

    /** On the forward screen the application started, picks the recent chat with the peer and confirms. */
    ChattingActivity forwardTo(String peer) throws Exception {
        Intent[] intent = new Intent[1];
        until(() -> (intent[0] = intent[0] != null ? intent[0] : shadowOf(app).getNextStartedActivity()) != null);
        DispalyFragmentActivity chooser = Robolectric.buildActivity(DispalyFragmentActivity.class, intent[0]).setup().get();
        ListView list = chooser.findViewById(R.id.pinnedSectionListView);
        ForwardAdapter adapter = (ForwardAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        until(() -> adapter.getCount() == 3);
        List<Conversation> recent = adapter.getForwardConversations();
        // A single chat is named as its chat screen names it (no contact: the address's name part).
        String name = peer.substring(0, peer.indexOf('@'));
        for (int i = 1; i < recent.size(); i++) {
            if (peer.equals(recent.get(i).getPeerId())) {
                assertEquals(name, ((TextView) adapter.getView(i, null, list).findViewById(R.id.tv_forward_name)).getText().toString());
                // The list's header row comes before the adapter's rows.
                list.performItemClick(null, i + 1, 0);
            }
        }
        until(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.dialog_sure_to_fword, name),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        return ChatJobs.startedFrom(chooser, ChattingActivity.class);
    }

    private static Object field(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
