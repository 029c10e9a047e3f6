/*
 * Runnable holding only the ChattingListFragment$1 callback. run() hands it to
 * ChattingListFragment$1._lambda$deleteChatMessageByMsgIdFailed$11, so no message id reaches that
 * target.
 */
package cn.lormerel.ares.chat.ui.fragment;

final class ChattingListFragment$1$$Lambda$12 implements Runnable {
    private final ChattingListFragment$1 callback;

    private ChattingListFragment$1$$Lambda$12(ChattingListFragment$1 callback) {
        this.callback = callback;
    }

    public static Runnable lambdaFactory$(ChattingListFragment$1 callback) {
        return new ChattingListFragment$1$$Lambda$12(callback);
    }

    @Override
    public void run() {
        ChattingListFragment$1._lambda$deleteChatMessageByMsgIdFailed$11(callback);
    }
}
