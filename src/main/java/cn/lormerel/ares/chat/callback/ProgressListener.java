package cn.lormerel.ares.chat.callback;

import cn.lormerel.ares.chat.model.ChatAttachmentMsg;

/**
 * Reports an attachment transfer for each message uid through start, integer progress, finish with
 * the ChatAttachmentMsg, error and cancel events.
 */
public interface ProgressListener {

    void onProgress(String msgUid, int value);

    void onStart(String msgUid);

    void onFinished(String msgUid, ChatAttachmentMsg chatAttachmentMsg);

    void onError(String msgUid);

    void onCancle(String msgUid);
}
