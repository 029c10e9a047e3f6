/*
 * Binds the callback, a msgId and a ChatAttachmentMsg into a Runnable. Its run() calls
 * ChattingListFragment$1._lambda$loadAttachmentFailed$8 with them.
 */
package cn.lormerel.ares.chat.ui.fragment;

import cn.lormerel.ares.chat.model.ChatAttachmentMsg;

final class ChattingListFragment$1$$Lambda$9 implements Runnable {
    private final ChattingListFragment$1 callback;
    private final String msgId;
    private final ChatAttachmentMsg attachment;

    private ChattingListFragment$1$$Lambda$9(ChattingListFragment$1 callback, String msgId, ChatAttachmentMsg attachment) {
        this.callback = callback;
        this.msgId = msgId;
        this.attachment = attachment;
    }

    public static Runnable lambdaFactory$(ChattingListFragment$1 callback, String msgId, ChatAttachmentMsg attachment) {
        return new ChattingListFragment$1$$Lambda$9(callback, msgId, attachment);
    }

    @Override
    public void run() {
        ChattingListFragment$1._lambda$loadAttachmentFailed$8(callback, msgId, attachment);
    }
}
