/*
 * Defers ChatController.lambdaGetServerSystemTime for one controller; run takes no other input,
 * forwards only that controller and returns nothing.
 */
package cn.lormerel.ares.chat.core;

final class GetServerSystemTimeRunnable implements Runnable {

    private final ChatController controller;

    private GetServerSystemTimeRunnable(ChatController controller) {
        this.controller = controller;
    }

    public static Runnable create(ChatController controller) {
        return new GetServerSystemTimeRunnable(controller);
    }

    @Override
    public void run() {
        ChatController.lambdaGetServerSystemTime(controller);
    }
}
