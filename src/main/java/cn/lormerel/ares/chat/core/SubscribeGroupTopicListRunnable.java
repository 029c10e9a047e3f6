/*
 * Wraps ChatController.lambdaSubscribeGroupTopicList in a Runnable, holding the controller and
 * topic list until run forwards them.
 */
package cn.lormerel.ares.chat.core;

import java.util.List;

final class SubscribeGroupTopicListRunnable implements Runnable {

    private final ChatController controller;
    /**
     * Raw List kept by reference and not copied, so changes the caller makes before run are what
     * the controller sees.
     */
    private final List topicList;

    private SubscribeGroupTopicListRunnable(ChatController controller, List topicList) {
        this.controller = controller;
        this.topicList = topicList;
    }

    public static Runnable create(ChatController controller, List topicList) {
        return new SubscribeGroupTopicListRunnable(controller, topicList);
    }

    @Override
    public void run() {
        ChatController.lambdaSubscribeGroupTopicList(controller, topicList);
    }
}
