/*
 * Captures a controller, an account, a string and two String arrays, then forwards them to
 * ChatController._lambda$banGroupMember$47.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;

final class ChatController$$Lambda$50 implements Runnable {
    private final ChatController arg$1;
    private final ChatAccount arg$2;
    private final String arg$3;
    private final String[] arg$4;
    private final String[] arg$5;

    private ChatController$$Lambda$50(ChatController chatController, ChatAccount chatAccount, String str, String[] strArr, String[] strArr2) {
        this.arg$1 = chatController;
        this.arg$2 = chatAccount;
        this.arg$3 = str;
        // Both arrays are stored as references without copying, and because they have the same
        // type, passing them in the wrong order at the factory call would compile but swap their
        // roles in the forwarded call.
        this.arg$4 = strArr;
        this.arg$5 = strArr2;
    }

    public static Runnable lambdaFactory$(ChatController chatController, ChatAccount chatAccount, String str, String[] strArr, String[] strArr2) {
        return new ChatController$$Lambda$50(chatController, chatAccount, str, strArr, strArr2);
    }

    public void run() {
        ChatController._lambda$banGroupMember$47(this.arg$1, this.arg$2, this.arg$3, this.arg$4, this.arg$5);
    }
}
