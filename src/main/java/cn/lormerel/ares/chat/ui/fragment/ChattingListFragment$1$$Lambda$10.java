/*
 * Runnable that holds off on calling ChattingListFragment$1._lambda$chatMessageArrived$9 for one
 * ChatMessage. lambdaFactory$ captures the callback and the message, and nothing reaches the
 * target until run() is invoked; each invocation repeats the call.
 */
package cn.lormerel.ares.chat.ui.fragment;

import cn.lormerel.ares.chat.model.ChatMessage;

final class ChattingListFragment$1$$Lambda$10 implements Runnable {
    private final ChattingListFragment$1 callback;
    private final ChatMessage message;

    private ChattingListFragment$1$$Lambda$10(ChattingListFragment$1 callback, ChatMessage message) {
        this.callback = callback;
        this.message = message;
    }

    public static Runnable lambdaFactory$(ChattingListFragment$1 callback, ChatMessage message) {
        return new ChattingListFragment$1$$Lambda$10(callback, message);
    }

    @Override
    public void run() {
        ChattingListFragment$1._lambda$chatMessageArrived$9(callback, message);
    }
}
