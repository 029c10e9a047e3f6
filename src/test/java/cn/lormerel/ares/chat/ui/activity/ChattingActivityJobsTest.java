package cn.lormerel.ares.chat.ui.activity;

import static cn.lormerel.ares.chat.ui.activity.MqttChatJobs.LI;
import static cn.lormerel.ares.chat.ui.activity.MqttChatJobs.WANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.chat.keyboard.view.ChatInputMenuBar;
import cn.lormerel.stub.server.BackendRule;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chat screen between two accounts of this device, on the back-end replacement and the broker. */
@RunWith(RobolectricTestRunner.class)
public class ChattingActivityJobsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private MqttChatJobs chats;

    @Before
    public void accountsOnline() throws Exception {
        chats = new MqttChatJobs(backend);
    }

    @After
    public void offline() throws Exception {
        chats.stop();
    }

    @Test
    public void aTextTypedInTheInputBarAndSentReachesTheOtherAccount() throws Exception {
        ChattingActivity chatting = chats.openAs(LI, WANG);
        ChatInputMenuBar bar = chatting.findViewById(R.id.keyboardView);

        bar.getEtChat().setText("");
        bar.findViewById(R.id.btn_send).performClick();
        bar.getEtChat().setText("hello wang");
        bar.findViewById(R.id.btn_send).performClick();
        chats.arrivedAfter(0);
        List<ChatMessage> arrived = chats.arrived;

        assertEquals(1, arrived.size());
        assertEquals("hello wang", arrived.get(0).getMessageContent());
        assertEquals("", bar.getEtChat().getText().toString());
        assertNotNull(chats.store(WANG).getChatMessageByMsgId(arrived.get(0).getMsgId()));
    }
}
