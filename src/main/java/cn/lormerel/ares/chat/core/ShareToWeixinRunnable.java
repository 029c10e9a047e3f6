/*
 * Wraps ChatController.lambdaShareToWeixin in a Runnable; create keeps the controller, callback
 * and content string, and run forwards them in that order.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.callback.ChatControllerCallBack;

final class ShareToWeixinRunnable implements Runnable {

    private final ChatController controller;
    private final ChatControllerCallBack callback;
    private final String content;

    private ShareToWeixinRunnable(ChatController controller, ChatControllerCallBack callback, String content) {
        this.controller = controller;
        this.callback = callback;
        this.content = content;
    }

    public static Runnable create(ChatController controller, ChatControllerCallBack callback, String content) {
        return new ShareToWeixinRunnable(controller, callback, content);
    }

    @Override
    public void run() {
        // Here the callback comes before content, unlike most sibling runnables, which put the
        // callback last.
        ChatController.lambdaShareToWeixin(controller, callback, content);
    }
}
