/*
 * Holds a controller and an account and forwards them to
 * ChatController._lambda$cancelAllFileUpload$33 when run.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;

final class ChatController$$Lambda$36 implements Runnable {
    private final ChatController arg$1;
    private final ChatAccount arg$2;

    private ChatController$$Lambda$36(ChatController chatController, ChatAccount chatAccount) {
        this.arg$1 = chatController;
        this.arg$2 = chatAccount;
    }

    /**
     * The values are fixed at this point, so a different account needs a new Runnable from this
     * factory rather than reuse of an old one.
     */
    public static Runnable lambdaFactory$(ChatController chatController, ChatAccount chatAccount) {
        return new ChatController$$Lambda$36(chatController, chatAccount);
    }

    public void run() {
        ChatController._lambda$cancelAllFileUpload$33(this.arg$1, this.arg$2);
    }
}
