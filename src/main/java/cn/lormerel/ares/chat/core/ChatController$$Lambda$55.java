/*
 * Captures a string, a flag, an account and a HandleImageCallback, and on run forwards them to
 * ChatController._lambda$handleSendImage$52.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.callback.HandleImageCallback;

final class ChatController$$Lambda$55 implements Runnable {
    /**
     * Unlike most of these wrappers, no controller is captured, and the string comes first rather
     * than the account.
     */
    private final String arg$1;
    private final boolean arg$2;
    private final ChatAccount arg$3;
    private final HandleImageCallback arg$4;

    private ChatController$$Lambda$55(String str, boolean flag, ChatAccount chatAccount, HandleImageCallback handleImageCallback) {
        this.arg$1 = str;
        this.arg$2 = flag;
        this.arg$3 = chatAccount;
        // The callback is only stored and passed on; this class never calls it.
        this.arg$4 = handleImageCallback;
    }

    public static Runnable lambdaFactory$(String str, boolean flag, ChatAccount chatAccount, HandleImageCallback handleImageCallback) {
        return new ChatController$$Lambda$55(str, flag, chatAccount, handleImageCallback);
    }

    public void run() {
        ChatController._lambda$handleSendImage$52(this.arg$1, this.arg$2, this.arg$3, this.arg$4);
    }
}
