/*
 * Wraps ChatController.lambdaAddEmail in a Runnable, storing the controller and ChatAccount from
 * create and forwarding them when run is called.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;

final class AddEmailRunnable implements Runnable {

    private final ChatController controller;
    private final ChatAccount account;

    private AddEmailRunnable(ChatController controller, ChatAccount account) {
        this.controller = controller;
        this.account = account;
    }

    public static Runnable create(ChatController controller, ChatAccount account) {
        return new AddEmailRunnable(controller, account);
    }

    @Override
    public void run() {
        // There is no guard against a repeated run; each call forwards again.
        ChatController.lambdaAddEmail(controller, account);
    }
}
