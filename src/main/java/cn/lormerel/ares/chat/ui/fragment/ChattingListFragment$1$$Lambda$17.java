/*
 * Runnable capturing the callback and a groupName String. run() forwards them to
 * ChattingListFragment$1._lambda$changeGroupNameSuccess$16, so the target receives the name that
 * was passed to lambdaFactory$.
 */
package cn.lormerel.ares.chat.ui.fragment;

final class ChattingListFragment$1$$Lambda$17 implements Runnable {
    private final ChattingListFragment$1 callback;
    private final String groupName;

    private ChattingListFragment$1$$Lambda$17(ChattingListFragment$1 callback, String groupName) {
        this.callback = callback;
        this.groupName = groupName;
    }

    public static Runnable lambdaFactory$(ChattingListFragment$1 callback, String groupName) {
        return new ChattingListFragment$1$$Lambda$17(callback, groupName);
    }

    @Override
    public void run() {
        ChattingListFragment$1._lambda$changeGroupNameSuccess$16(callback, groupName);
    }
}
