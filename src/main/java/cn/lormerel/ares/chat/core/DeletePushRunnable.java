/*
 * Wraps ChatController.lambdaDeletePush in a Runnable, keeping uid, type and token as given until
 * run forwards them.
 */
package cn.lormerel.ares.chat.core;

final class DeletePushRunnable implements Runnable {

    private final ChatController controller;
    private final String uid;
    private final String type;
    private final String token;

    private DeletePushRunnable(ChatController controller, String uid, String type, String token) {
        this.controller = controller;
        this.uid = uid;
        this.type = type;
        this.token = token;
    }

    public static Runnable create(ChatController controller, String uid, String type, String token) {
        return new DeletePushRunnable(controller, uid, type, token);
    }

    @Override
    public void run() {
        // All three strings are passed unchecked; null or empty values are left for the controller
        // to handle.
        ChatController.lambdaDeletePush(controller, uid, type, token);
    }
}
