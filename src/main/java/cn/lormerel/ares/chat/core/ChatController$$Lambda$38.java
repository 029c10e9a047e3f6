/*
 * Captures a controller, an account and a string so that
 * ChatController._lambda$deleteChatMessageByMsgId$35 can be run later as a Runnable.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;

final class ChatController$$Lambda$38 implements Runnable {
    private final ChatController arg$1;
    private final ChatAccount arg$2;
    private final String arg$3;

    private ChatController$$Lambda$38(ChatController chatController, ChatAccount chatAccount, String str) {
        this.arg$1 = chatController;
        this.arg$2 = chatAccount;
        // The string is stored as given, and since String is immutable, the value at run time is
        // the one passed to the factory.
        this.arg$3 = str;
    }

    public static Runnable lambdaFactory$(ChatController chatController, ChatAccount chatAccount, String str) {
        return new ChatController$$Lambda$38(chatController, chatAccount, str);
    }

    public void run() {
        ChatController._lambda$deleteChatMessageByMsgId$35(this.arg$1, this.arg$2, this.arg$3);
    }
}
