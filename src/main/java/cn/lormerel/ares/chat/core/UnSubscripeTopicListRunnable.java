/*
 * Defers ChatController.lambdaUnSubscripeTopicList for a list of topics plus the ChatLocalStore
 * chosen at creation. It is the list form of UnSubscripeTopicRunnable, and run forwards the
 * controller, list and store unchanged.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.db.ChatLocalStore;

import java.util.List;

final class UnSubscripeTopicListRunnable implements Runnable {

    private final ChatController controller;
    /**
     * Raw List, held by reference and not copied.
     */
    private final List topicList;
    private final ChatLocalStore store;

    private UnSubscripeTopicListRunnable(ChatController controller, List topicList, ChatLocalStore store) {
        this.controller = controller;
        this.topicList = topicList;
        this.store = store;
    }

    public static Runnable create(ChatController controller, List topicList, ChatLocalStore store) {
        return new UnSubscripeTopicListRunnable(controller, topicList, store);
    }

    @Override
    public void run() {
        ChatController.lambdaUnSubscripeTopicList(controller, topicList, store);
    }
}
