/*
 * Holds a controller, an account and two strings for a later call to
 * ChatController._lambda$transferGroup$48.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;

final class ChatController$$Lambda$51 implements Runnable {
    private final ChatController arg$1;
    private final ChatAccount arg$2;
    private final String arg$3;
    private final String arg$4;

    private ChatController$$Lambda$51(ChatController chatController, ChatAccount chatAccount, String str, String str2) {
        this.arg$1 = chatController;
        this.arg$2 = chatAccount;
        this.arg$3 = str;
        // The two strings are positional only: the forwarded call receives arg$3 then arg$4, so
        // callers must pass them to the factory in the order the target expects.
        this.arg$4 = str2;
    }

    public static Runnable lambdaFactory$(ChatController chatController, ChatAccount chatAccount, String str, String str2) {
        return new ChatController$$Lambda$51(chatController, chatAccount, str, str2);
    }

    public void run() {
        ChatController._lambda$transferGroup$48(this.arg$1, this.arg$2, this.arg$3, this.arg$4);
    }
}
