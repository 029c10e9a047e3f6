/*
 * Tests the settings screen of a single chat with PEER, and the message search reached from it,
 * against the stub back end and the account's local chat store. Setup saves one conversation and
 * three text messages from PEER into that store, and both tests read the store and the screens
 * back. Sticking the chat and muting it are checked by polling the stored conversation, and
 * clearing the history is checked by searching the store. Network state is switched through the
 * Robolectric connectivity shadow.
 */
package cn.lormerel.ares.chat.ui.activity;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.stub.server.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import static org.robolectric.Shadows.shadowOf;
import org.robolectric.shadows.ShadowToast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import static cn.lormerel.ares.chat.ui.activity.ChatJobs.ME;
import static cn.lormerel.ares.chat.ui.activity.ChatJobs.PEER;
import static cn.lormerel.ares.chat.ui.activity.ChatJobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Single-chat settings and search in one chat, from the settings screen of a chat with another user. */
@RunWith(RobolectricTestRunner.class)
public class SingleChatJobsTest {

    @Rule
    public final BackendRule backend = new BackendRule();
    /**
     * The test application, used for string resources and the connectivity service.
     */
    private Application app;
    private ChatAccount account;
    /**
     * The local chat store of the signed-in account, seeded in setUp and read back by the
     * assertions.
     */
    private ChatLocalStore store;

    /**
     * Saves one conversation with PEER plus three messages. Two of the three contain "noon", so
     * the search test expects two hits and the clear test expects none left.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        account = ChatJobs.twoAccounts(backend);
        store = ChatJobs.store(account);
        Conversation conversation = ChatHelper.creataConversationBean(PEER);
        // The conversation gets a last-send time of now before it is saved.
        conversation.setLastMsgSendTime(System.currentTimeMillis());
        store.saveOrUpdateChatConversation(conversation);
        for (String text : new String[]{"lunch at noon?", "noon is fine", "see you"}) {
            ChatMessage message = ChatHelper.createTextSendMessage(PEER, ME, text, null);
            // Each message is stored as a single-chat message, the kind that belongs to this
            // one-to-one conversation.
            message.setChatType(ChatTypeEnum.CHAT_SINGLE);
            store.saveOrUpdateChatMessage(message);
        }
    }

    /**
     * Starts the settings screen for PEER from a host activity and returns the activity started
     * from that host's intent.
     */
    private SingleChatSettingActivity openSettings() {
        FragmentActivity host = ChatJobs.host();
        SingleChatSettingActivity.actionSingleChatSet(host, PEER);
        return ChatJobs.startedFrom(host, SingleChatSettingActivity.class);
    }

    @Test
    public void singleChatSettingsStickMuteAndClear() throws Exception {
        SingleChatSettingActivity screen = openSettings();
        CheckBox top = screen.findViewById(R.id.is_set_to_top);
        CheckBox notify = screen.findViewById(R.id.is_new_message_notify);

        // Without a network the row only says so.
        shadowOf(connectivity()).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        // While disconnected, the click leaves the stick checkbox unchecked and shows the network
        // error toast.
        screen.findViewById(R.id.set_to_top).performClick();
        assertFalse(top.isChecked());
        assertEquals(app.getString(R.string.item_net_err_title), ShadowToast.getTextOfLatestToast());
        // Connectivity is restored so that the later clicks go through to the server.
        shadowOf(connectivity()).setConnectionStatus(NetworkInfo.State.CONNECTED);

        screen.findViewById(R.id.set_to_top).performClick();
        // The stored conversation is polled, because the sticked flag is saved after the click
        // returns.
        until(() -> Boolean.TRUE.equals(conversation().getSticked()));
        assertTrue(top.isChecked());

        // The current notify state is recorded first, so the check holds whichever default the
        // screen starts from.
        boolean wasNotified = notify.isChecked();
        screen.findViewById(R.id.new_message_notify).performClick();
        // A flip in either direction counts as success, and the checkbox must then show the new
        // value.
        until(() -> conversation().getNotificationBarAlert() != wasNotified);
        assertEquals(!wasNotified, notify.isChecked());

        // Clearing asks for confirmation. The positive button of the latest dialog confirms it,
        // and success is shown by a toast.
        screen.findViewById(R.id.d_msg_all_clean).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        until(() -> app.getString(R.string.clean_all_chat_message_success).equals(ShadowToast.getTextOfLatestToast()));
        // After the clear, the store holds no message matching "noon" for PEER, where before it
        // held two.
        assertTrue(store.searchLocalChatMessage(PEER, "noon").isEmpty());
    }

    /**
     * Returns the active network info, whose shadow the test switches between disconnected and
     * connected.
     */
    private NetworkInfo connectivity() {
        return ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    @Test
    public void searchInOneChatListsTheMatchingMessages() throws Exception {
        SingleChatSettingActivity settings = openSettings();
        settings.findViewById(R.id.look_chat_record).performClick();
        ChattingMessageSearchActivity screen = ChatJobs.startedFrom(settings, ChattingMessageSearchActivity.class);
        EditText input = screen.findViewById(R.id.edittext_cahtting_msg_search_input);
        ListView results = screen.findViewById(R.id.lv_chatting_msg_search_result);
        View noResult = screen.findViewById(R.id.no_result);

        // "noon" matches two of the three seeded messages, so the result list must become visible
        // with two rows.
        input.setText("noon");
        until(() -> results.getVisibility() == View.VISIBLE && results.getAdapter().getCount() == 2);

        // Input made only of spaces hides both the results and the no-result view, so blank input
        // is not treated as a search.
        input.setText("   ");
        until(() -> results.getVisibility() == View.GONE);
        assertEquals(View.GONE, noResult.getVisibility());

        // "dinner" matches no message, so the no-result view is shown.
        input.setText("dinner");
        until(() -> noResult.getVisibility() == View.VISIBLE);
    }

    /**
     * Reads the conversation from the store on every call, so the polled checks see updates saved
     * by the screen.
     */
    private Conversation conversation() throws Exception {
        return store.getChatConversationByPeerId(PEER);
    }
}
