/*
 * Wraps ChatController.lambdaGetChatHistory in a Runnable, storing the controller, Context, chat
 * id and callback so the history request happens on whatever thread runs it.
 */
package cn.lormerel.ares.chat.core;

import android.content.Context;

import cn.lormerel.ares.chat.callback.ChatControllerCallBack;

final class GetChatHistoryRunnable implements Runnable {

    private final ChatController controller;
    private final Context context;
    /**
     * Passed through unchecked; an empty or null id reaches the controller as is.
     */
    private final String chatId;
    private final ChatControllerCallBack callback;

    private GetChatHistoryRunnable(ChatController controller,
            Context context,
            String chatId,
            ChatControllerCallBack callback) {
        this.controller = controller;
        this.context = context;
        this.chatId = chatId;
        this.callback = callback;
    }

    public static Runnable create(ChatController controller,
            Context context,
            String chatId,
            ChatControllerCallBack callback) {
        return new GetChatHistoryRunnable(controller, context, chatId, callback);
    }

    @Override
    public void run() {
        // Same order as the parameters of create.
        ChatController.lambdaGetChatHistory(controller, context, chatId, callback);
    }
}
