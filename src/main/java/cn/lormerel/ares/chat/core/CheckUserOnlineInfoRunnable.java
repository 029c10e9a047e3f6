/*
 * Defers ChatController.lambdaCheckUserOnlineInfo, capturing the controller, account, user id and
 * callback so the check can run on another thread. The constructor is private, so create is the
 * only way to build one, and run passes the four values on in the same order.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;

final class CheckUserOnlineInfoRunnable implements Runnable {

    private final ChatController controller;
    private final ChatAccount account;
    /**
     * Passed unchecked; a null or empty id reaches the controller as is.
     */
    private final String userId;
    private final ChatControllerCallBack callback;

    private CheckUserOnlineInfoRunnable(ChatController controller,
            ChatAccount account,
            String userId,
            ChatControllerCallBack callback) {
        this.controller = controller;
        this.account = account;
        this.userId = userId;
        this.callback = callback;
    }

    public static Runnable create(ChatController controller,
            ChatAccount account,
            String userId,
            ChatControllerCallBack callback) {
        return new CheckUserOnlineInfoRunnable(controller, account, userId, callback);
    }

    @Override
    public void run() {
        ChatController.lambdaCheckUserOnlineInfo(controller, account, userId, callback);
    }
}
