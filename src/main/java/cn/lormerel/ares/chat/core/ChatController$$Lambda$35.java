/*
 * Holds a controller and an account and, when run, hands both to
 * ChatController._lambda$cancelAllFileDownload$32 in that order.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;

final class ChatController$$Lambda$35 implements Runnable {
    private final ChatController arg$1;
    private final ChatAccount arg$2;

    private ChatController$$Lambda$35(ChatController chatController, ChatAccount chatAccount) {
        this.arg$1 = chatController;
        this.arg$2 = chatAccount;
    }

    public static Runnable lambdaFactory$(ChatController chatController, ChatAccount chatAccount) {
        return new ChatController$$Lambda$35(chatController, chatAccount);
    }

    /**
     * Every call to run repeats the forwarded call with the same two captured references, since
     * nothing is reset between runs.
     */
    public void run() {
        ChatController._lambda$cancelAllFileDownload$32(this.arg$1, this.arg$2);
    }
}
