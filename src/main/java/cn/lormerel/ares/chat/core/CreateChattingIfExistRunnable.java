/*
 * Defers ChatController.lambdaCreateChattingIfExist by bundling the controller, account, id,
 * CreateChattingCallback, member array and title, so that run can forward them together. The
 * callback comes before members and title in create, and run keeps that same order.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.callback.CreateChattingCallback;

final class CreateChattingIfExistRunnable implements Runnable {

    private final ChatController controller;
    private final ChatAccount account;
    private final String id;
    private final CreateChattingCallback callback;
    /**
     * Stored as the same array object, so edits made to it before run takes effect are visible to
     * the controller.
     */
    private final String[] members;
    private final String title;

    private CreateChattingIfExistRunnable(ChatController controller,
            ChatAccount account,
            String id,
            CreateChattingCallback callback,
            String[] members,
            String title) {
        this.controller = controller;
        this.account = account;
        this.id = id;
        this.callback = callback;
        this.members = members;
        this.title = title;
    }

    public static Runnable create(ChatController controller,
            ChatAccount account,
            String id,
            CreateChattingCallback callback,
            String[] members,
            String title) {
        return new CreateChattingIfExistRunnable(controller, account, id, callback, members, title);
    }

    @Override
    public void run() {
        ChatController.lambdaCreateChattingIfExist(controller, account, id, callback, members, title);
    }
}
