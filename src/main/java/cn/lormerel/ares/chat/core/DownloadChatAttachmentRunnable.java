/*
 * Packages ChatController.lambdaDownloadChatAttachment as a Runnable, so a download of the
 * attachment of one ChatMessage can be started off the calling thread. create stores the
 * controller, account, message and ProgressListener, and run forwards them in that order.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.callback.ProgressListener;
import cn.lormerel.ares.chat.model.ChatMessage;

final class DownloadChatAttachmentRunnable implements Runnable {

    private final ChatController controller;
    private final ChatAccount account;
    private final ChatMessage message;
    /**
     * Stored as given; no null check is made here.
     */
    private final ProgressListener listener;

    private DownloadChatAttachmentRunnable(ChatController controller,
            ChatAccount account,
            ChatMessage message,
            ProgressListener listener) {
        this.controller = controller;
        this.account = account;
        this.message = message;
        this.listener = listener;
    }

    public static Runnable create(ChatController controller,
            ChatAccount account,
            ChatMessage message,
            ProgressListener listener) {
        return new DownloadChatAttachmentRunnable(controller, account, message, listener);
    }

    @Override
    public void run() {
        ChatController.lambdaDownloadChatAttachment(controller, account, message, listener);
    }
}
