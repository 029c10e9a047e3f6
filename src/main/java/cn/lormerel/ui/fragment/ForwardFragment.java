/*
 * Lets the user send one chat message, a list of chat messages, a mail attachment or local
 * document files either to an existing chat conversation, to a chat with contacts picked from a
 * contact screen, or into a new email draft. decodeArguments reads the forward type and its
 * payload; mail attachments come from a static slot in MailAttachmentForwardHelper rather than the
 * arguments. initView and initData build a list headed by the mail and message rows and fill it
 * when ChatController reports the forward conversations to mChatControllerCallBack. A payload
 * without a local file is downloaded behind a progress dialog, and a SureAction then continues the
 * chosen step. Files are copied into the default account's chat file directory and wrapped as FILE
 * chat messages; the controller callback is registered in initData and removed in onDestroyView.
 */
package cn.lormerel.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.lormerel.MailAttachmentForwardHelper;
import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.account.util.UserPermissionUtils;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.callback.CreateChattingCallback;
import cn.lormerel.ares.chat.callback.ProgressListener;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.model.ChatAttachmentMsg;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.model.Group;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.base.BaseFragment;
import cn.lormerel.ares.framework.constant.GlobalConstants;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.file.FileApi;
import cn.lormerel.ares.framework.file.FileTempDir;
import cn.lormerel.ares.framework.log.MLog;
import cn.lormerel.ares.framework.util.DialogHelper;
import cn.lormerel.ares.framework.util.NetUtil;
import cn.lormerel.ares.framework.util.PathUtil;
import cn.lormerel.ares.framework.util.ToastUtil;
import cn.lormerel.ares.framework.view.NumberProgressBar;
import cn.lormerel.ares.framework.view.PinnedSectionListView;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.core.MailProgressCallback;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAttachment;
import cn.lormerel.ares.mail.ui.activity.MailComposeActivity;
import cn.lormerel.ui.adapter.ForwardAdapter;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class ForwardFragment extends BaseFragment {

    /**
     * Argument key for the single ChatMessage, read only when the type is Chat_Message.
     */
    public static final String EXTRA_FORWARD_CHAT_MESSAGE = "forward_chat_message";
    /**
     * Argument key for the ForwardType, stored as a Serializable and read first because it decides
     * which other key is read.
     */
    public static final String EXTRA_FORWARD_TYPE = "forward_type";
    /**
     * Argument key for an ArrayList of ChatMessage, read only for Chat_Message_List.
     */
    public static final String EXTRA_FORWARD_CHAT_MESSAGE_LIST = "forward_chat_message_list";

    /**
     * Argument key for an ArrayList of bare file names that are resolved against
     * GlobalConstants.DOCUMENT_DIR.
     */
    public static final String EXTRA_FORWARD_LOCAL_DOCUMENTS ="forward_local_documents";
    private Account mAccount;
    private Activity mActivity;
    private View mHeadView = null;
    private RelativeLayout mForwordMailLayout;
    private RelativeLayout mForwordMsgLayout;
    private LayoutInflater mLayoutInflater;
    private ForwardAdapter mAdapter;
    private PinnedSectionListView mPinnedSectionListView;
    private ChatController mChatController;
    /**
     * Request code for the contact picker; onActivityResult acts only on results carrying it.
     */
    private static final int REQUEST_CODE_PICK_CONTACT_EMAIL = 202;

    private MaterialDialog mMaterialProgressDialog;

    private MaterialDialog.Builder mMaterialProgressDialogBuilder;

    /**
     * Set in decodeArguments and stays null when the fragment has no arguments.
     */
    private ForwardType forwardType;

    /**
     * The single message sent for Chat_Message and Mail_Attachment. For a mail attachment it stays
     * null until the attachment is downloaded and copied, and needDowloadFile uses that null to
     * detect a pending download.
     */
    private ChatMessage mChatMessage;

    private ArrayList<ChatMessage> mChatMessagesList;

    /**
     * Taken once from MailAttachmentForwardHelper, which is cleared straight after, so the value
     * lives only in this fragment instance.
     */
    private MailAttachmentForwardHelper.MailAttachmentForwardArg mailAttachmentForwardArg;

    private NumberProgressBar mProgressBar;

    private MaterialDialog mMaterialDownloadProgressDialog;

    private MaterialDialog.Builder mMaterialDownloadProgressDialogBuilder;

    private ArrayList<String> localFileList;

    /**
     * One FILE message per local document, built in decodeArguments in the order of localFileList
     * and passed whole to the chat screen by doForward.
     */
    private ArrayList<ChatMessage> localFileMessageList = new ArrayList<>();
    
    @Override
    protected int getLayoutId() {
        return R.layout.activity_forward;
    }

    /**
     * Selects the argument key to read, whether a download may be needed, whether the mail row is
     * shown and which payload doForward sends.
     */
    public enum ForwardType{
        Chat_Message,
        Chat_Message_List,
        Mail_Attachment,
        Local_Document
    }

    @Override
    public void decodeArguments() {
        mActivity = getActivity();
        mAccount = AccountManager.getInstance(mActivity).getDefaultAccount();
        if(getArguments()!=null){
            forwardType = (ForwardType) getArguments().getSerializable(EXTRA_FORWARD_TYPE);
            if(forwardType == ForwardType.Chat_Message_List){
                mChatMessagesList = (ArrayList<ChatMessage>)getArguments().getSerializable(EXTRA_FORWARD_CHAT_MESSAGE_LIST);
            }else if(forwardType== ForwardType.Chat_Message){
                mChatMessage = (ChatMessage)getArguments().getSerializable(EXTRA_FORWARD_CHAT_MESSAGE);
            }else if(forwardType== ForwardType.Mail_Attachment){
                mailAttachmentForwardArg = MailAttachmentForwardHelper.getForwardArg();
                MailAttachmentForwardHelper.clearForwardArg();
                if(mailAttachmentForwardArg == null){
                    getActivity().finish();
                    return;
                }
                if(mailAttachmentForwardArg.mailAttachment.isDownloaded()){
                    mChatMessage = mailAttachmentToChatMsg(mailAttachmentForwardArg.mailAttachment);
                    if(mChatMessage==null){
                        getActivity().finish();
                    }
                }
            }else if(forwardType==ForwardType.Local_Document){
                localFileList =(ArrayList<String>) getArguments().getSerializable(EXTRA_FORWARD_LOCAL_DOCUMENTS);
                if(localFileList!=null&&!localFileList.isEmpty()){
                    for(String fileName:localFileList){
                        ChatMessage msg = mailAttachmentToChatMsg(GlobalConstants.DOCUMENT_DIR,fileName);
                        localFileMessageList.add(msg);
                    }
                }else{
                    getActivity().finish();
                }
            }
        }
    }

    @Override
    public void initView(View view) {
        // The header must exist before addHeaderView; it takes list position 0, so item positions
        // are one ahead of the adapter's conversation indexes.
        initHeadView();
        mPinnedSectionListView = (PinnedSectionListView) view.findViewById(R.id.pinnedSectionListView);
        mPinnedSectionListView.addHeaderView(mHeadView);
    }

    /**
     * 初始化数据
     *
     */
    @Override
    public void initData() {
        // The builder is kept for the non-cancelable dialog shown in onActivityResult while a chat
        // is created. The callback is added before listForwardConversation so its asynchronous
        // result reaches mChatControllerCallBack, which fills the adapter.
        mMaterialProgressDialogBuilder = DialogHelper.getInstance().getMaterialProgressDialogBuilder(mActivity, getString(R.string.forward_chatting), true);
        mChatController = ChatController.getInstance(mActivity);
        mChatController.addCallback(mChatControllerCallBack);
        mAdapter = new ForwardAdapter(mActivity, mAccount);
        mPinnedSectionListView.setAdapter(mAdapter);
        mChatController.listForwardConversation(new ChatAccount(mActivity, mAccount));
    }

    /**
     * 设置监听
     *
     */
    @Override
    public void setListener() {
        initHeadViewListener();
    }

    /**
     * Reads forwardType and mChatMessage, so decodeArguments must have run first. A mail
     * attachment that is not yet downloaded leaves mChatMessage null, so the mail row stays
     * visible for it.
     */
    private void initHeadView() {
        mLayoutInflater = LayoutInflater.from(mActivity);
        mHeadView = mLayoutInflater.inflate(R.layout.layout_forword_head, null);
        mForwordMailLayout = (RelativeLayout) mHeadView.findViewById(R.id.rl_forword_mail);
        mForwordMsgLayout = (RelativeLayout) mHeadView.findViewById(R.id.rl_forword_msg);
        // 多条消息或合并的聊天记录不能转发到邮件
        if(forwardType == ForwardType.Chat_Message_List || (mChatMessage != null && mChatMessage.getMessageType() == ChatMessageTypeEnum.MERGE_MSG)){
            mForwordMailLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when a single chat message has an attachment with no local path, or when a mail
     * attachment has not been converted yet. Chat_Message_List and Local_Document always return
     * false. Example: a FILE message whose local path is null gives true; a text message has no
     * attachment and gives false.
     */
    private boolean needDowloadFile(){
        if(forwardType == ForwardType.Chat_Message){
            ChatAttachmentMsg chatAttachment = mChatMessage.getAttachment();
            if(chatAttachment!=null&&chatAttachment.getAttachmentLocalPath()==null){
                return true;
            }
        }else if(forwardType == ForwardType.Mail_Attachment){
            if(mChatMessage == null){
                return true;
            }
        }
        return false;
    }

    /**
     * Only group conversations are checked: the group is looked up in the local store by the
     * conversation's peer id and asked whether the account email is banned. Any exception is
     * swallowed and counts as not banned, so the forward goes ahead.
     */
    private boolean ifBannedInGroupChat(Conversation conversation){
        try{
            if (conversation.getChatType() == ChatTypeEnum.CHAT_GROUP) {
                ChatLocalStore chatLocalStore = ChatLocalStore.getInstance(new ChatAccount(getActivity(), mAccount), getActivity());
                Group group = chatLocalStore.getChatGroupByGroupUid(conversation.getPeerId());
                if(group!=null&&group.isBannedInGroup(mAccount.getEmail())){
                    return true;
                }
            }
        }catch (Exception e){}
        return false;
    }

    private void initHeadViewListener() {
        // The header occupies position 0, so position - 1 indexes the adapter's conversation list.
        mPinnedSectionListView.setOnItemClickListener((parent, view, position, id) -> {
            if(needDowloadFile()&&forwardType ==ForwardType.Mail_Attachment){
                // Download is offered first only for mail attachments not yet copied into the chat
                // directory. After a successful download the chosen conversation gets the same
                // group ban check as below.
                showDownloadFileDialog(() -> {
                    Conversation conversation = (Conversation) mAdapter.getForwardConversations().get(position - 1);
                    if(ifBannedInGroupChat(conversation)){
                        ToastUtil.toast(R.string.not_allowed_speak_in_group);
                    }else{
                        showForwardMessageDialog(conversation);
                    }
                });
            }else{
                Conversation conversation = (Conversation) mAdapter.getForwardConversations().get(position - 1);
                if(ifBannedInGroupChat(conversation)){
                    ToastUtil.toast(R.string.not_allowed_speak_in_group);
                }else{
                    showForwardMessageDialog(conversation);
                }
            }
        });

        // Requires the account's mail ability. Local documents go straight to the composer with no
        // download check. Any other payload is downloaded first when needDowloadFile says so,
        // including a chat message with a missing local file, and then the confirmation dialog is
        // shown.
        mForwordMailLayout.setOnClickListener(v -> {
            if (!mAccount.getMailAbility()) {
                ToastUtil.toast(R.string.no_mail_ability_hint);
            } else {
                if (forwardType == ForwardType.Local_Document){
                    doLocalFileForwardByEmail();
                }else if (!needDowloadFile()) {
                    showFowordEmailDialog();
                } else {
                    showDownloadFileDialog(() -> showFowordEmailDialog());
                }
            }
        });

        // Opens the contact picker; the chosen addresses come back in onActivityResult, which
        // creates a chat with them and forwards into it.
        mForwordMsgLayout.setOnClickListener(v -> {
            if (needDowloadFile()&&forwardType ==ForwardType.Mail_Attachment) {
                showDownloadFileDialog(() -> BaseContactManager.getInstance().actionPickContact(this, REQUEST_CODE_PICK_CONTACT_EMAIL, null));
            } else {
                BaseContactManager.getInstance().actionPickContact(this, REQUEST_CODE_PICK_CONTACT_EMAIL, null);
            }
        });
    }

    /**
     * Posted to the UI thread. The positive button checks the network first; when offline it shows
     * a toast and leaves the dialog open, otherwise it starts downloadAttachment with the same
     * SureAction and dismisses. Cancel only dismisses, so sureAction never runs.
     */
    private void showDownloadFileDialog(SureAction sureAction) {
        runOnUIThread(() -> {
            String dialogTitle = getActivity().getString(R.string.dialog_tips);
            String dialogMessage = getActivity().getString(R.string.dialog_file_nofound_and_nodownload);
            String sureLabel = getActivity().getString(R.string.dialog_label_download);
            String cancleLabel = getActivity().getString(R.string.dialog_cancel);
            DialogHelper.getInstance().showDialog(getActivity(), dialogTitle, dialogMessage, sureLabel, cancleLabel, (dialog, which) -> {
                if (!NetUtil.isActive(getActivity())) {
                    cn.lormerel.ares.chat.util.ToastUtil.showToast(getActivity(), getString(R.string.item_net_err_title));
                } else {
                    downloadAttachment(sureAction);
                    dialog.dismiss();
                }
            }, (dialog, which) -> dialog.dismiss());
        });
    }

    /**
     * Shows a custom-view progress dialog and keeps its NumberProgressBar in mProgressBar for the
     * progress callbacks. A chat attachment is fetched through ChatController, and a mail
     * attachment through MailManager with the account, folder and mail saved in the forward
     * argument. Each path dismisses the dialog on success and on failure, and sureAction runs only
     * after a usable local file exists.
     */
    private void downloadAttachment(SureAction sureAction) {
        String dialogTitle = getActivity().getString(R.string.dialog_downloading);
        mMaterialDownloadProgressDialogBuilder = DialogHelper.getInstance().getCustomViewDialog(getActivity(), R.layout.dialog_dowanload_contentview, dialogTitle);
        mMaterialDownloadProgressDialog = mMaterialDownloadProgressDialogBuilder.show();
        View view = mMaterialDownloadProgressDialog.getCustomView();
        if (view != null) {
            mProgressBar = (NumberProgressBar) view.findViewById(R.id.progress);
        }
        if(forwardType == ForwardType.Chat_Message){
            ChatAttachmentMsg attachment = mChatMessage.getAttachment();
            if(attachment!=null){
                // Captured so the listener below acts only on callbacks whose objectId matches
                // this attachment's object key.
                String downloadObjectKey = attachment.getAttachmentOSSObjectKey();

                ChatController.getInstance(getActivity()).downloadChatAttachment(new ChatAccount(getActivity(), mAccount), mChatMessage, new ProgressListener() {
                    @Override
                    public void onStart(String objectId) {

                    }

                    @Override
                    public void onProgress(String objectId, int progress) {
                        if (downloadObjectKey.equals(objectId)) {
                            mActivity.runOnUiThread(() -> mProgressBar.setProgress(progress));
                        }
                    }

                    @Override
                    public void onFinished(String objectId, ChatAttachmentMsg chatAttachment) {
                        if (downloadObjectKey.equals(objectId)) {
                            mActivity.runOnUiThread(() -> {
                                if (mMaterialDownloadProgressDialog != null) {
                                    mMaterialDownloadProgressDialog.dismiss();
                                }
                                if (chatAttachment != null) {
                                    // The returned attachment carries the local path, so
                                    // needDowloadFile returns false for later taps on the same
                                    // message.
                                    mChatMessage.setAttachment(chatAttachment);
                                    sureAction.doOnSure();
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancle(String objectId) {

                    }

                    @Override
                    public void onError(String objectId) {
                        if (downloadObjectKey.equals(objectId)) {
                            mActivity.runOnUiThread(() -> {
                                if (mMaterialDownloadProgressDialog != null) {
                                    mMaterialDownloadProgressDialog.dismiss();
                                }
                                cn.lormerel.ares.chat.util.ToastUtil.showToast(mActivity, R.string.dialog_download_failed);
                            });
                        }
                    }
                });
            }
        }else if(forwardType == ForwardType.Mail_Attachment){
            MailManager.getInstance(LormeRelApplication.getInstance()).loadAttachment(
                    mailAttachmentForwardArg.mailAccount,mailAttachmentForwardArg.mailFolder, mailAttachmentForwardArg.mail,mailAttachmentForwardArg.mailAttachment,new MailProgressCallback<MailAttachment>(){
                        @Override
                        public void onProgress(int progress) {
                            runOnUIThread(()->{
                                // A progress of 100 or more closes the dialog instead of moving
                                // the bar; onSuccess still does the conversion.
                                if (progress >= 100) {
                                    if (mMaterialDownloadProgressDialog != null) {
                                        mMaterialDownloadProgressDialog.dismiss();
                                    }
                                } else {
                                    mProgressBar.setProgress(progress);
                                }
                            });
                        }
                        @Override
                        public void onSuccess(MailAttachment data) {
                            runOnUIThread(()->{
                                if (mMaterialDownloadProgressDialog != null) {
                                    mMaterialDownloadProgressDialog.dismiss();
                                }
                                // The copy sets mChatMessage and turns off the download check for
                                // Mail_Attachment. If the copy fails, mChatMessage stays null,
                                // sureAction is skipped and the next tap asks to download again.
                                mChatMessage = mailAttachmentToChatMsg(data);
                                if(mChatMessage!=null){
                                    sureAction.doOnSure();
                                }
                            });
                        }

                        @Override
                        public void onFailure(String key, String message) {
                            runOnUIThread(()->{
                                if (mMaterialDownloadProgressDialog != null) {
                                    mMaterialDownloadProgressDialog.dismiss();
                                }
                                cn.lormerel.ares.chat.util.ToastUtil.showToast(getActivity(), R.string.dialog_download_failed);
                            });
                        }
                    });
        }
    }

    /**
     * Drops the runnable when the fragment is no longer attached, so callbacks that arrive after
     * the activity is gone do nothing.
     */
    private void runOnUIThread(Runnable runnable){
        Activity activity = getActivity();
        if(activity!=null){
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Copies the file at the attachment's mail path into the default account's chat file directory
     * under the attachment name, replacing any file of that name. It then builds a FILE
     * ChatMessage pointing at the copy. Example: name "report.pdf" with chat directory D gives
     * D/report.pdf. Any exception, including a name that resolves outside D, returns null.
     */
    private ChatMessage mailAttachmentToChatMsg(MailAttachment mailAttachment){
        ChatMessage message = null;
        try{
            String rawMailAttPath = mailAttachment.getPath();
            String accountUuid = AccountManager.getInstance(LormeRelApplication.getInstance()).getDefaultAccount().getUuid();
            String chatFileDir = PathUtil.getInstance().getChatFileDir(getActivity(),accountUuid);
            String chatAttPath = chatFileDir+File.separator+mailAttachment.getName();
            File chatAttFile = new File(chatAttPath);
            // The check runs before the delete and the write, so nothing outside the chat
            // directory is removed or overwritten.
            ensureInsideDir(chatFileDir, chatAttFile);
            if (chatAttFile.exists()){
                chatAttFile.delete();
            }
            // try-with-resources closes both streams even when the copy throws; the exception then
            // reaches the outer catch and null is returned.
            try (FileInputStream in = new FileInputStream(rawMailAttPath);
                 FileOutputStream out = new FileOutputStream(chatAttFile)) {
                IOUtils.copy(in, out);
                out.flush();
            }
            ChatAttachmentMsg attachment = ChatHelper.createAttachment(chatAttFile,chatAttPath,ChatMessageTypeEnum.FILE);
            attachment.setAttachmentName(mailAttachment.getName());
            message = new ChatMessage();
            message.setMessageType(ChatMessageTypeEnum.FILE);
            message.setAttachment(attachment);
        }catch (Exception e){
            message = null;
        }
        return message;
    }

    /**
     * Same copy and wrap as the MailAttachment overload, but the source is dirPath/fileName and
     * fileName is also the attachment name; used for local documents.
     */
    private ChatMessage mailAttachmentToChatMsg(String dirPath,String fileName){
        ChatMessage message = null;
        try{
            String rawMailAttPath = dirPath+File.separator+fileName;
            String accountUuid = AccountManager.getInstance(LormeRelApplication.getInstance()).getDefaultAccount().getUuid();
            String chatFileDir = PathUtil.getInstance().getChatFileDir(getActivity(),accountUuid);
            String chatAttPath = chatFileDir+File.separator+fileName;
            File chatAttFile = new File(chatAttPath);
            ensureInsideDir(chatFileDir, chatAttFile);
            if (chatAttFile.exists()){
                chatAttFile.delete();
            }
            try (FileInputStream in = new FileInputStream(rawMailAttPath);
                 FileOutputStream out = new FileOutputStream(chatAttFile)) {
                IOUtils.copy(in, out);
                out.flush();
            }
            ChatAttachmentMsg attachment = ChatHelper.createAttachment(chatAttFile,chatAttPath,ChatMessageTypeEnum.FILE);
            attachment.setAttachmentName(fileName);
            message = new ChatMessage();
            message.setMessageType(ChatMessageTypeEnum.FILE);
            message.setAttachment(attachment);
        }catch (Exception e){
            message = null;
        }
        return message;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test. A trailing separator is added so a sibling directory sharing the prefix does not pass.
     * Example: directory /d/chat with name "../x" resolves to /d/x, which does not start with
     * /d/chat/, so IOException is thrown.
     */
    private static void ensureInsideDir(String dirPath, File file) throws IOException {
        String dirCanonical = new File(dirPath).getCanonicalPath();
        String fileCanonical = file.getCanonicalPath();
        if (!fileCanonical.startsWith(dirCanonical.endsWith(File.separator) ? dirCanonical : dirCanonical + File.separator)) {
            throw new IOException("Invalid attachment file name");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mChatController.removeCallback(mChatControllerCallBack);
    }
    /**
     * Continuation run after a successful download; callers pass the step that needs the local
     * file, such as a confirmation dialog or the contact picker.
     */
    public interface SureAction {
        void doOnSure();
    }

    /**
     * The message names the conversation's nickname. Confirming forwards and then finishes this
     * activity, leaving the chat screen started by doForward in front.
     */
    private void showForwardMessageDialog(Conversation conversationBean) {
        runOnUIThread(() -> {
            String dialogTitle = getActivity().getString(R.string.dialog_tips);
            String dialogMessage = getActivity().getString(R.string.dialog_sure_to_fword, conversationBean.getUserNickName());
            String sureLabel = getActivity().getString(R.string.sure);
            String cancleLabel = getActivity().getString(R.string.dialog_cancel);
            DialogHelper.getInstance().showDialog(getActivity(), dialogTitle, dialogMessage, sureLabel, cancleLabel, (dialog, which) -> {
                doForward(conversationBean);
                getActivity().finish();
            }, (dialog, which) -> dialog.dismiss());
        });
    }

    /**
     * Confirming calls doFowordToEmail with no conversation, so the draft has no recipient.
     */
    private void showFowordEmailDialog() {
        runOnUIThread(() -> {
            String dialogTitle = getActivity().getString(R.string.dialog_tips);
            String dialogMessage = getActivity().getString(R.string.dialog_sure_to_new_email_fword);
            String sureLabel = getActivity().getString(R.string.sure);
            String cancleLabel = getActivity().getString(R.string.dialog_cancel);
            DialogHelper.getInstance().showDialog(getActivity(), dialogTitle, dialogMessage, sureLabel, cancleLabel, (dialog, which) -> {
                doFowordToEmail(null);
                getActivity().finish();
            }, (dialog, which) -> dialog.dismiss());
        });
    }

    /**
     * Prefixes each name with DOCUMENT_DIR, so "a.pdf" becomes DOCUMENT_DIR/a.pdf, and opens the
     * composer with only attachments filled. Unlike the confirmation dialogs, this path leaves the
     * activity open.
     */
    private void doLocalFileForwardByEmail(){
        String[] attPaths = localFileList.toArray(new String[localFileList.size()]);
        if(attPaths==null||attPaths.length==0){
            return;
        }
        for(int i=0;i<attPaths.length;i++){
            attPaths[i] = GlobalConstants.DOCUMENT_DIR+File.separator+attPaths[i];
        }
        MailComposeActivity.actionStart(getActivity(), -1, Mail.Type.NORMAL, null,
                null, null, null, null, null,
                attPaths, -1, null);
    }

    /**
     * IMAGE and FILE messages have their local attachment copied into a temp file under the
     * attachment name; that copy is attached and the single-attachment subject is used. If the
     * copy leaves no file, the method returns without opening the composer. Other types put the
     * message text in the body under the chat-message subject. Both subjects include the account
     * nickname and the current day formatted as yyyyMMdd.
     */
    private void doFowordToEmail(Conversation conversationBean) {
        String[] tos = null;
        String[] ccs = null;
        String[] bccs = null;
        String subject = null;
        String content = null;
        String signature = null;
        String[] attPaths = new String[0];

        // Locale.US keeps the digits of the date string in ASCII whatever the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String time = sdf.format(new Date(System.currentTimeMillis()));

        if (mChatMessage.getMessageType() == ChatMessageTypeEnum.IMAGE
                || mChatMessage.getMessageType() == ChatMessageTypeEnum.FILE) {
            ChatAttachmentMsg chatAttachment = mChatMessage.getAttachment();
            File file = null;
            try {
                file = FileTempDir.getFileForWriting(mContext, chatAttachment.getAttachmentName());
                File srcFile = new File(chatAttachment.getAttachmentLocalPath());
                FileApi.copy(srcFile, file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            String filePath = null;
            if (file != null && file.exists()) {
                filePath = file.getAbsolutePath();
            }
            if (filePath == null) {
                MLog.d("LogCollector", "Foward to mail # file does not exist ");
                return;
            }
            if (chatAttachment != null) {
                attPaths = new String[]{filePath};
            }
            subject = getString(R.string.forward_single_attachment_subject, mAccount.getNickName(), time);

        } else {
            subject = getString(R.string.forward_chat_message_subject, mAccount.getNickName(), time);
            content = mChatMessage.getMessageContent();
        }

        // A recipient is filled in only for a one-to-one conversation, and its peer id is used as
        // the address.
        if (conversationBean != null && conversationBean.getChatType() == ChatTypeEnum.CHAT_SINGLE) {
            tos = new String[]{conversationBean.getPeerId()};
        }

        MailComposeActivity.actionStart(getActivity(), -1, Mail.Type.NORMAL, tos,
                ccs, bccs, subject, content, signature,
                attPaths, -1, null);
    }

    /**
     * Local_Document sends localFileMessageList and Chat_Message_List sends mChatMessagesList.
     * Every other type, including Mail_Attachment, sends the single mChatMessage to the chat
     * screen together with the conversation's chat type and peer id.
     */
    private void doForward(Conversation conversationBean) {
        String peerId = conversationBean.getPeerId();
        if(forwardType==ForwardType.Local_Document){
            ChatHelper.actionChattingActivityForward(getActivity(), conversationBean.getChatType(), peerId, localFileMessageList);
        }else if(forwardType == ForwardType.Chat_Message_List){
            ChatHelper.actionChattingActivityForward(getActivity(), conversationBean.getChatType(), peerId, mChatMessagesList);
        }else {
            ChatHelper.actionChattingActivityForward(getActivity(), conversationBean.getChatType(), peerId, mChatMessage);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the contact picker. More than one picked address needs the account's
        // "permission_group" grant; without it the result is dropped with no message. The progress
        // dialog cannot be cancelled while createChatting runs. Success forwards into the returned
        // conversation and finishes the activity; failure shows a toast and keeps this screen
        // open.
        if (requestCode == REQUEST_CODE_PICK_CONTACT_EMAIL) {
            if (resultCode == Activity.RESULT_OK) {
                String[] resultPickedEmails = data.getStringArrayExtra("result_selected_contact_email");
                if (resultPickedEmails.length != 0) {
                    if (resultPickedEmails.length > 1 && !UserPermissionUtils.hasGrant(mAccount, "permission_group")) {
                        return;
                    }
                    mMaterialProgressDialog = mMaterialProgressDialogBuilder.show();
                    mMaterialProgressDialog.setCancelable(false);
                    ChatHelper.createChatting(new ChatAccount(mActivity, mAccount), mChatController, resultPickedEmails, new CreateChattingCallback() {

                        @Override
                        public void createChattingStart() {

                        }

                        @Override
                        public void createChattingSuccess(Conversation conversationBean) {
                            getActivity().runOnUiThread(() -> {
                                mMaterialProgressDialog.dismiss();
                                doForward(conversationBean);
                                mActivity.finish();
                            });
                        }

                        @Override
                        public void createChattingFailed() {
                            getActivity().runOnUiThread(() -> {
                                mMaterialProgressDialog.dismiss();
                                Toast.makeText(mActivity, getString(R.string.forward_failed), Toast.LENGTH_SHORT).show();
                            });
                        }
                    });
                }
            }
        }
        // Runs for every request code, including after the contact-pick handling above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ignores conversation lists for any account whose uuid differs from mAccount's, and updates
     * the adapter on the UI thread because the result can arrive on another thread.
     */
    private ChatControllerCallBack mChatControllerCallBack = new ChatControllerCallBack(){

        @Override
        public void listForwardConversationSuccess(ChatAccount account, List<Conversation> localConversationList) {
            if (mAccount.getUuid().equals(account.getUuid())) {
                mActivity.runOnUiThread(() -> mAdapter.setForwardConversations(localConversationList));
            }
        }

    };

}
