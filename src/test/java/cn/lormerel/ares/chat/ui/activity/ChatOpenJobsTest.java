package cn.lormerel.ares.chat.ui.activity;

import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.chatenum.ChatSendStatusEnum;
import cn.lormerel.ares.chat.ui.adapter.ChattingViewAdapter;
import cn.lormerel.ares.chat.ui.view.ChattingView;
import cn.lormerel.chat.keyboard.view.ChatInputMenuBar;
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
import static org.junit.Assert.assertEquals;

/** C3 open a chat (history, sync, draft, unread) and C4 send a text, between li and wang through the broker. */
@RunWith(RobolectricTestRunner.class)
public class ChatOpenJobsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private MqttChatJobs chats;

    @Before
    public void wangWroteTwice() throws Exception {
        chats = new MqttChatJobs(backend);
        chats.send(WANG, LI, "lunch at noon?");
        chats.send(WANG, LI, "at the usual place");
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
        assertEquals("lunch at noon?", rows.getItem(0).getMessageContent());
        assertEquals("at the usual place", rows.getItem(1).getMessageContent());

        ChatInputMenuBar bar = chatting.findViewById(R.id.keyboardView);
        bar.getEtChat().setText("  see you there ");
        chatting.onBackPressed();
        until(() -> "see you there".equals(chats.store(LI).getChatConversationByPeerId(WANG).getDraft()));

        chatting = chats.open(WANG);
        ChattingViewAdapter reopened = ((ChattingView) chatting.findViewById(R.id.message_list)).getMessageAdapter();
        bar = chatting.findViewById(R.id.keyboardView);
        assertEquals("see you there", bar.getEtChat().getText().toString());
        int before = chats.arrived.size();
        bar.findViewById(R.id.btn_send).performClick();
        ChatMessage received = chats.arrivedAfter(before);
        until(() -> reopened.getCount() == 3 && reopened.getItem(2).getMessageState() == ChatSendStatusEnum.SUCCESS);
        assertEquals("see you there", received.getMessageContent());
        assertEquals(WANG, received.getReceiver());
        // Neither the broker's echo nor a later sync of the history shows the sent message twice.
        reopened.notifyDataSetChanged();
        until(() -> chats.store(WANG).getChatMessageByMsgId(received.getMsgId()) != null);
        assertEquals(3, reopened.getCount());
        assertEquals(3, chats.store(LI).listLocalChatMessage(WANG, 20, Long.MAX_VALUE).size());
    }
}
