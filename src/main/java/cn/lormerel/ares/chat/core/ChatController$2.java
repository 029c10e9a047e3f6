/*
 * Receives the result of uploading a chat message's attachment to object storage and drives that
 * message's fate. A finished upload whose eTag matches the attachment's MD5 marks the attachment
 * uploaded, saves it, and sends the message over the single-chat or group topic. A mismatch or an
 * upload error marks the message and the attachment as failed and tells failure listeners. Both
 * end paths then remove the upload from the controller's uploader and task maps under
 * mUploadTaskLock, keyed by attachment id.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.callback.ProgressListener;
import cn.lormerel.ares.chat.core.mqtt.TopicHelper;
import cn.lormerel.ares.chat.core.mqtt.listener.IMqttTopic;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.model.ChatAttachmentMsg;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.chatenum.ChatAttachmentStateEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatSendStatusEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.oss.upload.OSSFileUploadCallback;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;

class ChatController$2 implements OSSFileUploadCallback {
    final ChatController chatController;
    final ProgressListener progressListener;
    final ChatAttachmentMsg chatAttachment;
    final ChatAccount account;
    final ChatMessage chatMessage;

    /**
     * The listener may be null; every use of it is guarded.
     */
    ChatController$2(ChatController chatController, ProgressListener progressListener, ChatAttachmentMsg chatAttachmentMsg, ChatAccount chatAccount, ChatMessage chatMessage) {
        this.chatController = chatController;
        this.progressListener = progressListener;
        this.chatAttachment = chatAttachmentMsg;
        this.account = chatAccount;
        this.chatMessage = chatMessage;
    }

    /**
     * Progress is forwarded as is, with no local store update.
     */
    public void onProgress(String objectKey, int byteCount) {
        if (this.progressListener != null) {
            this.progressListener.onProgress(objectKey, byteCount);
        }
    }

    public void onFinished(String objectKey, String eTag) {
        // The eTag is lowercased before comparing, so an upper-case hex digest still equals a
        // lower-case stored MD5; the stored checksum keeps the original case.
        if (eTag.toLowerCase().equals(this.chatAttachment.getAttachmentMd5())) {
            try {
                ChatLocalStore chatLocalStore = ChatLocalStore.getInstance(this.account, ChatController.mContext);
                // The state is written onto the message's own attachment object, which is the one
                // saved and sent, not the instance used for the MD5 check.
                ChatAttachmentMsg chatAttachment = this.chatMessage.getAttachment();
                chatAttachment.setAttachmentState(ChatAttachmentStateEnum.UPLOAD_SUCCESSED);
                chatAttachment.setAttachmentChecksum(eTag);
                chatLocalStore.saveOrUpdateAttachment(chatAttachment);
                // Single chats get a topic from sender and receiver; any other chat type is sent
                // on the group chat topic built from the receiver, which is the group id.
                IMqttTopic iMqttTopic = this.chatMessage.getChatType() == ChatTypeEnum.CHAT_SINGLE ? TopicHelper.getSingleChatTopic(this.chatMessage.getSender(), this.chatMessage.getReceiver()) : TopicHelper.createTopic("lormerel/group/%1$s/%2$s/chat", this.chatMessage.getReceiver());
                // The message goes out only after the attachment has been saved as uploaded.
                this.chatController.sendMessage(this.account, iMqttTopic, this.chatMessage);
                if (this.progressListener != null) {
                    this.progressListener.onFinished(objectKey, chatAttachment);
                }
            } catch (LormeRelException e) {
                e.printStackTrace();
            }
        } else {
            try {
                ChatLocalStore chatLocalStore = ChatLocalStore.getInstance(this.account, ChatController.mContext);
                // A checksum mismatch is treated as a failed send: the message state becomes FAIL
                // and listeners get the message id.
                this.chatController.updataChatMessageSendState(chatLocalStore, this.chatMessage.getConversationId(), this.chatMessage.getMsgId(), ChatSendStatusEnum.FAIL);
                ChatAttachmentMsg chatAttachment = this.chatMessage.getAttachment();
                chatAttachment.setAttachmentState(ChatAttachmentStateEnum.UPLOAD_FAILED);
                chatLocalStore.saveOrUpdateAttachment(chatAttachment);
                for (ChatControllerCallBack back : this.chatController.getCallbacks(null)) {
                    back.sendMessageFail(this.chatMessage.getMsgId());
                }
            } catch (LormeRelException e) {
                e.printStackTrace();
            }
        }
        // Runs after either branch, so a finished upload is always dropped from both maps when its
        // attachment has an id.
        ChatAttachmentMsg chatAttachment = this.chatMessage.getAttachment();
        String tag = chatAttachment.getAttachmentId();
        if (tag != null) {
            // Both maps are changed inside one lock so other users of that lock never see one map
            // updated without the other.
            synchronized (this.chatController.mUploadTaskLock) {
                this.chatController.mUploaderMap.remove(tag);
                this.chatController.mUploadTask.remove(tag);
            }
        }
    }

    /**
     * Reports the error to the progress listener first, before any store access that might throw.
     */
    public void onError(String objectKey, ClientException clientExcepion, ServiceException serviceException) {
        if (this.progressListener != null) {
            this.progressListener.onError(objectKey);
        }
        try {
            ChatLocalStore chatLocalStore = ChatLocalStore.getInstance(this.account, ChatController.mContext);
            this.chatController.updataChatMessageSendState(chatLocalStore, this.chatMessage.getConversationId(), this.chatMessage.getMsgId(), ChatSendStatusEnum.FAIL);
            ChatAttachmentMsg chatAttachment = this.chatMessage.getAttachment();
            chatAttachment.setAttachmentState(ChatAttachmentStateEnum.UPLOAD_FAILED);
            // A cancelled upload is saved as NO_UPLOAD instead of UPLOAD_FAILED, while the message
            // itself is still marked FAIL.
            if (clientExcepion != null && clientExcepion.isCanceledException()) {
                chatAttachment.setAttachmentState(ChatAttachmentStateEnum.NO_UPLOAD);
            }
            chatLocalStore.saveOrUpdateAttachment(chatAttachment);
            // This path passes the whole message to sendMessageFail, while the checksum mismatch
            // path passes only its id.
            for (ChatControllerCallBack back : this.chatController.getCallbacks(null)) {
                back.sendMessageFail(this.chatMessage);
            }
        } catch (LormeRelException e) {
            e.printStackTrace();
        }
        // Cleanup runs even when the store update above threw, so a failed upload never stays in
        // the task maps.
        ChatAttachmentMsg chatAttachment = this.chatMessage.getAttachment();
        String tag = chatAttachment.getAttachmentId();
        if (tag != null) {
            synchronized (this.chatController.mUploadTaskLock) {
                this.chatController.mUploaderMap.remove(tag);
                this.chatController.mUploadTask.remove(tag);
            }
        }
    }
}
