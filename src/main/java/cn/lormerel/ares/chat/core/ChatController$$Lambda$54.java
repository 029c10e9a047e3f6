/*
 * Holds a controller and an account and forwards both to
 * ChatController._lambda$getConversationTotalUnreadCount$51 when run.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;

final class ChatController$$Lambda$54 implements Runnable {
    private final ChatController arg$1;
    private final ChatAccount arg$2;

    private ChatController$$Lambda$54(ChatController chatController, ChatAccount chatAccount) {
        this.arg$1 = chatController;
        this.arg$2 = chatAccount;
    }

    public static Runnable lambdaFactory$(ChatController chatController, ChatAccount chatAccount) {
        return new ChatController$$Lambda$54(chatController, chatAccount);
    }

    /**
     * run returns nothing, so this wrapper passes no result back to the code that scheduled it.
     */
    public void run() {
        ChatController._lambda$getConversationTotalUnreadCount$51(this.arg$1, this.arg$2);
    }
}
