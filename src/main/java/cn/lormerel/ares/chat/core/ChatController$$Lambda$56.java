/*
 * Holds a controller, a ChatMessage and an account for a later call to
 * ChatController._lambda$repealChatMessage$53.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.model.ChatMessage;

final class ChatController$$Lambda$56 implements Runnable {
    private final ChatController arg$1;
    /**
     * The message comes before the account here, the reverse of the order most of the other
     * wrappers use.
     */
    private final ChatMessage arg$2;
    private final ChatAccount arg$3;

    private ChatController$$Lambda$56(ChatController chatController, ChatMessage chatMessage, ChatAccount chatAccount) {
        this.arg$1 = chatController;
        this.arg$2 = chatMessage;
        // The message is held by reference, so edits to it before run reach the forwarded call.
        this.arg$3 = chatAccount;
    }

    public static Runnable lambdaFactory$(ChatController chatController, ChatMessage chatMessage, ChatAccount chatAccount) {
        return new ChatController$$Lambda$56(chatController, chatMessage, chatAccount);
    }

    public void run() {
        ChatController._lambda$repealChatMessage$53(this.arg$1, this.arg$2, this.arg$3);
    }
}
