/*
 * Holds a ChattingListFragment$1 callback and a Group so that run() can call
 * ChattingListFragment$1._lambda$joinGroupSuccess$15 with both. The Group is kept as the same
 * reference that was given to lambdaFactory$.
 */
package cn.lormerel.ares.chat.ui.fragment;

import cn.lormerel.ares.chat.model.Group;

final class ChattingListFragment$1$$Lambda$16 implements Runnable {
    private final ChattingListFragment$1 callback;
    private final Group group;

    private ChattingListFragment$1$$Lambda$16(ChattingListFragment$1 callback, Group group) {
        this.callback = callback;
        this.group = group;
    }

    public static Runnable lambdaFactory$(ChattingListFragment$1 callback, Group group) {
        return new ChattingListFragment$1$$Lambda$16(callback, group);
    }

    @Override
    public void run() {
        ChattingListFragment$1._lambda$joinGroupSuccess$15(callback, group);
    }
}
