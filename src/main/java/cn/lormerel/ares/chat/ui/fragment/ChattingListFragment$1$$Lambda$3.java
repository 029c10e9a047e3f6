/*
 * Holds the callback and a msgId String; run() passes both to
 * ChattingListFragment$1._lambda$sendMessageSuccess$2. A fresh instance comes from every
 * lambdaFactory$ call.
 */
package cn.lormerel.ares.chat.ui.fragment;

final class ChattingListFragment$1$$Lambda$3 implements Runnable {
    private final ChattingListFragment$1 callback;
    private final String msgId;

    private ChattingListFragment$1$$Lambda$3(ChattingListFragment$1 callback, String msgId) {
        this.callback = callback;
        this.msgId = msgId;
    }

    public static Runnable lambdaFactory$(ChattingListFragment$1 callback, String msgId) {
        return new ChattingListFragment$1$$Lambda$3(callback, msgId);
    }

    @Override
    public void run() {
        ChattingListFragment$1._lambda$sendMessageSuccess$2(callback, msgId);
    }
}
