/*
 * Defers ChatController.lambdaUnSubscripeTopic for a single IMqttTopic. It also carries a
 * ChatLocalStore, so the store the controller receives is fixed when create is called.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.core.mqtt.listener.IMqttTopic;
import cn.lormerel.ares.chat.db.ChatLocalStore;

final class UnSubscripeTopicRunnable implements Runnable {

    private final ChatController controller;
    /**
     * One topic only; UnSubscripeTopicListRunnable takes a list.
     */
    private final IMqttTopic topic;
    private final ChatLocalStore store;

    private UnSubscripeTopicRunnable(ChatController controller, IMqttTopic topic, ChatLocalStore store) {
        this.controller = controller;
        this.topic = topic;
        this.store = store;
    }

    public static Runnable create(ChatController controller, IMqttTopic topic, ChatLocalStore store) {
        return new UnSubscripeTopicRunnable(controller, topic, store);
    }

    @Override
    public void run() {
        ChatController.lambdaUnSubscripeTopic(controller, topic, store);
    }
}
