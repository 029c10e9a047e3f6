/*
 * Wraps a controller, an account and a string for a later call to
 * ChatController._lambda$getChatMessageByMsgId$36.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;

final class ChatController$$Lambda$39 implements Runnable {
    private final ChatController arg$1;
    private final ChatAccount arg$2;
    private final String arg$3;

    private ChatController$$Lambda$39(ChatController chatController, ChatAccount chatAccount, String str) {
        this.arg$1 = chatController;
        this.arg$2 = chatAccount;
        this.arg$3 = str;
    }

    public static Runnable lambdaFactory$(ChatController chatController, ChatAccount chatAccount, String str) {
        return new ChatController$$Lambda$39(chatController, chatAccount, str);
    }

    /**
     * run returns nothing, so this wrapper gives its caller no result of the forwarded call.
     */
    public void run() {
        ChatController._lambda$getChatMessageByMsgId$36(this.arg$1, this.arg$2, this.arg$3);
    }
}
