/*
 * Runnable whose only state is the ChattingListFragment$1 callback; run() passes it to
 * ChattingListFragment$1._lambda$deleteOrLeaveGroupSuccess$14. This target is not the $13 target
 * reached through ChattingListFragment$1$$Lambda$14.
 */
package cn.lormerel.ares.chat.ui.fragment;

final class ChattingListFragment$1$$Lambda$15 implements Runnable {
    private final ChattingListFragment$1 callback;

    private ChattingListFragment$1$$Lambda$15(ChattingListFragment$1 callback) {
        this.callback = callback;
    }

    public static Runnable lambdaFactory$(ChattingListFragment$1 callback) {
        return new ChattingListFragment$1$$Lambda$15(callback);
    }

    @Override
    public void run() {
        ChattingListFragment$1._lambda$deleteOrLeaveGroupSuccess$14(callback);
    }
}
