/*
 * Runnable with only the ChattingListFragment$1 callback as state. run() hands it to
 * ChattingListFragment$1._lambda$deleteGroupSuccess$6, and every lambdaFactory$ call creates a new
 * instance.
 */
package cn.lormerel.ares.chat.ui.fragment;

final class ChattingListFragment$1$$Lambda$7 implements Runnable {
    private final ChattingListFragment$1 callback;

    private ChattingListFragment$1$$Lambda$7(ChattingListFragment$1 callback) {
        this.callback = callback;
    }

    public static Runnable lambdaFactory$(ChattingListFragment$1 callback) {
        return new ChattingListFragment$1$$Lambda$7(callback);
    }

    @Override
    public void run() {
        ChattingListFragment$1._lambda$deleteGroupSuccess$6(callback);
    }
}
