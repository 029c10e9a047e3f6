/*
 * Captures the callback, a msgId and a long time so that run() can call
 * ChattingListFragment$1._lambda$sendMessageTimeSuccess$1 with all three.
 */
package cn.lormerel.ares.chat.ui.fragment;

final class ChattingListFragment$1$$Lambda$2 implements Runnable {
    private final ChattingListFragment$1 callback;
    private final String msgId;
    /**
     * Stored as a primitive long, so the value is fixed when lambdaFactory$ is called and cannot
     * be null.
     */
    private final long time;

    private ChattingListFragment$1$$Lambda$2(ChattingListFragment$1 callback, String msgId, long time) {
        this.callback = callback;
        this.msgId = msgId;
        this.time = time;
    }

    public static Runnable lambdaFactory$(ChattingListFragment$1 callback, String msgId, long time) {
        return new ChattingListFragment$1$$Lambda$2(callback, msgId, time);
    }

    @Override
    public void run() {
        ChattingListFragment$1._lambda$sendMessageTimeSuccess$1(callback, msgId, time);
    }
}
