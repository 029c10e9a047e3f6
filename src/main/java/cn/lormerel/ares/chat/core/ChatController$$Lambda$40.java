/*
 * Defers ChatController._lambda$updateConversationLastMessage$37 with a controller, an account and
 * a Conversation.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.model.Conversation;

final class ChatController$$Lambda$40 implements Runnable {
    private final ChatController arg$1;
    private final ChatAccount arg$2;
    private final Conversation arg$3;

    private ChatController$$Lambda$40(ChatController chatController, ChatAccount chatAccount, Conversation conversation) {
        this.arg$1 = chatController;
        this.arg$2 = chatAccount;
        // Only the reference to the conversation is stored, so the forwarded call works on that
        // same object as it stands when run executes, including any edits made after the factory
        // call.
        this.arg$3 = conversation;
    }

    public static Runnable lambdaFactory$(ChatController chatController, ChatAccount chatAccount, Conversation conversation) {
        return new ChatController$$Lambda$40(chatController, chatAccount, conversation);
    }

    public void run() {
        ChatController._lambda$updateConversationLastMessage$37(this.arg$1, this.arg$2, this.arg$3);
    }
}
