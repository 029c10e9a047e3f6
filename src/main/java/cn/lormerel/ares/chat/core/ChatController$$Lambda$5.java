/*
 * Holds a controller, a ChatLocalStore and a raw List, and when run passes all three to
 * ChatController._lambda$subscripeTopicList$2.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.db.ChatLocalStore;

import java.util.List;

final class ChatController$$Lambda$5 implements Runnable {
    private final ChatController arg$1;
    /**
     * No account is captured here; the store is passed explicitly instead.
     */
    private final ChatLocalStore arg$2;
    private final List arg$3;

    private ChatController$$Lambda$5(ChatController chatController, ChatLocalStore chatLocalStore, List list) {
        this.arg$1 = chatController;
        this.arg$2 = chatLocalStore;
        // The List is kept by reference, so the forwarded call receives its contents at run time,
        // not at factory time.
        this.arg$3 = list;
    }

    public static Runnable lambdaFactory$(ChatController chatController, ChatLocalStore chatLocalStore, List list) {
        return new ChatController$$Lambda$5(chatController, chatLocalStore, list);
    }

    public void run() {
        ChatController._lambda$subscripeTopicList$2(this.arg$1, this.arg$2, this.arg$3);
    }
}
