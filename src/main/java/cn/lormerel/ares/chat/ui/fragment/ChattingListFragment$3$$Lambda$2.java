/*
 * Runnable that captures a ChattingListFragment$3 and a Group. When run, it hands both to the
 * static _lambda$getGroupNoticeSuccess$1. Instances come only from lambdaFactory$, since the
 * constructor is private.
 */
package cn.lormerel.ares.chat.ui.fragment;

import cn.lormerel.ares.chat.model.Group;

final class ChattingListFragment$3$$Lambda$2 implements Runnable {
    private final ChattingListFragment$3 owner;
    private final Group group;

    private ChattingListFragment$3$$Lambda$2(ChattingListFragment$3 chattingListFragment$3, Group group) {
        this.owner = chattingListFragment$3;
        this.group = group;
    }

    public static Runnable lambdaFactory$(ChattingListFragment$3 owner, Group group) {
        return new ChattingListFragment$3$$Lambda$2(owner, group);
    }

    @Override
    public void run() {
        ChattingListFragment$3._lambda$getGroupNoticeSuccess$1(this.owner, this.group);
    }
}
