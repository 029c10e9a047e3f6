/*
 * Packages one call to ChatController.lambdaSetConversationDeleteState as a Runnable, so that the
 * call can be handed to an executor or thread and run later. create captures the controller,
 * account, conversation id, chat type, callback and state in final fields, and run passes them on
 * unchanged and in the same order.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;

final class ConversationDeleteStateRunnable implements Runnable {

    private final ChatController controller;
    private final ChatAccount account;
    private final String conversationId;
    private final ChatTypeEnum chatType;
    private final ChatControllerCallBack callback;
    /**
     * Passed through as is; no range check is made here, so any int reaches the controller.
     */
    private final int state;

    /**
     * Private, so instances come only from create.
     */
    private ConversationDeleteStateRunnable(ChatController controller,
            ChatAccount account,
            String conversationId,
            ChatTypeEnum chatType,
            ChatControllerCallBack callback,
            int state) {
        this.controller = controller;
        this.account = account;
        this.conversationId = conversationId;
        this.chatType = chatType;
        this.callback = callback;
        this.state = state;
    }

    public static Runnable create(ChatController controller,
            ChatAccount account,
            String conversationId,
            ChatTypeEnum chatType,
            ChatControllerCallBack callback,
            int state) {
        return new ConversationDeleteStateRunnable(controller, account, conversationId, chatType, callback, state);
    }

    @Override
    public void run() {
        ChatController.lambdaSetConversationDeleteState(controller, account, conversationId, chatType, callback, state);
    }
}
