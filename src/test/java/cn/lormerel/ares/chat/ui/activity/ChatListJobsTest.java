/*
 * Robolectric tests of the Messages tab's ConversationListFragment, hosted in a bare
 * FragmentActivity, after three messages reached li through MqttChatJobs (one from wang, then two
 * from zhang). Rows are read by laying out the RecyclerView at a fixed size and taking the view at
 * a position, where position 0 is a header, so chats start at 1. Long-press menus are worked
 * through the latest MaterialDialog. The tests cover order, unread counts, sticking, deleting with
 * and without a network, drafts, and leaving a group, checking the list against the back end or
 * li's local store.
 */
package cn.lormerel.ares.chat.ui.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.ui.fragment.ConversationListFragment;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.chat.keyboard.view.ChatInputMenuBar;
import cn.lormerel.stub.server.BackendRule;

import cn.lormerel.ares.framework.http.ServerHost;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static cn.lormerel.ares.chat.ui.activity.ChatJobs.until;
import static cn.lormerel.ares.chat.ui.activity.MqttChatJobs.LI;
import static cn.lormerel.ares.chat.ui.activity.MqttChatJobs.WANG;
import static cn.lormerel.ares.chat.ui.activity.MqttChatJobs.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Conversation list, with chats that reached li through the broker. */
@RunWith(RobolectricTestRunner.class)
public class ChatListJobsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private MqttChatJobs chats;

    @Before
    public void twoChatsArrived() throws Exception {
        // wang's message is sent first and zhang's two after it, so zhang's chat is the newest and
        // has two unread.
        chats = new MqttChatJobs(backend);
        chats.send(WANG, LI, "lunch at noon?");
        chats.send(ZHANG, LI, "the report is ready");
        chats.send(ZHANG, LI, "please read it");
    }

    @After
    public void offline() throws Exception {
        chats.stop();
    }

    @Test
    public void theListShowsTheNewestChatFirstWithItsUnreadCountAndSticksAndDeletes() throws Exception {
        FragmentActivity host = ChatJobs.host();
        ConversationListFragment fragment = messages(host);
        RecyclerView list = fragment.getView().findViewById(R.id.recycleview);
        // 3 items means the header plus the two chats.
        until(() -> list.getAdapter().getItemCount() == 3);

        assertEquals(ZHANG, name(list, 1));
        assertEquals("please read it", text(list, 1, R.id.textView_chat_preview));
        assertEquals("2", text(list, 1, R.id.textView_chat_unread_count));
        assertEquals(WANG, name(list, 2));
        assertEquals("1", text(list, 2, R.id.textView_chat_unread_count));

        // The older chat is stuck on the server and comes first when the list is read again.
        choose(row(list, 2), R.string.dialog_label_sticked);
        until(() -> serverChat(WANG).getInt("top") == 1);
        until(() -> row(list, 2).findViewById(R.id.img_sticky).getVisibility() == View.VISIBLE);
        // Re-reading the local data is what reorders the list; the sticky icon alone leaves wang
        // at row 2.
        fragment.listLocalData(false);
        until(() -> WANG.equals(name(list, 1)));

        // Without a network a chat is not deleted; with one it leaves the list and the server's.
        shadowOf(connectivity()).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        // Row 2 is now zhang's chat, because wang's moved to row 1 when it was stuck.
        choose(row(list, 2), R.string.dialog_label_delete);
        assertEquals(host.getString(R.string.item_net_err_title), ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.getAdapter().getItemCount());
        shadowOf(connectivity()).setConnectionStatus(NetworkInfo.State.CONNECTED);
        choose(row(list, 2), R.string.dialog_label_delete);
        until(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(1, serverChat(ZHANG).getInt("deleted"));
        // wang's stuck chat stays at row 1 after the delete.
        assertEquals(WANG, name(list, 1));

        // The deleted chat comes back when its peer writes again.
        chats.send(ZHANG, LI, "are you there?");
        // zhang's chat comes back below wang's stuck one, at row 2 of 3.
        until(() -> list.getAdapter().getItemCount() == 3 && ZHANG.equals(name(list, 2)));
        assertEquals("are you there?", text(list, 2, R.id.textView_chat_preview));
    }

    @Test
    public void aDraftLeftInAChatShowsOnItsRowAndReturnsWithIt() throws Exception {
        FragmentActivity host = ChatJobs.host();
        RecyclerView list = messages(host).getView().findViewById(R.id.recycleview);
        until(() -> list.getAdapter().getItemCount() == 3);
        // The position is found by name rather than assumed, and it is used again after returning
        // from the chat.
        int wang = position(list, WANG);
        row(list, wang).performClick();
        ChattingActivity chatting = ChatJobs.startedFrom(host, ChattingActivity.class);
        ((ChatInputMenuBar) chatting.findViewById(R.id.keyboardView)).getEtChat().setText("call me at two");
        // Leaving the chat with text still in the input is what keeps it as a draft.
        chatting.onBackPressed();
        until(() -> "call me at two".equals(text(list, wang, R.id.textView_chat_preview)));

        row(list, wang).performClick();
        chatting = ChatJobs.startedFrom(host, ChattingActivity.class);
        // The reopened chat fills the input with the draft that the row showed.
        assertEquals("call me at two", ((ChatInputMenuBar) chatting.findViewById(R.id.keyboardView)).getEtChat().getText().toString());
    }

    @Test
    public void aGroupLeftFromItsChatsSettingsLeavesTheListAndTheStore() throws Exception {
        // wang starts a group with li and zhang, without a name.
        FragmentActivity host = ChatJobs.host();
        // The null name makes the row show the group's default name.
        BaseActionManager.getInstance().createChatting(host, chats.account(WANG).getUuid(), new String[] {LI, ZHANG}, null);
        // The group id is taken from the intent of the chat screen that creation asks for.
        String gid = ChatJobs.nextStarted(host).getBundleExtra("BUNDLE_KEY_ARGS").getString("receiver_id");
        until(() -> chats.store(LI).getChatConversationByPeerId(gid) != null);

        ConversationListFragment fragment = messages(host);
        RecyclerView list = fragment.getView().findViewById(R.id.recycleview);
        // 4 means the header, the two chats and the new group.
        until(() -> list.getAdapter().getItemCount() == 4);
        // The group row has the name the group's settings give a group without one.
        row(list, position(list, chats.app.getString(R.string.group_no_name))).performClick();
        ChattingActivity chatting = ChatJobs.startedFrom(host, ChattingActivity.class);
        View settingsButton = chatting.findViewById(R.id.layout_toolbar_right_summit);
        TextView title = chatting.findViewById(R.id.textView_toolbar_title);
        // Both the settings button and the title are waited for, so the screen has loaded the
        // group before the button is clicked.
        until(() -> settingsButton.getVisibility() == View.VISIBLE && chats.app.getString(R.string.group_no_name).contentEquals(title.getText()));
        settingsButton.performClick();
        GroupChatSettingActivity settings = ChatJobs.startedFrom(chatting, GroupChatSettingActivity.class);
        GridView members = settings.findViewById(R.id.gv_group_members);
        // An adapter on the member grid shows that the settings screen has its group data.
        until(() -> members.getAdapter() != null);

        settings.findViewById(R.id.tv_group_del).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        until(settings::isFinishing);
        // The group and its conversation are both gone from li's store.
        until(() -> chats.store(LI).getChatGroupByGroupUid(gid) == null && chats.store(LI).getChatConversationByPeerId(gid) == null);
        // The Messages tab drops the row by itself.
        until(() -> list.getAdapter().getItemCount() == 3);
    }

    /** The Messages tab's list, on the screen given. */
    static ConversationListFragment messages(FragmentActivity host) {
        ConversationListFragment fragment = new ConversationListFragment();
        // commitNow adds the fragment at once, so getView() works right after this returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** The chat as the back end lists it for li. */
    private static JSONObject serverChat(String peer) throws Exception {
        // Asks the back end as li; the data array holds one entry per chat, matched below by
        // peer_id.
        JSONArray data = BackendRule.post(System.getProperty(ServerHost.PROPERTY) + "/chat/new_get_chats", "d",
                GlobalPreferences.getUserDevice(), "p", "device-secret", "e", LI).getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            if (peer.equals(data.getJSONObject(i).getString("peer_id"))) {
                return data.getJSONObject(i);
            }
        }
        // Fails the test with the peer's name when the back end lists no chat with it.
        throw new AssertionError(peer);
    }

    /**
     * The active NetworkInfo whose state the tests switch to make delete and recall succeed or
     * fail.
     */
    private NetworkInfo connectivity() {
        return ((ConnectivityManager) chats.app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    /**
     * Measures and lays out at a fixed 480 by 1600 before each lookup, so rows for the adapter's
     * current data are bound; a position that isn't laid out gives null.
     */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The row of the chat with that name (the header row is 0). */
    private static int position(RecyclerView list, String name) {
        // Starts after the header row; stops at the item count, where the assertion fails with the
        // missing name.
        int position = 1;
        while (position < list.getAdapter().getItemCount() && !name.equals(name(list, position))) {
            position++;
        }
        assertTrue(name, position < list.getAdapter().getItemCount());
        return position;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    static String name(RecyclerView list, int position) {
        View row = row(list, position);
        // A null row gives a null name, so an until condition can compare before the row exists
        // instead of throwing.
        return row == null ? null : ((TextView) row.findViewById(R.id.textView_chat_name)).getText().toString();
    }

    /** Long-presses the row and picks the menu entry. */
    private static void choose(View row, int entry) {
        // The long press must report it was handled, or no menu was shown.
        assertTrue(row.performLongClick());
        MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
        String text = row.getContext().getString(entry);
        // The item index comes from the menu's own label list, so a missing label gives -1.
        menu.onItemSelected(menu, menu.getRecyclerView(), menu.getItems().indexOf(text), text, false);
    }
}
