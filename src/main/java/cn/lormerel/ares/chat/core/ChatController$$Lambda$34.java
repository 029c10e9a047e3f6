/*
 * Defers a call to ChatController._lambda$cancelDownloadFile$31 by holding a controller, an
 * account and an attachment message until run is invoked.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.model.ChatAttachmentMsg;

final class ChatController$$Lambda$34 implements Runnable {
    /**
     * The controller is passed as an ordinary first argument because the target method is static,
     * so it must be the controller that owns this work.
     */
    private final ChatController arg$1;
    private final ChatAccount arg$2;
    private final ChatAttachmentMsg arg$3;

    private ChatController$$Lambda$34(ChatController chatController, ChatAccount chatAccount, ChatAttachmentMsg chatAttachmentMsg) {
        this.arg$1 = chatController;
        this.arg$2 = chatAccount;
        this.arg$3 = chatAttachmentMsg;
    }

    public static Runnable lambdaFactory$(ChatController chatController, ChatAccount chatAccount, ChatAttachmentMsg chatAttachmentMsg) {
        return new ChatController$$Lambda$34(chatController, chatAccount, chatAttachmentMsg);
    }

    public void run() {
        ChatController._lambda$cancelDownloadFile$31(this.arg$1, this.arg$2, this.arg$3);
    }
}
