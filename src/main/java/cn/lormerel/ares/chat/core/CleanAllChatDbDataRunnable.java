/*
 * Defers ChatController.lambdaCleanAllChatDbData for one account: create stores the controller and
 * account, and run forwards both unchanged whenever the Runnable is executed.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;

final class CleanAllChatDbDataRunnable implements Runnable {

    private final ChatController controller;
    private final ChatAccount account;

    private CleanAllChatDbDataRunnable(ChatController controller, ChatAccount account) {
        this.controller = controller;
        this.account = account;
    }

    public static Runnable create(ChatController controller, ChatAccount account) {
        return new CleanAllChatDbDataRunnable(controller, account);
    }

    @Override
    public void run() {
        // Nothing is checked here; a null account reaches the controller as is.
        ChatController.lambdaCleanAllChatDbData(controller, account);
    }
}
