/*
 * Captures a controller, an account, two strings and a boolean, then forwards them to
 * ChatController._lambda$groupSetting$43 on run.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;

final class ChatController$$Lambda$46 implements Runnable {
    private final ChatController arg$1;
    private final ChatAccount arg$2;
    private final String arg$3;
    private final String arg$4;
    private final boolean arg$5;

    private ChatController$$Lambda$46(ChatController chatController, ChatAccount chatAccount, String str, String str2, boolean flag) {
        this.arg$1 = chatController;
        this.arg$2 = chatAccount;
        this.arg$3 = str;
        // The two strings share a type, so swapping them at the factory call would still compile
        // but reach the forwarded call in the wrong positions; the order must match across the
        // factory, the constructor and run.
        this.arg$4 = str2;
        this.arg$5 = flag;
    }

    public static Runnable lambdaFactory$(ChatController chatController, ChatAccount chatAccount, String str, String str2, boolean flag) {
        return new ChatController$$Lambda$46(chatController, chatAccount, str, str2, flag);
    }

    public void run() {
        ChatController._lambda$groupSetting$43(this.arg$1, this.arg$2, this.arg$3, this.arg$4, this.arg$5);
    }
}
