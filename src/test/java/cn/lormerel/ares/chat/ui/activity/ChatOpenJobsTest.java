/*
 * Chat screen tests between li and wang, who exchange messages through the stub broker by way of
 * MqttChatJobs. MqttChatJobs holds each user's store, account and the list of messages that
 * arrived. Before each test wang sends li two texts, so any chat li opens starts with stored
 * history, and after each test the helper is stopped. The tests cover loading history and marking
 * it read, saving and restoring a draft, sending without duplicates, picking an @mention from a
 * group, and opening a chat from its list row through to clearing it in its settings.
 */
package cn.lormerel.ares.chat.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.GroupMember;
import cn.lormerel.ares.chat.model.chatenum.ChatSendStatusEnum;
import cn.lormerel.ares.chat.ui.adapter.ChattingViewAdapter;
import cn.lormerel.ares.chat.ui.adapter.GroupMembersAdapter;
import cn.lormerel.ares.chat.ui.view.ChattingView;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.chat.keyboard.view.ChatInputMenuBar;
import cn.lormerel.stub.server.BackendRule;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static cn.lormerel.ares.chat.ui.activity.ChatJobs.until;
import static cn.lormerel.ares.chat.ui.activity.MqttChatJobs.LI;
import static cn.lormerel.ares.chat.ui.activity.MqttChatJobs.WANG;
import static cn.lormerel.ares.chat.ui.activity.MqttChatJobs.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Open a chat (history, sync, draft, unread) and send a text, between li and wang through the broker; @mention in li's group with wang and zhang. */
@RunWith(RobolectricTestRunner.class)
public class ChatOpenJobsTest {

    /**
     * Stub backend that MqttChatJobs is built on.
     */
    @Rule
    public final BackendRule backend = new BackendRule();

    /**
     * Shared by setup, every test and teardown; its arrived list grows as messages come in, and
     * arrivedAfter is given the list's size taken just before a send.
     */
    private MqttChatJobs chats;

    @Before
    public void wangWroteTwice() throws Exception {
        chats = new MqttChatJobs(backend);
        // Sent before any chat is opened, so both reach li as unread history.
        chats.send(WANG, LI, "lunch at noon?");
        chats.send(WANG, LI, "at the usual place [smile]");
    }

    @After
    public void offline() throws Exception {
        chats.stop();
    }

    @Test
    public void anOpenedChatShowsItsHistoryOnceKeepsTheDraftAndSendsIt() throws Exception {
        ChattingActivity chatting = chats.open(WANG);
        ChattingViewAdapter rows = ((ChattingView) chatting.findViewById(R.id.message_list)).getMessageAdapter();
        // The stored page and the server's history hold the same two messages.
        until(() -> rows.getCount() == 2 && chats.store(LI).getChatConversationByPeerId(WANG).getUnreadCount() == 0);
        // Rows are in sending order, the oldest at index 0.
        assertEquals("lunch at noon?", rows.getItem(0).getMessageContent());
        assertEquals("at the usual place [smile]", rows.getItem(1).getMessageContent());
        // The face panel's code in a text row is drawn as its picture.
        ListView listView = ((ChattingView) chatting.findViewById(R.id.message_list)).getListView();
        // getView with a null convertView inflates row 1 fresh, so its text is exactly what the
        // adapter sets.
        Spanned shown = (Spanned) ((TextView) rows.getView(1, null, listView).findViewById(R.id.txt_view_chatting_content)).getText();
        // One ImageSpan covers the range from "[smile]" to the end of the text.
        assertEquals(1, shown.getSpans(shown.toString().indexOf("[smile]"), shown.length(), ImageSpan.class).length);

        ChatInputMenuBar bar = chatting.findViewById(R.id.keyboardView);
        // Leading and trailing spaces are typed on purpose: the draft saved on back press is
        // expected trimmed.
        bar.getEtChat().setText("  see you there ");
        chatting.onBackPressed();
        until(() -> "see you there".equals(chats.store(LI).getChatConversationByPeerId(WANG).getDraft()));

        chatting = chats.open(WANG);
        ChattingViewAdapter reopened = ((ChattingView) chatting.findViewById(R.id.message_list)).getMessageAdapter();
        bar = chatting.findViewById(R.id.keyboardView);
        // Reopening the chat puts the stored draft back into the input field.
        assertEquals("see you there", bar.getEtChat().getText().toString());
        // The count is taken before the click so arrivedAfter returns the message this send
        // produces.
        int before = chats.arrived.size();
        bar.findViewById(R.id.btn_send).performClick();
        ChatMessage received = chats.arrivedAfter(before);
        // The new row is the third and must reach the SUCCESS send state.
        until(() -> reopened.getCount() == 3 && reopened.getItem(2).getMessageState() == ChatSendStatusEnum.SUCCESS);
        assertEquals("see you there", received.getMessageContent());
        assertEquals(WANG, received.getReceiver());
        // Neither the broker's echo nor a later sync of the history shows the sent message twice.
        reopened.notifyDataSetChanged();
        // Waiting for wang's store to hold the message id makes sure the broker delivered it
        // before the counts are checked.
        until(() -> chats.store(WANG).getChatMessageByMsgId(received.getMsgId()) != null);
        assertEquals(3, reopened.getCount());
        // Li's local store also holds exactly three messages with wang, so the echo was not stored
        // again.
        assertEquals(3, chats.store(LI).listLocalChatMessage(WANG, 20, Long.MAX_VALUE).size());
    }

    @Test
    public void anAtPicksAMemberWhoseArrivalIsAnAtNotify() throws Exception {
        FragmentActivity host = ChatJobs.host();
        // Creating a chat for li with wang and zhang makes a group, and its id comes back as the
        // opened screen's "receiver_id".
        BaseActionManager.getInstance().createChatting(host, chats.account(LI).getUuid(), new String[] {WANG, ZHANG}, null);
        Intent opened = ChatJobs.nextStarted(host);
        // The chat screen is asked for with a request code.
        shadowOf(host).getNextStartedActivityForResult();
        String gid = opened.getBundleExtra("BUNDLE_KEY_ARGS").getString("receiver_id");
        // The invitation reaches the other two mailboxes through the broker.
        until(() -> chats.store(WANG).getChatGroupByGroupUid(gid) != null && chats.store(ZHANG).getChatGroupByGroupUid(gid) != null);
        ChattingActivity chatting = Robolectric.buildActivity(ChattingActivity.class, opened).setup().get();

        ChatInputMenuBar bar = chatting.findViewById(R.id.keyboardView);
        // Typing "@" makes the chat screen start the member picker for a result.
        bar.getEtChat().append("@");
        until(() -> shadowOf(chatting).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult pick = shadowOf(chatting).getNextStartedActivityForResult();
        GroupMembersActivity members = Robolectric.buildActivity(GroupMembersActivity.class, pick.intent).setup().get();
        ListView list = members.findViewById(R.id.list_group_members);
        List<GroupMember> listed = ((GroupMembersAdapter) ((HeaderViewListAdapter) list.getAdapter())
                .getWrappedAdapter()).getMembers();
        // Everyone ("**") first, then the others; the sender is not listed.
        assertEquals("**", listed.get(0).getEmail());
        assertEquals(3, listed.size());
        // Wang and zhang may be listed in either order, so wang's index is looked up.
        int wang = listed.get(1).getEmail().equals(WANG) ? 1 : 2;
        String name = listed.get(wang).getName();
        // List positions count the header views, so the header count is added to the members
        // index.
        list.performItemClick(null, wang + list.getHeaderViewsCount(), 0);
        // Hands the picker's result intent back to the chat screen, as the system would on
        // RESULT_OK.
        shadowOf(chatting).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(members).getResultIntent());
        // The mention is "@" plus the member's name, followed by the U+001F control character.
        assertEquals("@" + name + "\u001f", bar.getEtChat().getText().toString());

        bar.getEtChat().append(" the slides, please");
        int before = chats.arrived.size();
        bar.findViewById(R.id.btn_send).performClick();
        ChatMessage received = chats.arrivedAfter(before);
        assertEquals("@" + name + "\u001f the slides, please", received.getMessageContent());
        // Only the picked member is marked for an @ notify on the message that arrived.
        assertTrue(received.atNotifyWith(WANG));
        assertFalse(received.atNotifyWith(ZHANG));
    }

    @Test
    public void aChatOpenedFromItsRowHasItsTitleAndSettingsWhoseClearEmptiesIt() throws Exception {
        FragmentActivity host = ChatJobs.host();
        RecyclerView list = ChatListJobsTest.messages(host).getView().findViewById(R.id.recycleview);
        // Two rows: the search entry at 0 and the chat with wang at 1.
        until(() -> list.getAdapter().getItemCount() == 2);
        ChatListJobsTest.row(list, 1).performClick();
        ChattingActivity chatting = ChatJobs.startedFrom(host, ChattingActivity.class);
        ChattingViewAdapter rows = ((ChattingView) chatting.findViewById(R.id.message_list)).getMessageAdapter();
        until(() -> rows.getCount() == 2);

        // The toolbar names the peer (no contact: the address's name part) and its button opens the chat's settings.
        TextView title = chatting.findViewById(R.id.textView_toolbar_title);
        View settings = chatting.findViewById(R.id.layout_toolbar_right_summit);
        until(() -> "wang".contentEquals(title.getText()) && settings.getVisibility() == View.VISIBLE);
        settings.performClick();
        SingleChatSettingActivity screen = ChatJobs.startedFrom(chatting, SingleChatSettingActivity.class);

        // Clearing the history there empties the chat screen under it and says so.
        screen.findViewById(R.id.d_msg_all_clean).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        until(() -> chats.app.getString(R.string.clean_all_chat_message_success).equals(ShadowToast.getTextOfLatestToast()));
        // The chat screen under the settings screen empties as well, not only the store.
        until(() -> rows.getCount() == 0);
    }
}
