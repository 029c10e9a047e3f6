/*
 * Renders one chat message as a row in a chat list and handles the clicks and downloads that start
 * from that row. The constructor inflates the layout through subclass hooks, and setUpView rebinds
 * the row to a message and position. On each bind, the time header, nick, avatar, receipts, bubble
 * background, quoted message and multi-select box are set first, then the subclass draws its
 * content, then the listeners are attached. Tapping a quote opens a preview, image or file; if the
 * file is missing, a download starts. Download callbacks are posted to a DownloadFileHandle and
 * filtered against the object key of the latest download this row started.
 */
package cn.lormerel.ares.chat.ui.view.chatrow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lormerel.aotolink.AutoLinkTextView;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.callback.ProgressListener;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.model.ChatAttachmentMsg;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.chatenum.ChatAttachmentStateEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatDirectEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatSendStatusEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.chat.ui.activity.MergeMsgPreviewActivity;
import cn.lormerel.ares.chat.ui.activity.QuotePreviewActivity;
import cn.lormerel.ares.chat.ui.adapter.ChattingViewAdapter;
import cn.lormerel.ares.chat.ui.view.ChattingView;
import cn.lormerel.ares.chat.util.TimeUtils;
import cn.lormerel.ares.chat.util.ToastUtil;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.contact.BaseContact;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.util.DialogHelper;
import cn.lormerel.ares.framework.util.NetUtil;
import cn.lormerel.ares.framework.util.TimeShowHelper;
import cn.lormerel.ares.framework.view.AvatarCircleView;
import cn.lormerel.chat.keyboard.AutoLinkItem;
import cn.lormerel.chat.keyboard.ChatKeyboardManager;
import cn.lormerel.chat.keyboard.TouchableMovementMethod;
import cn.lormerel.chat.keyboard.TouchableSpan;
import cn.lormerel.chat.keyboard.filter.FilterDefaultEmojiIcon;
import cn.lormerel.chat.keyboard.util.FileUtils;
import cn.lormerel.chat.keyboard.util.KeyboardUtils;
import cn.lormerel.chat.keyboard.view.EmojiDisplay;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for chat rows; subclasses supply the layout, their own view lookups, content binding,
 * refresh and bubble-click behaviour through the abstract hooks.
 */
public abstract class BaseChatRow extends LinearLayout {
    protected static final String TAG = BaseChatRow.class.getSimpleName();
    protected ImageView statusView;
    protected TextView ackedView;
    protected TextView deliveredView;
    protected Context context;
    /**
     * Set on each setUpView; all click handlers read it when they fire, and a null value turns
     * most row clicks into no-ops.
     */
    protected ChattingView.ChatViewListItemClickListener itemClickListener;
    /**
     * Adapter index of the bound message; initViewData reads the item at position - 1 to decide
     * whether the time header is shown.
     */
    protected int position;
    protected ChatMessage message;
    protected LayoutInflater inflater;
    /**
     * The same object as context, cast in the constructor; it is used for runOnUiThread and for
     * opening files.
     */
    protected Activity activity;
    /**
     * Passed unchanged to onInflatView so a subclass can choose between layouts, for example send
     * and receive variants.
     */
    protected int mViewType;
    // reference to the sender of this row item
    protected AvatarCircleView userAvatarView;
    protected TextView usernickView;
    // reference to the time stamp view of this row item
    protected TextView timeStampView;
    protected TextView percentageView;
    protected View bubbleLayout;
    protected CheckBox multipleChoiceCb;
    /**
     * Account used for the own nick and avatar, for avatar clicks on sent messages, and for quote
     * downloads; quote lookups use the default account instead.
     */
    protected ChatAccount mAccount;
    /**
     * Supplies the previous item for time grouping and the display flags: avatar, nicks, bubble
     * backgrounds and multiple-choice mode.
     */
    protected ChattingViewAdapter adapter;
    protected ChatController mChatController;
    private TextView userTimeView;
    protected TextView quoteTv;
    /**
     * Bundle key carrying the object key of a download callback, so DownloadFileHandle can tell
     * which download a message belongs to.
     */
    private static final String BUNDLE_KEY_OSSKEY = "oss_key";

    protected ProgressBar progressBar;

    /**
     * Message quoted by the bound message, loaded from the local store during initViewData and
     * read later by openQuoteData and the download helpers.
     */
    protected ChatMessage quoteMessage;
    /**
     * Object key of the latest download started from this row; handler messages for any other key
     * are ignored, so only the newest download shows toasts or opens a file.
     */
    private String mDownloadObjectKey;

    /**
     * The context must be an Activity, because it is cast on the spot. The message and position
     * given here are replaced by each setUpView call.
     */
    public BaseChatRow(Context context, int viewType, ChatAccount account, ChatMessage message, int position, ChattingViewAdapter adapter) {
        super(context);
        this.context = context;
        mViewType = viewType;
        mAccount = account;
        this.activity = (Activity) context;
        this.message = message;
        this.position = position;
        this.adapter = adapter;
        inflater = LayoutInflater.from(this.context);
        // The controller is looked up with the application context, while the download helpers
        // below look it up with the row's context.
        mChatController = ChatController.getInstance(LormeRelApplication.getInstance());
        initView();
    }

    /**
     * Runs from the constructor, so subclass onInflatView and onFindViewById run before the
     * subclass's own field initializers, which Java runs only after super returns.
     */
    private void initView() {
        // The layout must be inflated into this row before any lookup, or every findViewById below
        // returns null.
        onInflatView(mViewType);
        // Any of these ids may be missing from a subclass layout; the binding code null-checks
        // these views before use, except the bubble background step.
        multipleChoiceCb = (CheckBox) findViewById(R.id.multiple_choice_cb);
        timeStampView = (TextView) findViewById(R.id.textview_chatting_item_time);
        userAvatarView = (AvatarCircleView) findViewById(R.id.chatting_item_head);
        bubbleLayout = findViewById(R.id.relativelayout_bubble);
        usernickView = (TextView) findViewById(R.id.chatting_item_name);
        userTimeView = (TextView) findViewById(R.id.chatting_item_msg_time);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        statusView = (ImageView) findViewById(R.id.msg_status);
        ackedView = (TextView) findViewById(R.id.tv_ack);
        deliveredView = (TextView) findViewById(R.id.tv_delivered);
        quoteTv = (TextView) findViewById(R.id.quote_tv);
        // Runs after the shared lookups, so a subclass can rely on the base views being set.
        onFindViewById();
    }

    protected abstract void onInflatView(int viewType);

    protected abstract void onFindViewById();

    /**
     * The order matters: initViewData loads quoteMessage and sets visibilities, onBindView fills
     * the content, and setClickListener then wires handlers, which reads the adapter's
     * multiple-choice flag at bind time.
     */
    public void setUpView(ChatMessage message, int position, ChattingView.ChatViewListItemClickListener itemClickListener) {
        this.message = message;
        this.position = position;
        this.itemClickListener = itemClickListener;

        initViewData();
        onBindView();
        setClickListener();
    }

    protected abstract void onBindView();

    /**
     * Applies the shared per-message view state. Tip, jitter, recall, notice and unknown messages
     * only get the time header; every other type also gets nick, avatar, receipts, bubble, quote
     * and checkbox state.
     */
    private void initViewData() {
        //初始化视图,例如时间等
        if (timeStampView != null) {
            // The first item always shows its time, because there is no earlier message to compare
            // with.
            if (position == 0) {
                timeStampView.setText(TimeShowHelper.getTimeShowString(message.getTime()));
                timeStampView.setVisibility(View.VISIBLE);
            } else {
                // For now we just assume there is always a message(item) before
                // the current one.
                ChatMessage prevMessage = adapter.getItem(position - 1);
                if (prevMessage != null && TimeUtils.isCloseEnough(message.getTime(), prevMessage.getTime())) {
                    timeStampView.setVisibility(View.GONE);
                } else {
                    // "13:45"
                    timeStampView.setText(TimeShowHelper.getTimeShowString(message.getTime()));
                    timeStampView.setVisibility(View.VISIBLE);
                }
            }
        }
        //提示、抖动、撤回、通知等类型的消息不设置头像、昵称等
        if (message.getMessageType() == ChatMessageTypeEnum.UNKNOWN
                || message.getMessageType() == ChatMessageTypeEnum.TIPS
                || message.getMessageType() == ChatMessageTypeEnum.JITTER
                || message.getMessageType() == ChatMessageTypeEnum.REPEAL
                || message.getMessageType() == ChatMessageTypeEnum.NOTICE) {
        } else {
            // If message is sent, "user nick" field will be set to i.e. myself,
            if (message.getDirect() == ChatDirectEnum.SEND) {
                // Sent messages show the localized "me" label and the account's avatar; received
                // ones use the nick, sender and avatar stored on the message.
                if (usernickView != null) {
                    usernickView.setText(context.getString(R.string.me));
                }
                //获取自己的头像
                if (mAccount != null && userAvatarView != null) {
                    userAvatarView.setUserAvatarUrl(mAccount.getEmail(), context.getString(R.string.me), mAccount.getAvatar());
                }
            } else {
                if (usernickView != null) {
                    usernickView.setText(message.getNickName());
                }
                if (userAvatarView != null) {
                    userAvatarView.setUserAvatarUrl(message.getSender(), message.getNickName(), message.getAvatar());
                }
            }
            //送达已读回执
            if (deliveredView != null && message.getDirect() == ChatDirectEnum.SEND) {
                // Delivered is shown as a placeholder-preserving INVISIBLE rather than GONE, so
                // the row layout does not shift when the receipt arrives.
                if (message.isDelivered()) {
                    deliveredView.setVisibility(View.VISIBLE);
                } else {
                    deliveredView.setVisibility(View.INVISIBLE);
                }
            }
            // This runs after the delivered step, so an acked message shows only the acked label,
            // even if it is also delivered.
            if (ackedView != null && message.getDirect() == ChatDirectEnum.SEND) {
                if (message.isAcked()) {
                    if (deliveredView != null) {
                        deliveredView.setVisibility(View.INVISIBLE);
                    }
                    ackedView.setVisibility(View.VISIBLE);
                } else {
                    ackedView.setVisibility(View.INVISIBLE);
                }
            }
            // The field is already typed as ChattingViewAdapter, so this check only passes when
            // the adapter is non-null.
            if (adapter instanceof ChattingViewAdapter) {
                if (userAvatarView != null) {
                    if (adapter.isShowAvatar()) {
                        //显示头像
                        userAvatarView.setVisibility(VISIBLE);
                    } else {
                        userAvatarView.setVisibility(GONE);
                    }
                }
                if (usernickView != null) {
                    //是否显示自己的nick
                    if (message.getDirect() == ChatDirectEnum.SEND) {
                        if (adapter.isShowMyNick()) {
                            usernickView.setVisibility(View.VISIBLE);
                        } else {
                            usernickView.setVisibility(View.GONE);
                        }
                    } else {
                        // Other people's nicks are shown only outside single chats, and only when
                        // the adapter enables it.
                        if (adapter.isShowOtherNick() && message.getChatType() != ChatTypeEnum.CHAT_SINGLE) {
                            //显示对方nick
                            usernickView.setVisibility(View.VISIBLE);
                        } else {
                            usernickView.setVisibility(View.GONE);
                        }
                    }
                }
                //自定义聊天气泡
                if (message.getDirect() == ChatDirectEnum.SEND) {
                    // The adapter's custom bubble drawable replaces the layout default only when
                    // one is set; otherwise the background from the layout stays.
                    if (adapter.getMyBubbleBg() != null) {
                        bubbleLayout.setBackgroundDrawable(adapter.getMyBubbleBg());
                    }
                } else if (message.getDirect() == ChatDirectEnum.RECEIVE) {
                    if (adapter.getOtherBuddleBg() != null) {
                        bubbleLayout.setBackgroundDrawable(adapter.getOtherBuddleBg());
                    }
                }
                if (quoteTv != null) {
                    // 如果被引用的消息不存在则不设置引用部分
                    if (!TextUtils.isEmpty(message.getQuote())) {
                        // The quoted message is read by id from the local store of the default
                        // account; a LormeRelException is printed and the rest of the row still
                        // binds.
                        try {
                            ChatAccount account = ChatAccountManager.getInstance(context).getDefaultAccount();
                            ChatLocalStore chatLocalStore = ChatLocalStore.getInstance(account, context);
                            quoteMessage = chatLocalStore.getChatMessageByMsgId(message.getQuote());
                            // If the quoted message is not found locally, the quote view is hidden.
                            if (null == quoteMessage) {
                                // A quote whose target is not stored locally is hidden entirely
                                // instead of shown empty.
                                quoteTv.setVisibility(View.GONE);
                            } else if (quoteMessage.getRecall()) {
                                quoteTv.setVisibility(View.VISIBLE);
                                quoteTv.setText("引用内容已撤回");
                            } else {
                                // The quote text is built as sender nick plus ':' plus a summary.
                                // For example, nick N quoting the text "hi" gives "N:hi", and an
                                // image gives "N:" followed by the image label.
                                String quoteString = "";
                                String quoteSender = quoteMessage.getNickName();
                                // The sender name falls back in three steps: the message nick,
                                // then a nick derived from the contact list for this account, then
                                // the raw sender field.
                                if (TextUtils.isEmpty(quoteSender)) {
                                    BaseContact contact = BaseContactManager.getInstance().getContact(quoteMessage.getSender(), account.getEmail());
                                    quoteSender = ChatHelper.getUserNickName(quoteMessage.getSender(), contact);
                                }
                                if (TextUtils.isEmpty(quoteSender)) {
                                    quoteSender = quoteMessage.sender;
                                }
                                quoteString += (quoteSender + ":");
                                // Only TEXT shows the quoted body; the other listed types show a
                                // localized label, and any other type shows just the sender
                                // prefix.
                                switch (quoteMessage.getMessageType()) {
                                    case TEXT:
                                        quoteString += quoteMessage.getMessageContent();
                                        break;
                                    //语音
                                    case SOUND:
                                        quoteString += context.getString(R.string.msg_voice);
                                        break;
                                    case IMAGE:
                                        quoteString += context.getString(R.string.msg_img);
                                        break;
                                    case FILE:
                                        quoteString += context.getString(R.string.msg_att);
                                        break;
                                    case VIDEO:
                                        quoteString += context.getString(R.string.msg_video);
                                        break;
                                    case MERGE_MSG:
                                        quoteString += context.getString(R.string.msg_chat_history);
                                        break;
                                    default:
                                }
                                // Sets the text through the emoji filters so emoticons in quoted
                                // text render as images sized to quoteTv's font.
                                setQuoteAutoLinkText(quoteString);
                                quoteTv.setVisibility(View.VISIBLE);
                            }
                        } catch (LormeRelException e) {
                            e.printStackTrace();
                        }
                    } else {
                        quoteTv.setVisibility(View.GONE);
                    }
                }
            }
            //设置多选框
            if (multipleChoiceCb != null) {
                // Leaving multiple-choice mode also clears the box, so a row re-entering the mode
                // starts unchecked.
                if (adapter.isIsMultipleChoice()) {
                    multipleChoiceCb.setVisibility(VISIBLE);
                } else {
                    multipleChoiceCb.setVisibility(GONE);
                    multipleChoiceCb.setChecked(false);
                }
            }
        }
    }

    /**
     * 设置事件
     */
    private void setClickListener() {
        // Attaches the handlers for this bind. In multiple-choice mode, the row, bubble, resend
        // icon, avatar and quote all toggle the checkbox instead of doing their normal action, so
        // any tap on the row selects it.
        if (multipleChoiceCb != null) {
            // The old check listener is removed first, so the setChecked calls made while
            // rebinding do not write into a message.
            multipleChoiceCb.setOnCheckedChangeListener(null);
            //设置整个itemView的点击事件
            if (adapter.isIsMultipleChoice()) {
                setOnClickListener(v -> {
                    if (multipleChoiceCb != null) {
                        multipleChoiceCb.setChecked(!multipleChoiceCb.isChecked());
                    }
                });
            } else {
                // Outside multiple-choice mode the row itself has no click handler; only its child
                // views react.
                setOnClickListener(null);
            }
        }
        //设置气泡的点击和长按
        if (bubbleLayout != null) {
            bubbleLayout.setOnClickListener(v -> {
                if (adapter.isIsMultipleChoice()) {
                    if (multipleChoiceCb != null) {
                        multipleChoiceCb.setChecked(!multipleChoiceCb.isChecked());
                    }
                } else if (itemClickListener != null) {
                    // The external listener gets the first chance: returning true consumes the
                    // click, and false falls back to the subclass's onBubbleClick.
                    if (!itemClickListener.onBubbleClick(message)) {
                        onBubbleClick();
                    }
                }
            });
            if (adapter.isIsMultipleChoice()) {
                bubbleLayout.setOnLongClickListener(null);
            } else {
                // The subclass hook runs before the external listener. The click is always
                // consumed, even with no listener, so no click follows the long press.
                bubbleLayout.setOnLongClickListener(v -> {
                    if (itemClickListener != null) {
                        onBubbleLongClick();
                        itemClickListener.onBubbleLongClick(message);
                    }
                    return true;
                });
            }
        }
        //设置重发按钮的点击
        if (statusView != null) {
            statusView.setOnClickListener(v -> {
                if (adapter.isIsMultipleChoice()) {
                    if (multipleChoiceCb != null) {
                        multipleChoiceCb.setChecked(!multipleChoiceCb.isChecked());
                    }
                } else if (itemClickListener != null) {
                    // The resend decision belongs to the listener; the row only forwards the
                    // message.
                    itemClickListener.onResendClick(message);
                }
            });
        }
        //设置头像点击事件
        if (userAvatarView != null) {
            userAvatarView.setOnClickListener(v -> {
                if (adapter.isIsMultipleChoice()) {
                    if (multipleChoiceCb != null) {
                        multipleChoiceCb.setChecked(!multipleChoiceCb.isChecked());
                    }
                } else if (itemClickListener != null) {
                    // Sent messages report the account's email as the user id, and received ones
                    // report the sender.
                    if (message.getDirect() == ChatDirectEnum.SEND) {
                        itemClickListener.onUserAvatarClick( mAccount.getEmail());
                    } else {
                        itemClickListener.onUserAvatarClick( message.getSender());
                    }
                }
            });
            if (adapter.isIsMultipleChoice()) {
                userAvatarView.setOnLongClickListener(null);
            } else {
                userAvatarView.setOnLongClickListener(v -> {
                    if (itemClickListener != null) {
                        if (message.getDirect() == ChatDirectEnum.SEND) {
                            itemClickListener.onUserAvatarLongClick( mAccount.getEmail(), mAccount.getNickName());
                        } else {
                            itemClickListener.onUserAvatarLongClick( message.getSender(), message.getNickName());
                        }
                        return true;
                    }
                    // Without a listener, the long press is not consumed and the normal click
                    // handling still applies.
                    return false;
                });
            }
        }
        //设置引用的消息的点击
        if (quoteTv != null) {
            // Reads quoteMessage when tapped, so it opens whatever quote the latest bind loaded.
            quoteTv.setOnClickListener((v) -> {
                if (adapter.isIsMultipleChoice()) {
                    if (multipleChoiceCb != null) {
                        multipleChoiceCb.setChecked(!multipleChoiceCb.isChecked());
                    }
                } else {
                    openQuoteData();
                }
            });
        }
        //设置多选的点击
        if (multipleChoiceCb != null) {
            // The stored selection is restored while no listener is attached, then the new
            // listener keeps message.isSelected in step with every later toggle, including toggles
            // from the row, bubble, avatar and quote taps.
            multipleChoiceCb.setChecked(message.isSelected);
            multipleChoiceCb.setOnCheckedChangeListener((buttonView, isChecked) -> message.isSelected = isChecked);
        }
    }

    //更新view
    protected void updateView() {
        // Wraps the refresh in runOnUiThread so it can be called from download or network callback
        // threads.
        activity.runOnUiThread(() -> {
            //发送失败
            if (message.getMessageState() == ChatSendStatusEnum.FAIL) {
            }
            onUpdateView();
        });
    }

    /**
     * Refreshes the subclass content; it always runs on the UI thread when reached through
     * updateView.
     */
    protected abstract void onUpdateView();

    /**
     * Fallback bubble action, used only when the item click listener exists and returns false from
     * its own onBubbleClick.
     */
    protected abstract void onBubbleClick();

    /**
     * Renders content with emoticon spans through the keyboard library's filter.
     */
    public void setContent(AutoLinkTextView tvContent, String content) {
        ChatKeyboardManager.spannableEmoticonFilter(tvContent, content);
    }

    /**
     * Empty hook; subclasses may override it to act before the external long-click listener runs.
     */
    protected void onBubbleLongClick() {
    }

    /**
     * Progress value comes from the controller for the given task key; its range is defined there.
     */
    protected int getTaskProgress(String taskKey) {
        return mChatController.getDownLoadTaskProgress(taskKey);
    }

    /**
     * Chooses a preview by quote type. Text with content and merged messages open a preview screen
     * directly. Other types first load the attachment from the local store, and do nothing if it
     * is absent or the lookup fails. Recalled or missing quotes are ignored.
     */
    private void openQuoteData() {
        //打开引用消息类型对应的预览界面
        if ((null != quoteMessage) && !quoteMessage.getRecall()) {
            //跳转至消息浏览界面
            if (quoteMessage.getMessageType() == ChatMessageTypeEnum.TEXT) {
                if (!TextUtils.isEmpty(quoteMessage.getMessageContent())) {
                    QuotePreviewActivity.newInstance(context, quoteMessage.getMessageContent());
                }
            } else if (quoteMessage.getMessageType() == ChatMessageTypeEnum.MERGE_MSG) {
                //打开合并转发的预览界面
                MergeMsgPreviewActivity.start(getContext(), quoteMessage);
            } else {
                try {
                    ChatAccount account = ChatAccountManager.getInstance(context).getDefaultAccount();
                    ChatLocalStore chatLocalStore = ChatLocalStore.getInstance(account, context);
                    ChatAttachmentMsg attachment = chatLocalStore.getChatAttachmentById(quoteMessage.getAttachmentId());
                    if (attachment != null) {
                        // The loaded attachment is stored on quoteMessage because openImage,
                        // openFile and the download helpers read it from there.
                        quoteMessage.setAttachment(attachment);
                    } else {
                        return;
                    }
                } catch (LormeRelException e) {
                    e.printStackTrace();
                    return;
                }
                // Voice opens the quote preview screen, an image goes through openImage, file and
                // video go through openFile, and other types do nothing.
                switch (quoteMessage.getMessageType()) {
                    //语音
                    case SOUND:
                        QuotePreviewActivity.newInstance(context, quoteMessage);
                        break;
                    case IMAGE:
                        openImage(quoteMessage.getAttachment());
                        break;
                    case FILE:
                    case VIDEO:
                        openFile(quoteMessage.getAttachment());
                        break;
                    default:
                }
            }
        }
    }

    //打开图片
    private void openImage(ChatAttachmentMsg attachement) {
        // A downloaded image is shown in the image viewer as a one-item list. A missing image is
        // downloaded only when the network is active; otherwise a no-connection dialog is shown.
        if (attachement != null) {
            if (!isFileDowned(attachement)) {
                if (!NetUtil.isActive(context)) {
                    DialogHelper.getInstance().showNoConnectedDialog((Activity) context);
                } else {
                    downloadImage(mAccount, quoteMessage);
                }
            } else {
                // The viewer receives a single-item list, so only the quoted image can be browsed.
                List<ChatMessage> list = new ArrayList<>();
                list.add(quoteMessage);
                ChatHelper.displayImages(context, mAccount.getUuid(), list, attachement);
            }
        }
    }

    //打开文件
    private void openFile(ChatAttachmentMsg chatAttachment) {
        // The argument is only checked; any download it starts is always for quoteMessage.
        if (chatAttachment == null) {
            ToastUtil.showToast(context, context.getString(R.string.file_does_not_exist));
        } else if (!isFileDowned(chatAttachment)) {
            downloadFile(mAccount, quoteMessage);
        } else {
            // The state says downloaded, but the file is still checked on disk; a null path does
            // nothing, and a missing file asks whether to download again.
            String filePath = chatAttachment.getAttachmentLocalPath();
            if (filePath != null) {
                File file = new File(filePath);
                if (file != null && file.exists()) {
                    FileUtils.openFile(activity, file, chatAttachment.getAttachmentName());
                } else {
                    showRedownloadDialog(mAccount, quoteMessage);
                }
            }
        }
    }

    /**
     * Returns false when the attachment was never downloaded, failed, is still downloading, or has
     * no local path; any other state with a path counts as downloaded.
     */
    private boolean isFileDowned(ChatAttachmentMsg chatAttachment) {
        boolean isFileDowned = true;

        if (chatAttachment.getAttachmentState() == ChatAttachmentStateEnum.NO_DOWNLOAD
                || chatAttachment.getAttachmentState() == ChatAttachmentStateEnum.DOWNLOAD_FAILED
                || chatAttachment.getAttachmentLocalPath() == null
                || (chatAttachment.getAttachmentState() == ChatAttachmentStateEnum.DOWNLOADING )) {
            isFileDowned = false;
        }

        return isFileDowned;
    }

    /**
     * Confirming the dialog starts downloadFile for quoteMessage rather than the message argument;
     * cancelling only dismisses the dialog.
     */
    private void showRedownloadDialog(ChatAccount account, ChatMessage message) {
        String title = context.getString(R.string.dialog_tips);
        String content = context.getString(R.string.dialog_file_nofound_and_redownload);
        String positive = context.getString(R.string.sure);
        String negative = context.getString(R.string.dialog_cancel);
        DialogHelper.getInstance()
                .showDialog(
                        (Activity) context,
                        title,
                        content,
                        positive,
                        negative,
                        (dialog, which) -> downloadFile(account, quoteMessage),
                        (dialog, which) -> dialog.dismiss());
    }

    /**
     * Starts an attachment download and relays each callback to a new handler as a message whose
     * what matches the DOWNLOAD_FILE_* constants, tagged with the object key. The handler is
     * created here on the calling thread, so its messages are handled on that thread's looper.
     */
    private void downloadFile(ChatAccount account, ChatMessage message) {
        DownloadFileHandle handler = new DownloadFileHandle();
        // Captured by the listener, so its state becomes DOWNLOADING, DOWNLOAD_SUCCESSED or
        // DOWNLOAD_FAILED as the callbacks arrive.
        ChatAttachmentMsg quoteAttachment = message != null ? message.getAttachment() : null;
        handler.mAttachment = quoteAttachment;
        //获取被引用消息的附件objkey进行下载
        if (message != null && message.getAttachment() != null) {
            // Recorded before the request, so the start callback already matches the key in the
            // handler; a null message or attachment leaves the previous key in place.
            mDownloadObjectKey = message.getAttachment().getAttachmentOSSObjectKey();
        }
        ChatController.getInstance(context)
                .downloadChatAttachment(account, message, new ProgressListener() {
                    @Override
                    public void onStart(String objectKey) {
                        if (quoteAttachment != null) {
                            quoteAttachment.setAttachmentState(ChatAttachmentStateEnum.DOWNLOADING);
                        }
                        Message message = Message.obtain();
                        message.what = 0;
                        Bundle bundle = new Bundle();
                        bundle.putCharSequence(BUNDLE_KEY_OSSKEY, objectKey);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onProgress(String objectKey, int progress) {
                        Message message = Message.obtain();
                        message.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putCharSequence(BUNDLE_KEY_OSSKEY, objectKey);
                        bundle.putInt("progress", progress);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onFinished(String objectKey, ChatAttachmentMsg chatAttachmentMsg) {
                        // The state is set before the success message is posted, so when the
                        // handler reopens the file, isFileDowned sees it as downloaded.
                        if (quoteAttachment != null) {
                            quoteAttachment.setAttachmentState(ChatAttachmentStateEnum.DOWNLOAD_SUCCESSED);
                        }
                        Message message = Message.obtain();
                        message.what = 3;
                        Bundle bundle = new Bundle();
                        bundle.putCharSequence(BUNDLE_KEY_OSSKEY, objectKey);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onCancle(String objectKey) {
                        // Cancelling is stored as DOWNLOAD_FAILED, so a later tap tries the
                        // download again.
                        if (quoteAttachment != null) {
                            quoteAttachment.setAttachmentState(ChatAttachmentStateEnum.DOWNLOAD_FAILED);
                        }
                        Message message = Message.obtain();
                        message.what = 4;
                        Bundle bundle = new Bundle();
                        bundle.putCharSequence(BUNDLE_KEY_OSSKEY, objectKey);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onError(String objectKey) {
                        if (quoteAttachment != null) {
                            quoteAttachment.setAttachmentState(ChatAttachmentStateEnum.DOWNLOAD_FAILED);
                        }
                        Message message = Message.obtain();
                        message.what = 2;
                        Bundle bundle = new Bundle();
                        bundle.putCharSequence(BUNDLE_KEY_OSSKEY, objectKey);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                });
    }

    /**
     * Downloads the small variant of a quoted image and posts the same message codes as
     * downloadFile to its own handler; on success the handler opens the attachment through
     * openFile.
     */
    private void downloadImage(ChatAccount account, ChatMessage message) {
        DownloadFileHandle handler = new DownloadFileHandle();
        ChatAttachmentMsg chatAttachmentMsg = message.getAttachment();
        if (chatAttachmentMsg.getAttachmentOSSObjectKey() != null) {
            // The suffix is added to the stored key only once. For example, key k becomes k_small,
            // and a second call leaves k_small unchanged because endsWith already matches.
            if (!chatAttachmentMsg.getAttachmentOSSObjectKey().endsWith("_small")) {
                chatAttachmentMsg.setAttachmentOSSObjectKey(chatAttachmentMsg.getAttachmentOSSObjectKey() + "_small");
            }
        }
        // The key is read after the suffix is added, so it matches the small-variant key the
        // callbacks report.
        mDownloadObjectKey = chatAttachmentMsg.getAttachmentOSSObjectKey();
        handler.mAttachment = chatAttachmentMsg;
        ChatController.getInstance(context)
                .downloadChatAttachment(account, message, new ProgressListener() {
                    @Override
                    public void onStart(String objectKey) {
                        Message message = Message.obtain();
                        message.what = 0;
                        Bundle bundle = new Bundle();
                        bundle.putCharSequence(BUNDLE_KEY_OSSKEY, objectKey);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onProgress(String objectKey, int progress) {
                        Message message = Message.obtain();
                        message.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putCharSequence(BUNDLE_KEY_OSSKEY, objectKey);
                        bundle.putInt("progress", progress);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onFinished(String objectKey, ChatAttachmentMsg chatAttachmentMsg) {
                        // Reads the attachment through the handler field, which holds the same
                        // object taken from the message above.
                        handler.mAttachment.setAttachmentState(ChatAttachmentStateEnum.DOWNLOAD_SUCCESSED);
                        Message message = Message.obtain();
                        message.what = 3;
                        Bundle bundle = new Bundle();
                        bundle.putCharSequence(BUNDLE_KEY_OSSKEY, objectKey);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onCancle(String objectKey) {
                        // This cancel message carries no bundle, so its key is null; it only
                        // passes the key filter when mDownloadObjectKey is also null.
                        Message message = Message.obtain();
                        message.what = 4;
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onError(String objectKey) {
                        Message message = Message.obtain();
                        message.what = 2;
                        Bundle bundle = new Bundle();
                        bundle.putCharSequence(BUNDLE_KEY_OSSKEY, objectKey);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                });
    }

    /**
     * Codes for msg.what, shared by the listeners above and the handler switch: 0 start, 1
     * progress, 2 error, 3 finished, 4 cancel.
     */
    private static final int DOWNLOAD_FILE_START = 0;
    private static final int DOWNLOAD_FILE_PROGRESS = 1;
    private static final int DOWNLOAD_FILE_FAILED = 2;
    private static final int DOWNLOAD_FILE_SUCCESS = 3;
    private static final int DOWNLOAD_FILE_CANCLE = 4;

    /**
     * Receives download events on the looper of the thread that created it and turns them into
     * toasts; on success it opens the finished attachment.
     */
    class DownloadFileHandle extends Handler {

        /**
         * Set by the download helper before the request starts; read only when the success message
         * arrives.
         */
        ChatAttachmentMsg mAttachment;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The key is null when a message has no bundle entry; StringUtils.equals treats two
            // nulls as equal and a null and a non-null key as different.
            String osskey = msg.getData().getString(BUNDLE_KEY_OSSKEY);
            // Events from an older download started by this row are dropped once a newer download
            // has replaced mDownloadObjectKey.
            if (StringUtils.equals(osskey, mDownloadObjectKey)) {
                switch (msg.what) {
                    case DOWNLOAD_FILE_START:
                        ToastUtil.showToast(context, "开始下载");
                        break;
                    case DOWNLOAD_FILE_PROGRESS:
                        // Progress messages pass the key check but change nothing on screen.
                        break;
                    case DOWNLOAD_FILE_FAILED:
                        ToastUtil.showToast(context, "下载失败");
                        break;
                    case DOWNLOAD_FILE_SUCCESS:
                        ToastUtil.showToast(context, "下载完成");
                        // Success reopens the attachment through openFile, which now finds it
                        // downloaded and opens it if the file exists on disk.
                        if (mAttachment != null) {
                            openFile(mAttachment);
                        }
                        break;
                    case DOWNLOAD_FILE_CANCLE:
                        ToastUtil.showToast(context, "下载取消");
                        break;
                }
            }
        }
    }

    /**
     * Builds the quote text: span wrapping first, then the emoji display filter, then the default
     * emoji icon filter, each sized to the quote view's font height. The caller must ensure
     * quoteTv is non-null.
     */
    public void setQuoteAutoLinkText(String content) {
        // The touchable movement method lets TouchableSpan instances in the quote text receive
        // taps and long presses.
        quoteTv.setMovementMethod(new TouchableMovementMethod());

        SpannableString spannableString = makeSpannableString(content);

        // These two calls change the whole row, not only the quote view.
        this.setFocusable(false);
        this.setClickable(false);

        int fontHeight = KeyboardUtils.getFontHeight(quoteTv);
        Spannable spannable = EmojiDisplay.spannableFilter(getContext(), spannableString, spannableString, fontHeight);

        spannable = FilterDefaultEmojiIcon.spannableFilter(getContext(), spannable, spannableString, fontHeight, null);
        quoteTv.setText(spannable);
    }

    /**
     * Wraps text in a SpannableString with an underlined, black TouchableSpan over each auto-link
     * item's start and end range; null text becomes an empty string.
     */
    private SpannableString makeSpannableString(String autoLinkText) {
        if (autoLinkText == null) {
            autoLinkText = "";
        }

        SpannableString spannableString = new SpannableString(autoLinkText);
        List<AutoLinkItem> autoLinkItems = new LinkedList<>();
        for (AutoLinkItem autoLinkItem : autoLinkItems) {
            int currentColor = Color.BLACK;
            int pressedBackgroundColor = Color.BLACK;
            // Both the text and pressed colours are black, and the click handlers are empty, so a
            // span changes only how the link is drawn.
            TouchableSpan clickableSpan = new TouchableSpan(currentColor, pressedBackgroundColor) {

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // 超链接下划线
                    ds.setUnderlineText(true);
                }

                @Override
                public void onClick(View widget) {
                }

                @Override
                public void onLongClick(View view) {
                }

            };
            // Exclusive on both ends, so text typed at either edge of a range does not extend the
            // span.
            spannableString.setSpan(clickableSpan, autoLinkItem.getStartPoint(), autoLinkItem.getEndPoint(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }
}
