/*
 * Captures a controller, an account, a string and a ban flag, and forwards them to
 * ChatController._lambda$banGroup$46 on run.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;

final class ChatController$$Lambda$49 implements Runnable {
    private final ChatController arg$1;
    private final ChatAccount arg$2;
    private final String arg$3;
    private final boolean arg$4;

    private ChatController$$Lambda$49(ChatController chatController, ChatAccount chatAccount, String str, boolean ban) {
        this.arg$1 = chatController;
        this.arg$2 = chatAccount;
        this.arg$3 = str;
        // The flag is a primitive copied at construction, so one instance always forwards the same
        // true or false value; the other value needs a new Runnable.
        this.arg$4 = ban;
    }

    public static Runnable lambdaFactory$(ChatController chatController, ChatAccount chatAccount, String str, boolean ban) {
        return new ChatController$$Lambda$49(chatController, chatAccount, str, ban);
    }

    public void run() {
        ChatController._lambda$banGroup$46(this.arg$1, this.arg$2, this.arg$3, this.arg$4);
    }
}
