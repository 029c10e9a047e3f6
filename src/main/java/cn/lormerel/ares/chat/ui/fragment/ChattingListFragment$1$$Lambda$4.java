/*
 * Runnable carrying a callback and a msgId String to
 * ChattingListFragment$1._lambda$sendMessageFail$3. ChattingListFragment$1$$Lambda$5 instead sends
 * a ChatMessage to _lambda$sendMessageFail$4.
 */
package cn.lormerel.ares.chat.ui.fragment;

final class ChattingListFragment$1$$Lambda$4 implements Runnable {
    private final ChattingListFragment$1 callback;
    private final String msgId;

    private ChattingListFragment$1$$Lambda$4(ChattingListFragment$1 callback, String msgId) {
        this.callback = callback;
        this.msgId = msgId;
    }

    public static Runnable lambdaFactory$(ChattingListFragment$1 callback, String msgId) {
        return new ChattingListFragment$1$$Lambda$4(callback, msgId);
    }

    @Override
    public void run() {
        ChattingListFragment$1._lambda$sendMessageFail$3(callback, msgId);
    }
}
