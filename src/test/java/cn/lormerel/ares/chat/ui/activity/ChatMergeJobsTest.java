/*
 * Checks merge-forward between three accounts. Setup sends li one message from zhang and three
 * from wang, so li's chat with wang shows three rows. The test chooses two of those rows in
 * multi-select, merges them into one card sent to zhang, then opens the card in zhang's chat and
 * checks that the preview lists just the two chosen messages in order.
 */
package cn.lormerel.ares.chat.ui.activity;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.ui.view.ChattingView;
import cn.lormerel.stub.server.BackendRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static cn.lormerel.ares.chat.ui.activity.ChatJobs.until;
import static cn.lormerel.ares.chat.ui.activity.MqttChatJobs.LI;
import static cn.lormerel.ares.chat.ui.activity.MqttChatJobs.WANG;
import static cn.lormerel.ares.chat.ui.activity.MqttChatJobs.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Merge-forward: messages chosen in one chat go to another as one history card, which opens in its preview. */
@RunWith(RobolectricTestRunner.class)
public class ChatMergeJobsTest {

    /**
     * Each test gets its own rule instance, since JUnit builds a new test object for each test.
     */
    @Rule
    public final BackendRule backend = new BackendRule();

    private MqttChatJobs chats;

    @Before
    public void twoChats() throws Exception {
        chats = new MqttChatJobs(backend);
        // zhang's message makes sure li's chat with zhang already holds one row before the card
        // arrives.
        chats.send(ZHANG, LI, "hello li");
        for (String text : new String[] {"first point", "second point", "third point"}) {
            chats.send(WANG, LI, text);
        }
    }

    @After
    public void offline() throws Exception {
        chats.stop();
    }

    @Test
    public void twoChosenMessagesGoAsOneHistoryThatOpensInThePreview() throws Exception {
        ChattingActivity chatting = chats.open(WANG);
        ChattingView view = chatting.findViewById(R.id.message_list);
        // The three messages from wang are the only rows in this chat.
        until(() -> view.getMessageAdapter().getCount() == 3);
        // The multi-select bar shows only while choosing, with a word on each of its entries.
        TextView merge = chatting.findViewById(R.id.forward_merge_tv);
        assertFalse(merge.isShown());
        MqttChatJobs.choose(view, 0, R.string.dialog_label_multiple_choice);
        // Gives the multi-select bar 200 ms of looper time to show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(merge.isShown());
        assertEquals(chatting.getString(R.string.forward_merge), merge.getText().toString());
        assertEquals(chatting.getString(R.string.forward_one_by_one),
                ((TextView) chatting.findViewById(R.id.forward_one_by_one_tv)).getText().toString());

        // Nothing chosen yet: merging only asks for a choice.
        chatting.findViewById(R.id.forward_merge_tv).performClick();
        assertEquals(chatting.getString(R.string.select_first), ShadowToast.getTextOfLatestToast());
        // Checks the first and third rows and leaves the second unchosen.
        MqttChatJobs.row(view, 0).findViewById(R.id.multiple_choice_cb).performClick();
        MqttChatJobs.row(view, 2).findViewById(R.id.multiple_choice_cb).performClick();
        chatting.findViewById(R.id.forward_merge_tv).performClick();

        // Counts arrivals first, so only a message arriving after the forward is taken as the
        // card.
        int before = chats.arrived.size();
        ChattingActivity forwarded = chats.forwardTo(ZHANG);
        ChatMessage card = chats.arrivedAfter(before);
        assertEquals(ChatMessageTypeEnum.MERGE_MSG, card.getMessageType());
        assertEquals(ZHANG, card.getReceiver());

        ChattingView zhangView = forwarded.findViewById(R.id.message_list);
        // The earlier "hello li" and the new card make two rows.
        until(() -> zhangView.getMessageAdapter().getCount() == 2);
        MqttChatJobs.row(zhangView, 1).findViewById(R.id.relativelayout_bubble).performClick();
        MergeMsgPreviewActivity preview = ChatJobs.startedFrom(forwarded, MergeMsgPreviewActivity.class);
        ListView history = preview.findViewById(R.id.list_view);
        // The preview lists only the two chosen messages, in chat order.
        until(() -> history.getAdapter().getCount() == 2);
        assertEquals("first point", ((ChatMessage) history.getAdapter().getItem(0)).getMessageContent());
        assertEquals("third point", ((ChatMessage) history.getAdapter().getItem(1)).getMessageContent());
    }
}
