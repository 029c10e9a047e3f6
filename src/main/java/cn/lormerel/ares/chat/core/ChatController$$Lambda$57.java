/*
 * Captures six values (controller, account, string, ChatTypeEnum, an int and a callback) and
 * forwards them in that order to ChatController._lambda$setStickedState$54 on run.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;

final class ChatController$$Lambda$57 implements Runnable {
    private final ChatController arg$1;
    private final ChatAccount arg$2;
    private final String arg$3;
    private final ChatTypeEnum arg$4;
    /**
     * The int is copied at construction and forwarded without any range check, so this class
     * places no limit on its value.
     */
    private final int arg$5;
    /**
     * The callback is passed on, not invoked here.
     */
    private final ChatControllerCallBack arg$6;

    private ChatController$$Lambda$57(ChatController chatController, ChatAccount chatAccount, String str, ChatTypeEnum chatTypeEnum, int state, ChatControllerCallBack chatControllerCallBack) {
        this.arg$1 = chatController;
        this.arg$2 = chatAccount;
        this.arg$3 = str;
        this.arg$4 = chatTypeEnum;
        this.arg$5 = state;
        this.arg$6 = chatControllerCallBack;
    }

    public static Runnable lambdaFactory$(ChatController chatController, ChatAccount chatAccount, String str, ChatTypeEnum chatTypeEnum, int state, ChatControllerCallBack chatControllerCallBack) {
        return new ChatController$$Lambda$57(chatController, chatAccount, str, chatTypeEnum, state, chatControllerCallBack);
    }

    /**
     * Changing the target's parameter list means changing the fields, the constructor, the factory
     * and this call together, since all four rely on the same order.
     */
    public void run() {
        ChatController._lambda$setStickedState$54(this.arg$1, this.arg$2, this.arg$3, this.arg$4, this.arg$5, this.arg$6);
    }
}
