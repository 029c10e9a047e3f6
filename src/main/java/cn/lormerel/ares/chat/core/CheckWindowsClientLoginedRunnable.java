/*
 * Packages ChatController.lambdaCheckWindowsClientLogined for one ChatAccount as a Runnable;
 * create stores the controller and account, and run forwards both.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;

final class CheckWindowsClientLoginedRunnable implements Runnable {

    private final ChatController controller;
    private final ChatAccount account;

    private CheckWindowsClientLoginedRunnable(ChatController controller, ChatAccount account) {
        this.controller = controller;
        this.account = account;
    }

    public static Runnable create(ChatController controller, ChatAccount account) {
        return new CheckWindowsClientLoginedRunnable(controller, account);
    }

    @Override
    public void run() {
        // The account is not checked for null here.
        ChatController.lambdaCheckWindowsClientLogined(controller, account);
    }
}
