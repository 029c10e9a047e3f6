/*
 * Defers ChatController._lambda$markVoiceMessagesAsReadById$34 with an account and a string; no
 * controller is held, because the target is static and needs none.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;

final class ChatController$$Lambda$37 implements Runnable {
    private final ChatAccount arg$1;
    private final String arg$2;

    private ChatController$$Lambda$37(ChatAccount chatAccount, String str) {
        this.arg$1 = chatAccount;
        this.arg$2 = str;
    }

    public static Runnable lambdaFactory$(ChatAccount chatAccount, String str) {
        return new ChatController$$Lambda$37(chatAccount, str);
    }

    /**
     * Null captured values are passed through unchecked.
     */
    public void run() {
        ChatController._lambda$markVoiceMessagesAsReadById$34(this.arg$1, this.arg$2);
    }
}
