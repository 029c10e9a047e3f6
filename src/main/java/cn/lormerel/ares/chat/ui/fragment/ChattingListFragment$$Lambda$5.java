/*
 * Runnable capturing one ChattingListFragment. run() passes it to
 * ChattingListFragment._lambda$doMultipleChoice$2, and each lambdaFactory$ call returns a fresh
 * instance bound to the given fragment.
 */
package cn.lormerel.ares.chat.ui.fragment;

final class ChattingListFragment$$Lambda$5 implements Runnable {
    private final ChattingListFragment fragment;

    private ChattingListFragment$$Lambda$5(ChattingListFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable lambdaFactory$(ChattingListFragment fragment) {
        return new ChattingListFragment$$Lambda$5(fragment);
    }

    @Override
    public void run() {
        ChattingListFragment._lambda$doMultipleChoice$2(fragment);
    }
}
