/*
 * Carries a ChatTypeEnum, a name and a boolean from lambdaFactory$ to
 * ChattingListFragment$1._lambda$getReceiverNameSuccess$12. run() passes the callback first and
 * then the other values in constructor order.
 */
package cn.lormerel.ares.chat.ui.fragment;

import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;

final class ChattingListFragment$1$$Lambda$13 implements Runnable {
    private final ChattingListFragment$1 callback;
    private final ChatTypeEnum chatType;
    private final String name;
    /**
     * All four fields are final and set once in the constructor, so every run() of one instance
     * passes the same values.
     */
    private final boolean flag;

    private ChattingListFragment$1$$Lambda$13(ChattingListFragment$1 callback, ChatTypeEnum chatType, String name, boolean flag) {
        this.callback = callback;
        this.chatType = chatType;
        this.name = name;
        this.flag = flag;
    }

    public static Runnable lambdaFactory$(ChattingListFragment$1 callback, ChatTypeEnum chatType, String name, boolean flag) {
        return new ChattingListFragment$1$$Lambda$13(callback, chatType, name, flag);
    }

    @Override
    public void run() {
        ChattingListFragment$1._lambda$getReceiverNameSuccess$12(callback, chatType, name, flag);
    }
}
