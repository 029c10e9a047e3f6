/*
 * Robolectric test of forwarding from the message menu: before the test, MqttChatJobs delivers one
 * message each from zhang and wang to li. The test opens wang's chat, picks forward on its only
 * row, chooses zhang's chat and checks the copy that arrives through the broker.
 */
package cn.lormerel.ares.chat.ui.activity;


import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.ui.view.ChattingView;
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

/** Forward a message to another recent chat, from the message menu of a chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatForwardJobsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private MqttChatJobs chats;

    @Before
    public void twoChats() throws Exception {
        // Sends go in order, so wang's chat holds only "the report is ready".
        chats = new MqttChatJobs(backend);
        chats.send(ZHANG, LI, "hello li");
        chats.send(WANG, LI, "the report is ready");
    }

    @After
    public void offline() throws Exception {
        chats.stop();
    }

    @Test
    public void aForwardedMessageReachesTheChosenChat() throws Exception {
        ChattingActivity chatting = chats.open(WANG);
        ChattingView view = chatting.findViewById(R.id.message_list);
        until(() -> view.getMessageAdapter().getCount() == 1);
        MqttChatJobs.choose(view, 0, R.string.dialog_label_forward);
        // Picking forward finishes the chat screen.
        assertTrue(chatting.isFinishing());

        // The recent chats are offered; zhang's is chosen and confirmed.
        int before = chats.arrived.size();
        chats.forwardTo(ZHANG);
        ChatMessage received = chats.arrivedAfter(before);
        assertEquals("the report is ready", received.getMessageContent());
        // The forwarded copy is sent by li, who forwards it, not by wang, who wrote it.
        assertEquals(LI, received.getSender());
        assertEquals(ZHANG, received.getReceiver());
    }
}
