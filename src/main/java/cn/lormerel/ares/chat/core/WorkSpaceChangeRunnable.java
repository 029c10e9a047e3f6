/*
 * Defers ChatController.lambdaWorkSpaceChange for one Account; create stores the controller and
 * account, and run forwards both.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.account.Account;

final class WorkSpaceChangeRunnable implements Runnable {

    private final ChatController controller;
    /**
     * A framework Account, not the ChatAccount that most sibling runnables take.
     */
    private final Account account;

    private WorkSpaceChangeRunnable(ChatController controller, Account account) {
        this.controller = controller;
        this.account = account;
    }

    public static Runnable create(ChatController controller, Account account) {
        return new WorkSpaceChangeRunnable(controller, account);
    }

    @Override
    public void run() {
        ChatController.lambdaWorkSpaceChange(controller, account);
    }
}
