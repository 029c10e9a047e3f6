/*
 * Keeps one ChattingListFragment$1 callback and, on run(), passes it alone to
 * ChattingListFragment$1._lambda$repealChatMessageFailed$18. Each lambdaFactory$ call builds a
 * separate instance.
 */
package cn.lormerel.ares.chat.ui.fragment;

final class ChattingListFragment$1$$Lambda$19 implements Runnable {
    private final ChattingListFragment$1 callback;

    private ChattingListFragment$1$$Lambda$19(ChattingListFragment$1 callback) {
        this.callback = callback;
    }

    public static Runnable lambdaFactory$(ChattingListFragment$1 callback) {
        return new ChattingListFragment$1$$Lambda$19(callback);
    }

    @Override
    public void run() {
        ChattingListFragment$1._lambda$repealChatMessageFailed$18(callback);
    }
}
