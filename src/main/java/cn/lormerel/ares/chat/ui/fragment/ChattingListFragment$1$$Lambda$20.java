/*
 * Runnable that binds the callback to a Group and calls
 * ChattingListFragment$1._lambda$onGroupBanInfoUpdate$19 with both on run(). The Group reference
 * is stored exactly as it was passed to lambdaFactory$.
 */
package cn.lormerel.ares.chat.ui.fragment;

import cn.lormerel.ares.chat.model.Group;

final class ChattingListFragment$1$$Lambda$20 implements Runnable {
    private final ChattingListFragment$1 callback;
    private final Group group;

    private ChattingListFragment$1$$Lambda$20(ChattingListFragment$1 callback, Group group) {
        this.callback = callback;
        this.group = group;
    }

    public static Runnable lambdaFactory$(ChattingListFragment$1 callback, Group group) {
        return new ChattingListFragment$1$$Lambda$20(callback, group);
    }

    @Override
    public void run() {
        ChattingListFragment$1._lambda$onGroupBanInfoUpdate$19(callback, group);
    }
}
