/*
 * Packages an account, a string and a callback into a Runnable so the work in
 * ChatController._lambda$getAllMessagesCount$30 can be handed off and run later; run passes the
 * three values back in the order they were captured.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;

final class ChatController$$Lambda$33 implements Runnable {
    private final ChatAccount arg$1;
    private final String arg$2;
    private final ChatControllerCallBack arg$3;

    private ChatController$$Lambda$33(ChatAccount chatAccount, String str, ChatControllerCallBack chatControllerCallBack) {
        this.arg$1 = chatAccount;
        this.arg$2 = str;
        this.arg$3 = chatControllerCallBack;
    }

    /**
     * The constructor is private, so this factory is the only way to build one; no ChatController
     * instance is captured, because the target method is static and takes none.
     */
    public static Runnable lambdaFactory$(ChatAccount chatAccount, String str, ChatControllerCallBack chatControllerCallBack) {
        return new ChatController$$Lambda$33(chatAccount, str, chatControllerCallBack);
    }

    public void run() {
        ChatController._lambda$getAllMessagesCount$30(this.arg$1, this.arg$2, this.arg$3);
    }
}
