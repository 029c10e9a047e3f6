/*
 * Captures a controller, an account, a string and two String arrays, then forwards them to
 * ChatController._lambda$updateAdmin$49.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;

final class ChatController$$Lambda$52 implements Runnable {
    private final ChatController arg$1;
    private final ChatAccount arg$2;
    private final String arg$3;
    private final String[] arg$4;
    private final String[] arg$5;

    private ChatController$$Lambda$52(ChatController chatController, ChatAccount chatAccount, String str, String[] strArr, String[] strArr2) {
        this.arg$1 = chatController;
        this.arg$2 = chatAccount;
        this.arg$3 = str;
        // The arrays are kept by reference, so if a caller reuses one array for both parameters,
        // the forwarded call gets the same object twice.
        this.arg$4 = strArr;
        this.arg$5 = strArr2;
    }

    public static Runnable lambdaFactory$(ChatController chatController, ChatAccount chatAccount, String str, String[] strArr, String[] strArr2) {
        return new ChatController$$Lambda$52(chatController, chatAccount, str, strArr, strArr2);
    }

    /**
     * Any exception from the forwarded call escapes run uncaught.
     */
    public void run() {
        ChatController._lambda$updateAdmin$49(this.arg$1, this.arg$2, this.arg$3, this.arg$4, this.arg$5);
    }
}
