/*
 * Wraps a ChattingListFragment and an int position into a Runnable. Instances come only from
 * lambdaFactory$, and run() passes both captured values unchanged to
 * ChattingListFragment._lambda$onClick$0.
 */
package cn.lormerel.ares.chat.ui.fragment;

final class ChattingListFragment$$Lambda$1 implements Runnable {
    private final ChattingListFragment fragment;
    private final int position;

    private ChattingListFragment$$Lambda$1(ChattingListFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    public static Runnable lambdaFactory$(ChattingListFragment fragment, int position) {
        return new ChattingListFragment$$Lambda$1(fragment, position);
    }

    @Override
    public void run() {
        ChattingListFragment._lambda$onClick$0(fragment, position);
    }
}
