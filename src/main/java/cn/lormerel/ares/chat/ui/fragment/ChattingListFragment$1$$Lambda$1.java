/*
 * Packs a ChattingListFragment$1 callback, a message List and two booleans into a Runnable. Its
 * run() calls ChattingListFragment$1._lambda$loadChatMessageListSuccess$0 with these values in
 * constructor order.
 */
package cn.lormerel.ares.chat.ui.fragment;

import java.util.List;

final class ChattingListFragment$1$$Lambda$1 implements Runnable {
    private final ChattingListFragment$1 callback;
    private final List messages;
    /**
     * Both flags are plain booleans that reach the target in the order given to lambdaFactory$.
     * Swapping them at the call site compiles fine but swaps their meaning.
     */
    private final boolean firstFlag;
    private final boolean secondFlag;

    private ChattingListFragment$1$$Lambda$1(ChattingListFragment$1 callback, List messages, boolean firstFlag, boolean secondFlag) {
        this.callback = callback;
        this.messages = messages;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
    }

    public static Runnable lambdaFactory$(ChattingListFragment$1 callback, List messages, boolean firstFlag, boolean secondFlag) {
        return new ChattingListFragment$1$$Lambda$1(callback, messages, firstFlag, secondFlag);
    }

    @Override
    public void run() {
        ChattingListFragment$1._lambda$loadChatMessageListSuccess$0(callback, messages, firstFlag, secondFlag);
    }
}
