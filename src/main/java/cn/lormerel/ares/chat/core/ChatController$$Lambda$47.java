/*
 * Holds a controller, an account, a Group and a String array until run, then passes them to
 * ChatController._lambda$addGroupMembers$44.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.model.Group;

final class ChatController$$Lambda$47 implements Runnable {
    private final ChatController arg$1;
    private final ChatAccount arg$2;
    private final Group arg$3;
    private final String[] arg$4;

    private ChatController$$Lambda$47(ChatController chatController, ChatAccount chatAccount, Group group, String[] strArr) {
        this.arg$1 = chatController;
        this.arg$2 = chatAccount;
        this.arg$3 = group;
        // The array itself is stored, not a copy, so writing into its elements after the factory
        // call changes what the forwarded call sees; an empty or null array is passed on
        // unchanged.
        this.arg$4 = strArr;
    }

    public static Runnable lambdaFactory$(ChatController chatController, ChatAccount chatAccount, Group group, String[] strArr) {
        return new ChatController$$Lambda$47(chatController, chatAccount, group, strArr);
    }

    public void run() {
        ChatController._lambda$addGroupMembers$44(this.arg$1, this.arg$2, this.arg$3, this.arg$4);
    }
}
