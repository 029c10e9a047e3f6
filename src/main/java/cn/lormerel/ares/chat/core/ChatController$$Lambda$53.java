/*
 * Defers ChatController._lambda$changeGroupName$50 by holding a controller, an account and two
 * strings.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;

final class ChatController$$Lambda$53 implements Runnable {
    private final ChatController arg$1;
    private final ChatAccount arg$2;
    private final String arg$3;
    private final String arg$4;

    private ChatController$$Lambda$53(ChatController chatController, ChatAccount chatAccount, String str, String str2) {
        this.arg$1 = chatController;
        this.arg$2 = chatAccount;
        this.arg$3 = str;
        // Strings are immutable, so the values captured here are exactly those the forwarded call
        // receives, however long run is delayed.
        this.arg$4 = str2;
    }

    public static Runnable lambdaFactory$(ChatController chatController, ChatAccount chatAccount, String str, String str2) {
        return new ChatController$$Lambda$53(chatController, chatAccount, str, str2);
    }

    /**
     * run can be called more than once and repeats the same forwarded call each time.
     */
    public void run() {
        ChatController._lambda$changeGroupName$50(this.arg$1, this.arg$2, this.arg$3, this.arg$4);
    }
}
