/*
 * Packages ChatController.lambdaAdTabVisibleChanged as a Runnable: the controller and Account
 * captured by create are passed on unchanged when run executes.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.account.Account;

final class AdTabVisibleChangedRunnable implements Runnable {

    private final ChatController controller;
    private final Account account;

    private AdTabVisibleChangedRunnable(ChatController controller, Account account) {
        this.controller = controller;
        this.account = account;
    }

    public static Runnable create(ChatController controller, Account account) {
        return new AdTabVisibleChangedRunnable(controller, account);
    }

    @Override
    public void run() {
        // Runs on whatever thread executes this Runnable, not on the thread that called create.
        ChatController.lambdaAdTabVisibleChanged(controller, account);
    }
}
