package cn.lormerel.ares.chat.api;

import android.app.Application;

import cn.lormerel.ares.chat.core.mqtt.TopicHelper;
import cn.lormerel.ares.chat.http.Command;
import cn.lormerel.ares.chat.http.HttpUrlUtil;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.stub.server.BackendRule;
import cn.lormerel.stub.server.ChatBroker;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A chat message sent through the broker comes back from the server's history as the same message. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatHistoryTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private JSONArray history(String email, String peer) throws Exception {
        return BackendRule.post(HttpUrlUtil.getUrl(Command.SEARCH_REMOTE_CHAT_MESSAGE), "d", GlobalPreferences.getUserDevice(),
                "p", GlobalPreferences.getUserDevicePwd(), "e", email, "to", peer).getJSONArray("data");
    }

    @Test
    public void sentMessageIsKeptInTheHistoryWithThatPeer() throws Exception {
        backend.state().bindMailbox(backend.authorizeDevice("secret"), "ann@example.com");
        ChatBroker broker = new ChatBroker().start(backend.state(), 0);
        ChatMessage message = new ChatMessage();
        message.setMsgId("m1");
        message.setTime(1700000000000L);
        message.setSender("ann@example.com");
        message.setReceiver("bob@example.com");
        message.setMessageType(ChatMessageTypeEnum.TEXT);
        message.setChatType(ChatTypeEnum.CHAT_SINGLE);
        message.setMessageContent("hello");
        MqttClient client = new MqttClient("tcp://127.0.0.1:" + broker.port(), "ann", new MemoryPersistence());
        client.connect();
        client.publish(TopicHelper.getSingleChatTopic("ann@example.com", "bob@example.com").getName(),
                IMJsonCreater.createChatMessage(message).toString().getBytes(StandardCharsets.UTF_8), 1, false);
        client.disconnect();
        for (int i = 0; i < 200 && history("ann@example.com", "bob@example.com").length() == 0; i++) {
            Thread.sleep(25);
        }
        broker.stop();

        JSONArray history = history("ann@example.com", "bob@example.com");
        assertEquals(1, history.length());
        assertEquals("hello", IMJsonParser.parseMessage(history.getJSONObject(0)).getMessageContent());
        assertEquals(0, history("ann@example.com", "carl@example.com").length());
    }
}
