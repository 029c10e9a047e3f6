/*
 * Runnable with no captured state that calls the static
 * ChattingListFragment$1._lambda$addGroupMemberSuccess$17. lambdaFactory$ returns the one shared
 * instance every time.
 */
package cn.lormerel.ares.chat.ui.fragment;

final class ChattingListFragment$1$$Lambda$18 implements Runnable {
    private static final ChattingListFragment$1$$Lambda$18 instance = new ChattingListFragment$1$$Lambda$18();

    private ChattingListFragment$1$$Lambda$18() {}

    public static Runnable lambdaFactory$() {
        return instance;
    }

    @Override
    public void run() {
        ChattingListFragment$1._lambda$addGroupMemberSuccess$17();
    }
}
