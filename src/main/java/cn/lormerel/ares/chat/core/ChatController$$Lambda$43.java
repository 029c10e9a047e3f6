/*
 * Packages five values (controller, account, string, boolean and callback) into a Runnable that
 * forwards them to ChatController._lambda$asynloadGroupInfo$40.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;

final class ChatController$$Lambda$43 implements Runnable {
    private final ChatController arg$1;
    private final ChatAccount arg$2;
    private final String arg$3;
    /**
     * The flag is fixed when the factory is called.
     */
    private final boolean arg$4;
    /**
     * The callback is held by reference and handed on to the forwarded call; this class never
     * invokes it itself.
     */
    private final ChatControllerCallBack arg$5;

    private ChatController$$Lambda$43(ChatController chatController, ChatAccount chatAccount, String str, boolean flag, ChatControllerCallBack chatControllerCallBack) {
        this.arg$1 = chatController;
        this.arg$2 = chatAccount;
        this.arg$3 = str;
        this.arg$4 = flag;
        this.arg$5 = chatControllerCallBack;
    }

    public static Runnable lambdaFactory$(ChatController chatController, ChatAccount chatAccount, String str, boolean flag, ChatControllerCallBack chatControllerCallBack) {
        return new ChatController$$Lambda$43(chatController, chatAccount, str, flag, chatControllerCallBack);
    }

    /**
     * Arguments are passed in the order they were captured, so the constructor and this call must
     * change together if the target's parameters change.
     */
    public void run() {
        ChatController._lambda$asynloadGroupInfo$40(this.arg$1, this.arg$2, this.arg$3, this.arg$4, this.arg$5);
    }
}
