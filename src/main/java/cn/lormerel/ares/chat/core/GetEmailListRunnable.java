/*
 * Defers ChatController.lambdaGetEmailList for one controller. run takes no other input, so every
 * instance made for the same controller makes the same call and returns nothing to its caller.
 */
package cn.lormerel.ares.chat.core;

final class GetEmailListRunnable implements Runnable {

    private final ChatController controller;

    private GetEmailListRunnable(ChatController controller) {
        this.controller = controller;
    }

    public static Runnable create(ChatController controller) {
        return new GetEmailListRunnable(controller);
    }

    @Override
    public void run() {
        ChatController.lambdaGetEmailList(controller);
    }
}
