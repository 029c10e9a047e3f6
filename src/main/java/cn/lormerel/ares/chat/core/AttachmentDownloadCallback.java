/*
 * Receives the progress and outcome events of an OSS download of one chat attachment and applies
 * them to the controller, the local store and listeners. On finish or error it updates the
 * ChatAttachmentMsg state in ChatLocalStore and clears the entries for this attachment from
 * mDownloadTask and mDownloadMap under mDownloadTaskLock. It then notifies every
 * ChatControllerCallBack from getCallbacks(null). A task found cancelled at finish is cleared
 * without saving and reported only as a cancel.
 */
package cn.lormerel.ares.chat.core;

import android.util.Log;

import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.callback.ProgressListener;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.model.ChatAttachmentMsg;
import cn.lormerel.ares.chat.model.chatenum.ChatAttachmentStateEnum;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.log.MLog;
import cn.lormerel.ares.framework.oss.download.OSSFileDownloadCallback;
import cn.lormerel.ares.framework.util.FileUtil;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;

import java.io.File;

class AttachmentDownloadCallback implements OSSFileDownloadCallback {

    /**
     * Used as the key for removal from mDownloadMap and mDownloadTask; the attachmentId parameter
     * of each event is used for progress and listener calls.
     */
    final String attachmentId;
    final String msgId;
    final ChatAttachmentMsg chatAttachment;
    final ProgressListener progressListener;
    final ChatController controller;
    final ChatLocalStore chatLocalStore;


    AttachmentDownloadCallback(ChatController controller,
            ProgressListener listener,
            String attachmentId, ChatAttachmentMsg msg,
            ChatLocalStore chatLocalStore, String msgId) {
        this.controller = controller;
        this.progressListener = listener;
        this.attachmentId = attachmentId;
        this.chatAttachment = msg;
        this.chatLocalStore = chatLocalStore;
        this.msgId = msgId;
    }

    @Override
    public void onStart(String attachmentId) {
        if (progressListener != null) {
            progressListener.onStart(attachmentId);
        }
    }

    @Override
    public void onProgress(String attachmentId, int curRatio) {
        // Controller progress is updated even when no listener is set.
        controller.updateDownLoadTaskProgress(attachmentId, curRatio);
        if (progressListener != null) {
            progressListener.onProgress(attachmentId, curRatio);
        }
    }

    @Override
    public void onFinished(String attachmentId, File file) {
        MLog.d("onResponse :" + file.getAbsolutePath());
        controller.removeDownLoadTaskProgress(attachmentId);
        boolean saved = false;
        try {
            // The cancel check and the map removals run as one step relative to other holders of
            // this lock.
            synchronized (controller.mDownloadTaskLock) {
                OSSAsyncTask downloader = (OSSAsyncTask) controller.mDownloadMap.get(this.attachmentId);
                // A download that finishes after being cancelled is discarded: the path is not
                // saved, the state is not changed, and the global callbacks are not told.
                if (downloader != null && downloader.isCanceled()) {
                    controller.mDownloadTask.remove(this.attachmentId);
                    controller.mDownloadMap.remove(this.attachmentId);
                    if (progressListener != null) {
                        progressListener.onCancle(attachmentId);
                    }
                    return;
                }
                chatAttachment.setAttachmentLocalPath(file.getAbsolutePath());
                chatAttachment.setAttachmentMd5(FileUtil.aliOSSMD5Str(file));
                chatAttachment.setAttachmentState(ChatAttachmentStateEnum.DOWNLOAD_SUCCESSED);
                chatLocalStore.saveOrUpdateAttachment(chatAttachment);
                controller.mDownloadTask.remove(this.attachmentId);
                controller.mDownloadMap.remove(this.attachmentId);
                saved = true;
            }

            // The listener and the global callbacks are notified outside the lock.
            if (progressListener != null) {
                progressListener.onFinished(attachmentId, chatAttachment);
            }
            for (ChatControllerCallBack l : controller.getCallbacks(null)) {
                l.loadAttachmentSuccess(msgId, chatAttachment);
            }

        } catch (Exception e) {
            // An exception before the download is saved, such as one from hashing or saving, is
            // handled as a failed download: the state is set to failed, the map entries are
            // cleared and the callbacks are told.
            Log.d("xxx", "" + e);
            if (!saved) {
                onError(attachmentId, null, null);
            }
        }

    }

    @Override
    public void onError(String attachmentId, ClientException clientExcepion, ServiceException serviceException) {
        // There is no cancel check on this path: the in-memory state is always set to
        // DOWNLOAD_FAILED.
        controller.removeDownLoadTaskProgress(attachmentId);
        if (progressListener != null) {
            progressListener.onError(attachmentId);
        }
        MLog.e(">>>downloadFile onError :" + (clientExcepion != null ? clientExcepion.getMessage() : serviceException));
        try {
            synchronized (controller.mDownloadTaskLock) {
                chatAttachment.setAttachmentState(ChatAttachmentStateEnum.DOWNLOAD_FAILED);
                chatLocalStore.saveOrUpdateAttachment(chatAttachment);
                controller.mDownloadTask.remove(this.attachmentId);
                controller.mDownloadMap.remove(this.attachmentId);
            }
        } catch (LormeRelException e) {
        }
        // Reached even if saving the failed state threw, because the catch above swallows
        // LormeRelException.
        for (ChatControllerCallBack l : controller.getCallbacks(null)) {
            l.loadAttachmentFailed(msgId, chatAttachment);
        }
    }

}
