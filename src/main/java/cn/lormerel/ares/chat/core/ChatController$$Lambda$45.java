/*
 * Holds a controller, an account, a Group and a raw List for a later call to
 * ChatController._lambda$deleteGroupMembers$42.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.model.Group;

import java.util.List;

final class ChatController$$Lambda$45 implements Runnable {
    private final ChatController arg$1;
    private final ChatAccount arg$2;
    private final Group arg$3;
    /**
     * The List is raw and is stored as the same object the caller passed, so adding or removing
     * elements before run changes what the forwarded call receives; no element type is checked
     * here.
     */
    private final List arg$4;

    private ChatController$$Lambda$45(ChatController chatController, ChatAccount chatAccount, Group group, List list) {
        this.arg$1 = chatController;
        this.arg$2 = chatAccount;
        this.arg$3 = group;
        this.arg$4 = list;
    }

    public static Runnable lambdaFactory$(ChatController chatController, ChatAccount chatAccount, Group group, List list) {
        return new ChatController$$Lambda$45(chatController, chatAccount, group, list);
    }

    public void run() {
        ChatController._lambda$deleteGroupMembers$42(this.arg$1, this.arg$2, this.arg$3, this.arg$4);
    }
}
