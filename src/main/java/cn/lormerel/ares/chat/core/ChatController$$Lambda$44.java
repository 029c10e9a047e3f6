/*
 * Captures a controller, an account, a GroupCmdEnum and a Group, and on run forwards them to
 * ChatController._lambda$deleteOrLeaveGroup$41.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.model.Group;
import cn.lormerel.ares.chat.model.chatenum.GroupCmdEnum;

final class ChatController$$Lambda$44 implements Runnable {
    private final ChatController arg$1;
    private final ChatAccount arg$2;
    /**
     * The enum constant chosen by the caller travels unchanged to the forwarded call, and this
     * class does not branch on it.
     */
    private final GroupCmdEnum arg$3;
    private final Group arg$4;

    private ChatController$$Lambda$44(ChatController chatController, ChatAccount chatAccount, GroupCmdEnum groupCmdEnum, Group group) {
        this.arg$1 = chatController;
        this.arg$2 = chatAccount;
        this.arg$3 = groupCmdEnum;
        // The Group is held by reference, so edits to it before run are visible to the forwarded
        // call.
        this.arg$4 = group;
    }

    public static Runnable lambdaFactory$(ChatController chatController, ChatAccount chatAccount, GroupCmdEnum groupCmdEnum, Group group) {
        return new ChatController$$Lambda$44(chatController, chatAccount, groupCmdEnum, group);
    }

    public void run() {
        ChatController._lambda$deleteOrLeaveGroup$41(this.arg$1, this.arg$2, this.arg$3, this.arg$4);
    }
}
