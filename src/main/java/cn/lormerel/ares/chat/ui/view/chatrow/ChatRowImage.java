/*
 * Renders an image message row. It sizes the picture view from the attachment's stored dimensions
 * and loads the local file through GlideHelper, using the GIF loader when the name ends in ".gif".
 * When the file is not yet on disk and the network is up, it starts a thumbnail download.
 * ChatController reports download events to a listener, which turns each event into a Handler
 * message tagged with the OSS key. DownloadFileHandle applies a message to the progress view only
 * while that key still equals mDownloadObjectKey. A tap on the image either retries the download
 * or opens the image viewer over the adapter's image messages.
 */
package cn.lormerel.ares.chat.ui.view.chatrow;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.callback.ProgressListener;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.model.ChatAttachmentMsg;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.chatenum.ChatAttachmentStateEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatDirectEnum;
import cn.lormerel.ares.chat.ui.adapter.ChattingViewAdapter;
import cn.lormerel.ares.chat.ui.view.ProgressImageView;
import cn.lormerel.ares.chat.util.ImageViewUtil;
import cn.lormerel.ares.framework.glide.GlideHelper;
import cn.lormerel.ares.framework.util.DialogHelper;
import cn.lormerel.ares.framework.util.NetUtil;

import org.apache.commons.lang3.StringUtils;

public class ChatRowImage extends ChatRowFile {

    /**
     * Event codes passed from the download listener to DownloadFileHandle; success, failure and
     * cancel are all handled the same way.
     */
    private static final int DOWNLOAD_IMAGE_START = 0x0;
    private static final int DOWNLOAD_IMAGE_PROGRESS = 0x1;
    private static final int DOWNLOAD_IMAGE_FAILED = 0x2;
    private static final int DOWNLOAD_IMAGE_SUCCESS = 0x3;
    private static final int DOWNLOAD_IMAGE_CANCLE = 0x4;

    /**
     * Bundle key for the OSS object key that a download event belongs to.
     */
    private static final String BUNDLE_KEY_OSSKEY = "oss_key";

    protected ProgressImageView mProgressImageView;
    /**
     * Key of the download this row is following; DownloadFileHandle drops any event that carries a
     * different key.
     */
    private String mDownloadObjectKey;

    public ChatRowImage(Context context, int mViewType, ChatAccount mAccount, ChatMessage message, int position, ChattingViewAdapter adapter) {
        super(context, mViewType, mAccount, message, position, adapter);
    }

    @Override
    protected void onInflatView(int mViewType) {
        // View type 4 inflates the received-picture layout and any other value inflates the sent
        // one, so the Receive and Send subclasses do not pick the layout themselves.
        inflater.inflate(mViewType == 4 ? R.layout.item_chat_row_received_picture : R.layout.item_chat_row_sent_picture, this);
    }

    @Override
    protected void onFindViewById() {
        mProgressImageView = (ProgressImageView) findViewById(R.id.imageView_chatting_picture);
    }

    @Override
    protected void onBindView() {
        // Received messages, and messages from the same account, switch the view to type 1;
        // nothing here sets any other type.
        if (message.getDirect() == ChatDirectEnum.RECEIVE || message.getFromSameAccount()) {
            mProgressImageView.setType(1);
        }

        ChatAttachmentMsg chatAttachment = message.getAttachment();
        if (chatAttachment != null) {

            // Recorded at bind time and updated by downloadImage once it appends "_small";
            // download events are matched against this value.
            mDownloadObjectKey = chatAttachment.getAttachmentOSSObjectKey();
            float imgWidth = chatAttachment == null ? 0 : chatAttachment.getImageWidth();
            float imgHight = chatAttachment == null ? 0 : chatAttachment.getImageHeight();
            // Index 0 of the result is the display width and index 1 is the display height.
            float[] images = ImageViewUtil.countImageViewSize(imgWidth, imgHight);
            float mNewWidth = images[0];
            float mNewHight = images[1];
            ImageViewUtil.resetImageViewSize(context, mProgressImageView, mNewWidth, mNewHight);

            String fileLocalPath = chatAttachment.getAttachmentLocalPath();
            chatAttachment.getAttachmentChecksum();

            // A missing file turns on the progress overlay. When offline, binding stops here, so
            // Glide loading and handleSendMessage are skipped; progress resets to 0 only if the
            // attachment was never downloaded and has no local path.
            if (!isFileDowned(chatAttachment)) {
                mProgressImageView.setDrawing(true);
                if (!NetUtil.isActive(context)) {
                    if (chatAttachment.getAttachmentState() == ChatAttachmentStateEnum.NO_DOWNLOAD
                            && fileLocalPath == null) {
                        mProgressImageView.setProgress(0);
                    }

                    return;
                } else {
                    // When online, the download starts and binding continues with the attachment's
                    // current state.
                    downloadImage(mAccount, message);
                }
            }

            // Only an uploaded or downloaded attachment that has a local path is shown as
            // complete; every other case resets progress to 0 and keeps the overlay on.
            if ((chatAttachment.getAttachmentState() == ChatAttachmentStateEnum.UPLOAD_SUCCESSED || chatAttachment.getAttachmentState() == ChatAttachmentStateEnum.DOWNLOAD_SUCCESSED)
                    && fileLocalPath != null) {
                mProgressImageView.setProgress(100);
                mProgressImageView.setDrawing(false);
            } else {
                mProgressImageView.setProgress(0);
                mProgressImageView.setDrawing(true);
            }

            // A null name, or a name ending in anything other than ".gif", takes the still-image
            // loader.
            if (chatAttachment.getAttachmentName() != null && chatAttachment.getAttachmentName().endsWith(".gif")) {
                GlideHelper.getInstance().displyGifImage(context, mProgressImageView, fileLocalPath);
            } else {
                GlideHelper.getInstance().displyImage(context, mProgressImageView, fileLocalPath);
            }

            // Reached only when the file is already on disk or a download has just been started.
            handleSendMessage();
        }
    }

    @Override
    protected void onUpdateView() {
        super.onUpdateView();
    }

    @Override
    protected void onBubbleClick() {
        ChatAttachmentMsg chatAttachment = message.getAttachment();
        if (chatAttachment != null) {
            // If the file is not downloaded, a tap retries the download, or shows the
            // no-connection dialog when offline, which requires the context to be an Activity. If
            // it is downloaded, the tap opens the viewer with the adapter's image messages and
            // this attachment.
            if (!isFileDowned(chatAttachment)) {
                // This check compares the sender to the account email, whereas onBindView uses
                // getFromSameAccount.
                if (message.getDirect() == ChatDirectEnum.RECEIVE || message.getSender().equals(mAccount.getEmail())) {
                    mProgressImageView.setType(1);
                }

                if (!NetUtil.isActive(context)) {
                    DialogHelper.getInstance().showNoConnectedDialog((Activity) context);
                } else {
                    downloadImage(mAccount, message);
                }
            } else {
                ChatHelper.displayImages(context, mAccount.getUuid(), adapter.getImageChatMessage(), chatAttachment);
            }

        }
    }

    private void downloadImage(ChatAccount account, ChatMessage message) {
        // Each download gets its own Handler, created on the calling thread's Looper, so listener
        // callbacks from any thread are replayed there in order.
        final DownloadFileHandle handle = new DownloadFileHandle();
        ChatAttachmentMsg chatAttachmentMsg = message.getAttachment();
        // Download the thumbnail rather than the full image
        if (chatAttachmentMsg.getAttachmentOSSObjectKey() != null
                && !chatAttachmentMsg.getAttachmentOSSObjectKey().endsWith("_small")) {
            chatAttachmentMsg.setAttachmentOSSObjectKey(chatAttachmentMsg.getAttachmentOSSObjectKey() + "_small");
        }
        // Set after the suffix is added, so the handler matches events that carry the thumbnail
        // key.
        mDownloadObjectKey = chatAttachmentMsg.getAttachmentOSSObjectKey();

        // Each callback only packs the event code, the OSS key and, for progress, the progress
        // value into a Message; every view change happens in DownloadFileHandle.
        ChatController.getInstance(context).downloadChatAttachment(account, message, new ProgressListener() {

            @Override
            public void onStart(String ossKey) {
                Message msg = Message.obtain();
                msg.what = DOWNLOAD_IMAGE_START;
                Bundle b = new Bundle();
                b.putCharSequence(BUNDLE_KEY_OSSKEY, ossKey);
                msg.setData(b);
                handle.sendMessage(msg);
            }

            @Override
            public void onProgress(String ossKey, int progress) {
                Message msg = Message.obtain();
                msg.what = DOWNLOAD_IMAGE_PROGRESS;
                Bundle b = new Bundle();
                b.putCharSequence(BUNDLE_KEY_OSSKEY, ossKey);
                b.putInt("progress", progress);
                msg.setData(b);
                handle.sendMessage(msg);
            }

            @Override
            public void onFinished(String ossKey, ChatAttachmentMsg attachment) {
                Message msg = Message.obtain();
                msg.what = DOWNLOAD_IMAGE_SUCCESS;
                Bundle b = new Bundle();
                b.putCharSequence(BUNDLE_KEY_OSSKEY, ossKey);
                msg.setData(b);
                handle.sendMessage(msg);
            }

            @Override
            public void onCancle(String ossKey) {
                Message msg = Message.obtain();
                msg.what = DOWNLOAD_IMAGE_CANCLE;
                Bundle b = new Bundle();
                b.putCharSequence(BUNDLE_KEY_OSSKEY, ossKey);
                msg.setData(b);
                handle.sendMessage(msg);
            }

            @Override
            public void onError(String ossKey) {
                Message msg = Message.obtain();
                msg.what = DOWNLOAD_IMAGE_FAILED;
                Bundle b = new Bundle();
                b.putCharSequence(BUNDLE_KEY_OSSKEY, ossKey);
                msg.setData(b);
                handle.sendMessage(msg);
            }
        });
    }

    class DownloadFileHandle extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String osskey = msg.getData().getString(BUNDLE_KEY_OSSKEY);

            // Ignore events for a download that no longer belongs to this row
            if (!StringUtils.equals(osskey, mDownloadObjectKey)) {
                return;
            }

            // Start and progress keep the overlay drawn. A terminal event hides it without
            // touching the progress value, so a failed download keeps its last value.
            switch (msg.what) {
                case DOWNLOAD_IMAGE_START:
                    mProgressImageView.setDrawing(true);
                    break;
                case DOWNLOAD_IMAGE_PROGRESS:
                    mProgressImageView.setDrawing(true);
                    int progress = msg.getData().getInt("progress");
                    mProgressImageView.setProgress(progress);
                    break;
                case DOWNLOAD_IMAGE_SUCCESS:
                case DOWNLOAD_IMAGE_FAILED:
                case DOWNLOAD_IMAGE_CANCLE:
                    mProgressImageView.setDrawing(false);
                    break;
            }
        }
    }
}
