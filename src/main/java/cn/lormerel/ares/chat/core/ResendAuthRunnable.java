/*
 * Defers ChatController.lambdaResendAuth, carrying the controller, account and force flag from
 * create to run.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;

final class ResendAuthRunnable implements Runnable {

    private final ChatController controller;
    private final ChatAccount account;
    /**
     * Captured at creation as a primitive, so later changes at the call site cannot alter the
     * value that run passes.
     */
    private final boolean force;

    private ResendAuthRunnable(ChatController controller, ChatAccount account, boolean force) {
        this.controller = controller;
        this.account = account;
        this.force = force;
    }

    public static Runnable create(ChatController controller, ChatAccount account, boolean force) {
        return new ResendAuthRunnable(controller, account, force);
    }

    @Override
    public void run() {
        ChatController.lambdaResendAuth(controller, account, force);
    }
}
