/*
 * Tests the conversation search screen over two chats that reach li through the broker, one from
 * wang and one from zhang. The search is opened from the Messages tab's search row and filters the
 * local chats by address or by the text of the last message, showing an empty-state text when
 * nothing matches.
 */
package cn.lormerel.ares.chat.ui.activity;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lormerel.ares.chat.R;
import cn.lormerel.stub.server.BackendRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static cn.lormerel.ares.chat.ui.activity.ChatJobs.until;
import static cn.lormerel.ares.chat.ui.activity.MqttChatJobs.LI;
import static cn.lormerel.ares.chat.ui.activity.MqttChatJobs.WANG;
import static cn.lormerel.ares.chat.ui.activity.MqttChatJobs.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Conversation search, over chats that reached li through the broker. */
@RunWith(RobolectricTestRunner.class)
public class ChatSearchJobsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private MqttChatJobs chats;

    @Before
    public void twoChatsArrived() throws Exception {
        // Both chats arrive before the test, so the search has two local chats to filter.
        chats = new MqttChatJobs(backend);
        chats.send(WANG, LI, "lunch at noon?");
        chats.send(ZHANG, LI, "please read it");
    }

    @After
    public void offline() throws Exception {
        chats.stop();
    }

    @Test
    public void searchFindsTheChatsByAddressOrLastMessage() throws Exception {
        FragmentActivity host = ChatJobs.host();
        // The Messages tab's first row is the search entry, seen and tapped.
        View entry = ChatListJobsTest.row(ChatListJobsTest.messages(host).getView().findViewById(R.id.recycleview), 0)
                .findViewById(R.id.layout_search);
        // A positive height shows the entry was laid out and not collapsed.
        assertTrue(entry.getHeight() > 0);
        entry.performClick();
        SearchConversationActivity search = ChatJobs.startedFrom(host, SearchConversationActivity.class);
        EditText input = search.findViewById(R.id.edittext_search);
        RecyclerView list = search.findViewById(R.id.recycleview);
        // The local chats are read once the screen is up.
        until(() -> {
            // The text is set again on each poll, so the filter runs once the chats are loaded and
            // the adapter exists.
            input.setText("example.com");
            return list.getAdapter() != null && list.getAdapter().getItemCount() == 2;
        });

        // Only zhang's last message contains "read it"; both addresses matched "example.com".
        input.setText("read it");
        until(() -> list.getAdapter().getItemCount() == 1);
        // The row's name is the address itself.
        assertEquals(ZHANG, ChatListJobsTest.name(list, 0));

        input.setText("no such chat");
        // With no match the list's error view shows the search_no_data text.
        until(() -> search.getString(R.string.search_no_data).equals(
                ((TextView) search.findViewById(R.id.tv_error_layout)).getText().toString()));
    }
}
