/*
 * Captures the callback and a whole ChatMessage, then on run() calls
 * ChattingListFragment$1._lambda$sendMessageFail$4 with both. Unlike
 * ChattingListFragment$1$$Lambda$4, it passes the message object rather than a msgId String.
 */
package cn.lormerel.ares.chat.ui.fragment;

import cn.lormerel.ares.chat.model.ChatMessage;

final class ChattingListFragment$1$$Lambda$5 implements Runnable {
    private final ChattingListFragment$1 callback;
    private final ChatMessage message;

    private ChattingListFragment$1$$Lambda$5(ChattingListFragment$1 callback, ChatMessage message) {
        this.callback = callback;
        this.message = message;
    }

    public static Runnable lambdaFactory$(ChattingListFragment$1 callback, ChatMessage message) {
        return new ChattingListFragment$1$$Lambda$5(callback, message);
    }

    @Override
    public void run() {
        ChattingListFragment$1._lambda$sendMessageFail$4(callback, message);
    }
}
