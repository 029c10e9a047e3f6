/*
 * Runnable that holds one ChattingListFragment, given through lambdaFactory$, and on run() hands
 * it to ChattingListFragment._lambda$null$3. Each factory call builds a new instance.
 */
package cn.lormerel.ares.chat.ui.fragment;

final class ChattingListFragment$$Lambda$11 implements Runnable {
    private final ChattingListFragment fragment;

    private ChattingListFragment$$Lambda$11(ChattingListFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable lambdaFactory$(ChattingListFragment fragment) {
        return new ChattingListFragment$$Lambda$11(fragment);
    }

    @Override
    public void run() {
        ChattingListFragment._lambda$null$3(fragment);
    }
}
