/*
 * Holds a controller and an account for a later call to
 * ChatController._lambda$listLocalGroupConversation$39.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;

final class ChatController$$Lambda$42 implements Runnable {
    private final ChatController arg$1;
    private final ChatAccount arg$2;

    private ChatController$$Lambda$42(ChatController chatController, ChatAccount chatAccount) {
        this.arg$1 = chatController;
        this.arg$2 = chatAccount;
    }

    /**
     * Each call makes a new instance, so two Runnables built with the same values are separate
     * objects and share no state.
     */
    public static Runnable lambdaFactory$(ChatController chatController, ChatAccount chatAccount) {
        return new ChatController$$Lambda$42(chatController, chatAccount);
    }

    public void run() {
        ChatController._lambda$listLocalGroupConversation$39(this.arg$1, this.arg$2);
    }
}
