package cn.lormerel.ares.chat.core.mqtt;

import static org.junit.Assert.assertEquals;

import cn.lormerel.ares.chat.core.mqtt.listener.IMqttTopic;

import org.junit.Test;

/** Chat topics: a single chat goes to the receiver's topic, a group chat to the group's. */
public class TopicHelperTest {

    @Test
    public void topicsFromIds() {
        IMqttTopic single = TopicHelper.getSingleChatTopic("a@example.com", "b@mail.example.org");
        assertEquals("lormerel/user/mail.example.org/b/chat", single.getName());
        assertEquals(1, single.getQoS());
        assertEquals("lormerel/group//g42/chat", TopicHelper.createTopic("lormerel/group/%1$s/%2$s/chat", "g42").getName());
    }
}
