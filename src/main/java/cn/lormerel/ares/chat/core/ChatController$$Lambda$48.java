/*
 * Defers ChatController._lambda$getGroupBanData$45 by capturing a controller, an account and a
 * string.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;

final class ChatController$$Lambda$48 implements Runnable {
    private final ChatController arg$1;
    private final ChatAccount arg$2;
    private final String arg$3;

    private ChatController$$Lambda$48(ChatController chatController, ChatAccount chatAccount, String str) {
        this.arg$1 = chatController;
        this.arg$2 = chatAccount;
        this.arg$3 = str;
    }

    public static Runnable lambdaFactory$(ChatController chatController, ChatAccount chatAccount, String str) {
        return new ChatController$$Lambda$48(chatController, chatAccount, str);
    }

    /**
     * Nothing is checked before forwarding, so a null account or string reaches the target method
     * as is, and any exception it throws propagates out of run.
     */
    public void run() {
        ChatController._lambda$getGroupBanData$45(this.arg$1, this.arg$2, this.arg$3);
    }
}
