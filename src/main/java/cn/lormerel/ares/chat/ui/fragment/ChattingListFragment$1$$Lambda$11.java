/*
 * Captures a ChattingListFragment$1 and a msgId String so that run() can later call
 * ChattingListFragment$1._lambda$deleteChatMessageByMsgIdSuccess$10 with them. Each lambdaFactory$
 * call makes a new instance.
 */
package cn.lormerel.ares.chat.ui.fragment;

final class ChattingListFragment$1$$Lambda$11 implements Runnable {
    private final ChattingListFragment$1 callback;
    private final String msgId;

    private ChattingListFragment$1$$Lambda$11(ChattingListFragment$1 callback, String msgId) {
        this.callback = callback;
        this.msgId = msgId;
    }

    public static Runnable lambdaFactory$(ChattingListFragment$1 callback, String msgId) {
        return new ChattingListFragment$1$$Lambda$11(callback, msgId);
    }

    @Override
    public void run() {
        ChattingListFragment$1._lambda$deleteChatMessageByMsgIdSuccess$10(callback, msgId);
    }
}
