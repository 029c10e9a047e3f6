/*
 * Wraps ChatController.lambdaCheckUserAuth so the check can be queued; only the controller and a
 * CheckUserAuthCallback are captured, with no account argument.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.callback.CheckUserAuthCallback;

final class CheckUserAuthRunnable implements Runnable {

    private final ChatController controller;
    /**
     * Held by reference and passed to the controller as is; a null callback is not rejected here.
     */
    private final CheckUserAuthCallback callback;

    private CheckUserAuthRunnable(ChatController controller, CheckUserAuthCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    public static Runnable create(ChatController controller, CheckUserAuthCallback callback) {
        return new CheckUserAuthRunnable(controller, callback);
    }

    @Override
    public void run() {
        ChatController.lambdaCheckUserAuth(controller, callback);
    }
}
