/*
 * Defers ChatController.lambdaCreateChatHistory, carrying the controller, an Android Context, uid,
 * title, content and callback from create to run. The Context stays in a field as long as the
 * Runnable is reachable, so a queued instance keeps that Context reachable too.
 */
package cn.lormerel.ares.chat.core;

import android.content.Context;

import cn.lormerel.ares.chat.callback.ChatControllerCallBack;

final class CreateChatHistoryRunnable implements Runnable {

    private final ChatController controller;
    private final Context context;
    private final String uid;
    private final String title;
    private final String content;
    private final ChatControllerCallBack callback;

    private CreateChatHistoryRunnable(ChatController controller,
            Context context,
            String uid,
            String title,
            String content,
            ChatControllerCallBack callback) {
        this.controller = controller;
        this.context = context;
        this.uid = uid;
        this.title = title;
        this.content = content;
        this.callback = callback;
    }

    public static Runnable create(ChatController controller,
            Context context,
            String uid,
            String title,
            String content,
            ChatControllerCallBack callback) {
        return new CreateChatHistoryRunnable(controller, context, uid, title, content, callback);
    }

    @Override
    public void run() {
        // Arguments go in the order context, uid, title, content, callback.
        ChatController.lambdaCreateChatHistory(controller, context, uid, title, content, callback);
    }
}
