/*
 * Holds a controller and an IMqttTopic and, when run, passes both to
 * ChatController._lambda$subscripeTopic$1.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.core.mqtt.listener.IMqttTopic;

final class ChatController$$Lambda$4 implements Runnable {
    private final ChatController arg$1;
    private final IMqttTopic arg$2;

    private ChatController$$Lambda$4(ChatController chatController, IMqttTopic iMqttTopic) {
        this.arg$1 = chatController;
        // The topic reference is kept rather than copied, so changes made to that object before
        // run are seen by the forwarded call.
        this.arg$2 = iMqttTopic;
    }

    public static Runnable lambdaFactory$(ChatController chatController, IMqttTopic iMqttTopic) {
        return new ChatController$$Lambda$4(chatController, iMqttTopic);
    }

    public void run() {
        ChatController._lambda$subscripeTopic$1(this.arg$1, this.arg$2);
    }
}
