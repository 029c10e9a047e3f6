/*
 * Captures a controller, a boolean and an account, then forwards them to
 * ChatController._lambda$listLocalConversation$38 on run.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;

final class ChatController$$Lambda$41 implements Runnable {
    private final ChatController arg$1;
    private final boolean arg$2;
    private final ChatAccount arg$3;

    private ChatController$$Lambda$41(ChatController chatController, boolean flag, ChatAccount chatAccount) {
        this.arg$1 = chatController;
        // The boolean is copied by value at factory time, so later changes to the caller's
        // variable do not reach the forwarded call; note that it comes second, ahead of the
        // account.
        this.arg$2 = flag;
        this.arg$3 = chatAccount;
    }

    public static Runnable lambdaFactory$(ChatController chatController, boolean flag, ChatAccount chatAccount) {
        return new ChatController$$Lambda$41(chatController, flag, chatAccount);
    }

    public void run() {
        ChatController._lambda$listLocalConversation$38(this.arg$1, this.arg$2, this.arg$3);
    }
}
