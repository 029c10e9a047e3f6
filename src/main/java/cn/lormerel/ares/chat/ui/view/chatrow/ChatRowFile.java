/*
 * Renders a chat row for a file attachment: its icon, name, size and transfer status. A tap
 * downloads the file or opens the local copy, and the cancel icon stops a download or an upload.
 * Binding reads the message's attachment into the views and caches its storage object key.
 * Download callbacks write the new state into the adapter's item and forward each event through a
 * Handler. The Handler updates the views only when the event's key matches the cached key.
 * Send-state indicators inherited from the base row are set from the message state at bind time.
 */
package cn.lormerel.ares.chat.ui.view.chatrow;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.callback.ProgressListener;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.model.ChatAttachmentMsg;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.chatenum.ChatAttachmentStateEnum;
import cn.lormerel.ares.chat.ui.adapter.ChattingViewAdapter;
import cn.lormerel.ares.chat.util.ToastUtil;
import cn.lormerel.ares.framework.util.AttachmentUtil;
import cn.lormerel.ares.framework.util.DialogHelper;
import cn.lormerel.ares.framework.util.FileUtil;
import cn.lormerel.ares.framework.view.NumberProgressBar;
import cn.lormerel.chat.keyboard.util.FileUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class ChatRowFile extends BaseChatRow {

    /**
     * Bundle key under which every download event carries its object key, compared in
     * DownloadFileHandle against mDownloadObjectKey.
     */
    private static final String BUNDLE_KEY_OSSKEY = "oss_key";

    /**
     * Message.what codes for download events, posted by the listener in downloadFile and switched
     * on in DownloadFileHandle.
     */
    private static final int DOWNLOAD_FILE_START = 0;

    private static final int DOWNLOAD_FILE_PROGRESS = 1;

    private static final int DOWNLOAD_FILE_FAILED = 2;

    private static final int DOWNLOAD_FILE_SUCCESS = 3;

    private static final int DOWNLOAD_FILE_CANCLE = 4;

    /**
     * Attachment of the bound message; when it is null, onBindView returns early and a bubble tap
     * only shows a toast.
     */
    private ChatAttachmentMsg chatAttachment;

    /**
     * Object key of the bound attachment, reset on every onBindView. The handler drops events
     * carrying any other key, so a row rebound to a different message ignores the earlier
     * download's updates.
     */
    private String mDownloadObjectKey;

    protected TextView mFileNameTextView;

    protected TextView mFileSizeTextView;

    protected TextView mFileStatusTextView;

    protected ImageView mFileLogoImageView;

    protected ImageView mCancleImage;

    protected ImageView mFileMenuImageView;

    protected NumberProgressBar mFileProgress;

    public ChatRowFile(Context context, int flag, ChatAccount account, ChatMessage msg, int position, ChattingViewAdapter adapter) {
        super(context, flag, account, msg, position, adapter);
    }

    @Override
    protected void onInflatView(int flag) {
        // view type 6 is a received file row
        inflater.inflate(flag == 6 ? R.layout.item_chat_row_received_file : R.layout.item_chat_row_sent_file, this);
    }

    @Override
    protected void onFindViewById() {

        mFileLogoImageView = (ImageView)findViewById(R.id.imageView_chatting_file_logo);
        mFileNameTextView = (TextView)findViewById(R.id.textView_chatting_file_name);
        mFileSizeTextView = (TextView)findViewById(R.id.textView_chatting_file_size);
        mFileStatusTextView = (TextView)findViewById(R.id.textView_chatting_file_status);
        mCancleImage = (ImageView) findViewById(R.id.imageView_chatting_file_cancel);
        mFileMenuImageView = (ImageView) findViewById(R.id.imageView_chatting_file_menu);
        mFileProgress = (NumberProgressBar) findViewById(R.id.progress);
    }

    /**
     * Returns false, meaning a download should start, when the state is NO_DOWNLOAD or
     * DOWNLOAD_FAILED or no local path is recorded, unless the state is DOWNLOADING. For example,
     * DOWNLOADING with a null path yields true, so a tap during a download does not start a second
     * one. UPLOAD_FAILED with a path also yields true.
     */
    protected boolean isFileDowned(ChatAttachmentMsg attachment) {
        boolean downed = true;
        if((attachment.getAttachmentState() == ChatAttachmentStateEnum.NO_DOWNLOAD
                || attachment.getAttachmentState() == ChatAttachmentStateEnum.DOWNLOAD_FAILED
                || attachment.getAttachmentLocalPath() == null)
                && attachment.getAttachmentState() != ChatAttachmentStateEnum.DOWNLOADING){
            downed = false;
        }
        return downed;
    }

    @Override
    protected void onBindView() {
        chatAttachment = message.getAttachment();
        // Without an attachment the row's views keep whatever they showed before, and no cancel
        // listener is set.
        if(chatAttachment == null){
            return;
        }
        mDownloadObjectKey = chatAttachment.getAttachmentOSSObjectKey();
        mCancleImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null local path makes the cancel act on a download; otherwise it acts on an
                // upload. The state is set before the controller call, so a rebind shows the row
                // as not downloaded or not uploaded.
                if(chatAttachment.getAttachmentLocalPath() == null){
                    chatAttachment.setAttachmentState(ChatAttachmentStateEnum.NO_DOWNLOAD);
                    //下载，取消
                    ChatController.getInstance(context).cancelDownloadFile(mAccount, chatAttachment);
                }else{
                    // Re-reads the attachment from the message and skips the cancel if it is now
                    // null.
                    ChatAttachmentMsg attachment = message.getAttachment();
                    if(attachment != null){
                        attachment.setAttachmentState(ChatAttachmentStateEnum.NO_UPLOAD);
                        ChatController.getInstance(context).cancelUploadFile(mAccount, attachment);
                    }
                    //上传，取消
                }
            }
        });
        mFileLogoImageView.setImageBitmap(AttachmentUtil.getInstance(context).getAttachmentIcon(chatAttachment.getAttachmentName(),false));
        mFileNameTextView.setText(chatAttachment.getAttachmentName());
        mFileSizeTextView.setText(FileUtil.getFileSize(chatAttachment.getAttachmentLength()));
        // File status is drawn first, then the send indicators from the message state.
        updateViewAttachmentState(chatAttachment);
        handleSendMessage();
    }

    /**
     * Two separate if-chains map download states and then upload states onto status text, cancel
     * icon and progress bar. A state is a single enum value, so at most one branch of both chains
     * runs, and any other state leaves the views unchanged. Only DOWNLOADING shows the cancel icon
     * and the progress bar.
     */
    private void updateViewAttachmentState(ChatAttachmentMsg chatAttachment) {
        String path = chatAttachment.getAttachmentLocalPath();
        String checkSum = chatAttachment.getAttachmentChecksum();
        if(chatAttachment.getAttachmentState() == ChatAttachmentStateEnum.NO_DOWNLOAD){
            mFileStatusTextView.setText(R.string.chatting_file_no_download);
            mCancleImage.setVisibility(View.INVISIBLE);
            mFileProgress.setVisibility(View.GONE);
        }else if(chatAttachment.getAttachmentState() == ChatAttachmentStateEnum.DOWNLOADING){
            mFileStatusTextView.setText(R.string.chatting_file_dowanloading);
            mCancleImage.setVisibility(View.VISIBLE);
            mFileProgress.setVisibility(View.VISIBLE);
            // The bar starts from the running task's progress, looked up by object key, instead of
            // always starting at zero.
            int progress = getTaskProgress(chatAttachment.getAttachmentOSSObjectKey());
            mFileProgress.setProgress(progress);
        }else if(chatAttachment.getAttachmentState() == ChatAttachmentStateEnum.DOWNLOAD_FAILED){
            mFileStatusTextView.setText(R.string.chatting_file_dowanload_failed);
            mCancleImage.setVisibility(View.INVISIBLE);
            mFileProgress.setVisibility(View.GONE);
        }else if(chatAttachment.getAttachmentState() == ChatAttachmentStateEnum.DOWNLOAD_SUCCESSED){
            mFileStatusTextView.setText(R.string.chatting_file_download_or_upload_success);
            mCancleImage.setVisibility(View.INVISIBLE);
            mFileProgress.setVisibility(View.GONE);
        }
        if(chatAttachment.getAttachmentState() == ChatAttachmentStateEnum.NO_UPLOAD){
            mFileStatusTextView.setText(R.string.chatting_file_no_upload);
            mFileProgress.setVisibility(View.GONE);
            mCancleImage.setVisibility(View.INVISIBLE);
        }else if(chatAttachment.getAttachmentState() == ChatAttachmentStateEnum.UPLOADING){
            mFileStatusTextView.setText(R.string.chatting_file_uploading);
            mFileProgress.setVisibility(View.GONE);
            mCancleImage.setVisibility(View.INVISIBLE);
        }else if(chatAttachment.getAttachmentState() == ChatAttachmentStateEnum.UPLOAD_FAILED){
            mFileStatusTextView.setText(R.string.chatting_file_upload_failed);
            mFileProgress.setVisibility(View.GONE);
            mCancleImage.setVisibility(View.INVISIBLE);
        }else if(chatAttachment.getAttachmentState() == ChatAttachmentStateEnum.UPLOAD_SUCCESSED){
            mFileStatusTextView.setText(R.string.chatting_file_download_or_upload_success);
            mFileProgress.setVisibility(View.GONE);
            mCancleImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * SUCCESS hides all three base indicators, and INPROGRESS shows the progress bar and
     * percentage. FAIL and every other state show only the status view. Each view may be null and
     * is then skipped.
     */
    protected void handleSendMessage() {
        switch (message.getMessageState()) {
            case SUCCESS:
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                if (percentageView != null) {
                    percentageView.setVisibility(View.INVISIBLE);
                }
                if (statusView != null) {
                    statusView.setVisibility(View.INVISIBLE);
                }
                break;
            case FAIL:
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                if (percentageView != null) {
                    percentageView.setVisibility(View.INVISIBLE);
                }
                if (statusView != null) {
                    statusView.setVisibility(View.VISIBLE);
                }
                break;
            case INPROGRESS:
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                if (percentageView != null) {
                    percentageView.setVisibility(View.VISIBLE);
                }
                if (statusView != null) {
                    statusView.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                if (percentageView != null) {
                    percentageView.setVisibility(View.INVISIBLE);
                }
                if (statusView != null) {
                    statusView.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    protected void onUpdateView() {
        // Notifies the whole adapter, so every visible row is rebound, not just this one.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onBubbleClick() {
        if(chatAttachment == null){
            ToastUtil.showToast(context,context.getString(R.string.file_does_not_exist));
            return;
        }

        // Not downloaded (see isFileDowned) starts a download; otherwise the recorded local path
        // is opened.
        if(!isFileDowned(chatAttachment)) {
            downloadFile(mAccount,message);
        } else {
            String fileName = chatAttachment.getAttachmentLocalPath();
            // A null path here, as in the DOWNLOADING case, makes the tap do nothing.
            if(fileName != null){
                File file = new File(fileName);
                if(file!=null&&file.exists()){
                    FileUtils.openFile(activity,file,chatAttachment.getAttachmentName());
                } else {
                    // A path is recorded but the file is gone, so the user is asked whether to
                    // download it again.
                    showRedownloadDialog(mAccount,message);
                }
            }

        }
    }

    private void showRedownloadDialog(final ChatAccount mAccount, final ChatMessage message) {
        String title = context.getString(R.string.dialog_tips);
        String content = context.getString(R.string.dialog_file_nofound_and_redownload);
        String confirmStr = context.getString(R.string.sure);
        String cancleStr = context.getString(R.string.dialog_cancel);

        // The cast requires the row's context to be an Activity. The confirm button restarts the
        // download, and the cancel button only dismisses.
        DialogHelper.getInstance().showDialog((Activity)context, title, content, confirmStr, cancleStr, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                downloadFile(mAccount, message);
            }
        }, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        });
    }

    private void downloadFile(final ChatAccount mAccount, final ChatMessage message) {
        // A new handler is created per download on the calling thread, normally the UI thread of
        // the tap. Listener events, on whatever thread the controller calls them, then reach the
        // views through that thread's queue.
        final DownloadFileHandle handle = new DownloadFileHandle();
        ChatController.getInstance(context).downloadChatAttachment(mAccount, message, new ProgressListener() {
            @Override
            public void onStart(String ObjectKey) {
                // State is written into the adapter's item at this row's position, so a later bind
                // through updateViewAttachmentState reflects it.
                adapter.getItem(position).getAttachment().setAttachmentState(ChatAttachmentStateEnum.DOWNLOADING);
                Message message = Message.obtain();
                message.what = DOWNLOAD_FILE_START;
                Bundle bundle = new Bundle();
                bundle.putCharSequence(BUNDLE_KEY_OSSKEY, ObjectKey);
                message.setData(bundle);
                handle.sendMessage(message);
            }

            @Override
            public void onProgress(String ObjectKey, int percent) {
                Message message = Message.obtain();
                message.what = DOWNLOAD_FILE_PROGRESS;
                Bundle bundle = new Bundle();
                bundle.putCharSequence(BUNDLE_KEY_OSSKEY, ObjectKey);
                // The percentage travels under the "progress" key that DownloadFileHandle reads
                // back.
                bundle.putInt("progress", percent);
                message.setData(bundle);
                handle.sendMessage(message);
            }

            @Override
            public void onFinished(String ObjectKey, ChatAttachmentMsg attachment) {
                adapter.getItem(position).getAttachment().setAttachmentState(ChatAttachmentStateEnum.DOWNLOAD_SUCCESSED);
                Message message = Message.obtain();
                message.what = DOWNLOAD_FILE_SUCCESS;
                Bundle bundle = new Bundle();
                bundle.putCharSequence(BUNDLE_KEY_OSSKEY, ObjectKey);
                message.setData(bundle);
                handle.sendMessage(message);
            }

            @Override
            public void onCancle(String ObjectKey) {
                // A cancelled download is stored as DOWNLOAD_FAILED, so isFileDowned returns false
                // and the next tap downloads again. The handler meanwhile shows the not-downloaded
                // text.
                adapter.getItem(position).getAttachment().setAttachmentState(ChatAttachmentStateEnum.DOWNLOAD_FAILED);
                Message message = Message.obtain();
                message.what = DOWNLOAD_FILE_CANCLE;
                Bundle bundle = new Bundle();
                bundle.putCharSequence(BUNDLE_KEY_OSSKEY,ObjectKey);
                message.setData(bundle);
                handle.sendMessage(message);
            }

            @Override
            public void onError(String objectKey) {
                adapter.getItem(position).getAttachment().setAttachmentState(ChatAttachmentStateEnum.DOWNLOAD_FAILED);
                Message message = Message.obtain();
                message.what = DOWNLOAD_FILE_FAILED;
                Bundle bundle = new Bundle();
                bundle.putCharSequence(BUNDLE_KEY_OSSKEY,objectKey);
                message.setData(bundle);
                handle.sendMessage(message);
            }
        });
    }

    /**
     * Applies download events to this row's views on the thread whose Looper it was created on.
     */
    class DownloadFileHandle extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String osskey = msg.getData().getString(BUNDLE_KEY_OSSKEY);
            // StringUtils.equals treats two nulls as equal and a single null as unequal.
            if (StringUtils.equals(osskey, mDownloadObjectKey)) {
                switch (msg.what) {
                    case DOWNLOAD_FILE_START:
                        mFileStatusTextView.setText(R.string.chatting_file_dowanloading);
                        // The cancel icon, bar reset and bar visibility are queued on the bar's
                        // view queue, so they run after this message is handled.
                        mFileProgress.post(new Runnable() {
                            @Override
                            public void run() {
                                mCancleImage.setVisibility(View.VISIBLE);
                                mFileProgress.setProgress(0);
                                mFileProgress.setVisibility(View.VISIBLE);
                            }
                        });
                        break;
                    case DOWNLOAD_FILE_PROGRESS:
                        int progress = msg.getData().getInt("progress");
                        // Every progress event also makes the bar visible before setting the
                        // percentage.
                        mFileProgress.setVisibility(View.VISIBLE);
                        mFileProgress.setProgress(progress);
                        break;
                    case DOWNLOAD_FILE_SUCCESS:
                        mCancleImage.setVisibility(View.INVISIBLE);
                        mFileProgress.setVisibility(View.GONE);
                        mFileStatusTextView.setText(R.string.chatting_file_download_or_upload_success);
                        break;
                    case DOWNLOAD_FILE_FAILED:
                        mCancleImage.setVisibility(View.INVISIBLE);
                        mFileProgress.setVisibility(View.GONE);
                        mFileStatusTextView.setText(R.string.chatting_file_dowanload_failed);
                        break;
                    case DOWNLOAD_FILE_CANCLE:
                        mCancleImage.setVisibility(View.INVISIBLE);
                        mFileProgress.setVisibility(View.GONE);
                        mFileStatusTextView.setText(R.string.chatting_file_no_download);
                        break;
                }
            }
        }
    }

}
