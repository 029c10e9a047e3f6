/*
 * Binds the callback, a msgId and a ChatAttachmentMsg into a Runnable that calls
 * ChattingListFragment$1._lambda$loadAttachmentStart$5.
 */
package cn.lormerel.ares.chat.ui.fragment;

import cn.lormerel.ares.chat.model.ChatAttachmentMsg;

final class ChattingListFragment$1$$Lambda$6 implements Runnable {
    private final ChattingListFragment$1 callback;
    private final String msgId;
    /**
     * run() passes the values in constructor order, callback then msgId then attachment.
     * ChattingListFragment$1$$Lambda$8 and ChattingListFragment$1$$Lambda$9 use the same shape for
     * their own targets.
     */
    private final ChatAttachmentMsg attachment;

    private ChattingListFragment$1$$Lambda$6(ChattingListFragment$1 callback, String msgId, ChatAttachmentMsg attachment) {
        this.callback = callback;
        this.msgId = msgId;
        this.attachment = attachment;
    }

    public static Runnable lambdaFactory$(ChattingListFragment$1 callback, String msgId, ChatAttachmentMsg attachment) {
        return new ChattingListFragment$1$$Lambda$6(callback, msgId, attachment);
    }

    @Override
    public void run() {
        ChattingListFragment$1._lambda$loadAttachmentStart$5(callback, msgId, attachment);
    }
}
