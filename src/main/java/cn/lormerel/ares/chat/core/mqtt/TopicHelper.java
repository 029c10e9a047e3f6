package cn.lormerel.ares.chat.core.mqtt;

import cn.lormerel.ares.chat.core.mqtt.listener.IMqttTopic;

/**
 * Builds the chat topics. A topic format has two levels filled from an id "name@domain": %1$s is
 * the domain and %2$s the name; an id with no '@' has an empty domain level. Chat topics use QoS 1.
 */
public final class TopicHelper {

    /**
     * A user's own chat topic: single-chat messages to that user are published here.
     */
    public static final String USER_CHAT_TOPIC = "lormerel/user/%1$s/%2$s/chat";

    private static final int CHAT_QOS = 1;

    private TopicHelper() {
    }

    /**
     * A single-chat message goes to the receiver's own chat topic, whoever sends it.
     */
    public static IMqttTopic getSingleChatTopic(String sender, String receiver) {
        return createTopic(USER_CHAT_TOPIC, receiver);
    }

    public static IMqttTopic createTopic(String format, String id) {
        int at = id.lastIndexOf('@');
        String domain = at < 0 ? "" : id.substring(at + 1);
        String name = at < 0 ? id : id.substring(0, at);
        return new Topic(String.format(format, domain, name), CHAT_QOS);
    }

    private static final class Topic implements IMqttTopic {
        private final String name;
        private final int qos;

        Topic(String name, int qos) {
            this.name = name;
            this.qos = qos;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getQoS() {
            return qos;
        }
    }
}
