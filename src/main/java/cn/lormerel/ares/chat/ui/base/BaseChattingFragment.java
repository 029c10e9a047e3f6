/*
 * Provides the shared behaviour of a chat screen. It reads the launch arguments, wires the
 * emoticon, voice and extension panels of the input bar to the message list, and sends text,
 * quote, hello, location and attachment messages through ChatController. decodeArguments fills the
 * receiver, chat type and draft fields that initView and initData read afterwards. Each send
 * helper here ends in sendMessage, which checks account grants, tags the chat type, adds the
 * message to the list adapter and hands it to the controller. For attachments, sendAttachment
 * relays upload progress back into the visible list rows. The last requested permission, the draft
 * text with its mention map, the ban flag and a re-edit bus subscription are kept as fragment
 * state between these steps.
 */
package cn.lormerel.ares.chat.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lormerel.ares.account.util.UserPermissionUtils;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.callback.ProgressListener;
import cn.lormerel.ares.chat.callback.event.ReEditEvent;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.model.ChatAttachmentMsg;
import cn.lormerel.ares.chat.model.ChatHelpMsg;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.Group;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatSendStatusEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.chat.ui.activity.DispalyFragmentWithBackBtnActivity;
import cn.lormerel.ares.chat.ui.activity.DisplayFragmentWithBackBtnEnum;
import cn.lormerel.ares.chat.ui.view.ChatVoiceRecorderView;
import cn.lormerel.ares.chat.ui.view.ChattingView;
import cn.lormerel.ares.chat.ui.view.ChattingViewExtendMenuGridView;
import cn.lormerel.ares.chat.ui.view.ProgressImageView;
import cn.lormerel.ares.chat.util.ToastUtil;
import cn.lormerel.ares.framework.base.BaseActivity;
import cn.lormerel.ares.framework.base.BaseFragment;
import cn.lormerel.ares.framework.listener.FragmentListener;
import cn.lormerel.ares.framework.rxbus.RxBus;
import cn.lormerel.ares.framework.util.DensityUtil;
import cn.lormerel.ares.framework.util.DialogHelper;
import cn.lormerel.ares.framework.util.FileUtil;
import cn.lormerel.ares.framework.util.MiuiPermisionUtil;
import cn.lormerel.ares.framework.util.MiuiRomUtils;
import cn.lormerel.ares.framework.util.NetUtil;
import cn.lormerel.ares.framework.util.PermissionsUtil;
import cn.lormerel.ares.framework.util.StringUtils;
import cn.lormerel.ares.framework.view.NumberProgressBar;
import cn.lormerel.chat.keyboard.ChatKeyboardManager;
import cn.lormerel.chat.keyboard.constant.KeyboardContants;
import cn.lormerel.chat.keyboard.interfaces.EmoticonClickListener;
import cn.lormerel.chat.keyboard.interfaces.IVoice2WordCallback;
import cn.lormerel.chat.keyboard.model.EmojiBean;
import cn.lormerel.chat.keyboard.model.EmoticonEntity;
import cn.lormerel.chat.keyboard.view.AutoHeightLayout;
import cn.lormerel.chat.keyboard.view.ChatInputMenuBar;
import cn.lormerel.chat.keyboard.view.ChattingViewVoiceInputView;
import cn.lormerel.chat.keyboard.view.FuncLayout;
import cn.lormerel.filepicker.model.FilePickerParam;

import com.umeng.analytics.MobclickAgent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseChattingFragment extends BaseFragment implements FuncLayout.OnFuncKeyBoardListener,
        EmoticonClickListener,
        ChattingViewExtendMenuGridView.ChattingViewExtendMenuItemClickListener, ChatInputMenuBar.ChatInputMenuBarListener
        , AutoHeightLayout.OnMaxParentHeightChangeListener, IVoice2WordCallback {

    /**
     * REQUEST_CODE_MAP and REQUEST_CODE_FILE_PICKER are passed to showSimpleBackForResult below.
     * onActivityResult here only reacts to request code 1001 and hands every other code to super.
     */
    protected static final int REQUEST_CODE_MAP = 1;
    protected static final int REQUEST_CODE_CAMERA = 2;
    protected static final int REQUEST_CODE_LOCAL = 3;
    protected static final int REQUEST_CODE_FILE_PICKER = 4;
    protected static final int REQUEST_CODE_SELECT_AT_USER = 5;
    public static final int REQUEST_CODE_PICK_PHOTO_LAST = 6;

    /**
     * The android.text ClipboardManager from the activity's CLIPBOARD_SERVICE, fetched in
     * initView.
     */
    protected ClipboardManager clipboard;
    protected InputMethodManager inputManager;//软键盘管理类
    /**
     * Captured in decodeArguments. When the fragment has no arguments it stays null and every
     * argument-backed field keeps its declared default.
     */
    protected Bundle fragmentArgs;

    // 聊天类型
    protected ChatTypeEnum mChatType;
    // 发送对象
    public String mReceiverId;

    /**
     * Assigned in initView. They are null before it runs, so the listener, scroll and ban-view
     * methods below depend on initView having run first.
     */
    public ChatInputMenuBar mChatInputMenuBar;
    public SwipeRefreshLayout swipeRefreshLayout;
    public ListView mListView;
    public ChattingView mChattingView;
    /**
     * Read from the forward_chat_message argument with an unchecked cast from a raw ArrayList. It
     * is null when that key is absent.
     */
    public ArrayList<ChatMessage> mChatForwardMessageList;

    public ChatController mChatController;

    public RelativeLayout mLayoutNewMessage;
    public TextView mNewMessageContent;
    public TextView mNewMessageCount;
    public ChatAccount mAccount;

    // 当前用户是否是群管理员
    protected boolean mAccountIsAdmin;

    /**
     * Comes from the help_auto_reply argument and defaults to 1 when the key is missing.
     */
    protected int mHelpAutoReplyTag;

    protected TextView mTvUnusedLormerelTips;
    /**
     * Set by setDraftContent only when the draft is exactly the single character "@".
     */
    protected boolean isDraftContentStartAtStr = false;
    /**
     * Holds mention parameters as string pairs. initDraftAtParam fills it from the stored draft
     * JSON and saveDraftAtParam writes it back.
     */
    protected Map<String, String> mAtParam = new HashMap<>();
    /**
     * Defaults to true, so sendMailIfUnusedLormerel does nothing until this is set to false.
     */
    protected boolean isAlreadyUsedLormerel = true;
    /**
     * Written by updateBanFlag. updateViewOnBanFlagChanged reads it to hide the keyboard bar and
     * set the subtitle.
     */
    protected boolean mIsBanned = false;

    protected DialogHelper mDialogHelper;

    protected int mUnreadCount;
    public int mUnreadNoticeCount;


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_chat;
    }

    /**
     * setChatSingleTitle, setChatGroupTitle and setVoicePlayModle all do nothing while this is
     * null.
     */
    protected FragmentListener mFragmentListener;

    private String mDraftContent;

    /**
     * Read under the key spelled exactly login_falied_email. It defaults to an empty string, not
     * null.
     */
    protected String mLoginFailedEmail;

    @Override
    public void decodeArguments() {
        // getArguments() may return null, so every read below sits inside the null check.
        fragmentArgs = getArguments();
        if (fragmentArgs != null) {
            mChatType = (ChatTypeEnum) fragmentArgs.getSerializable("chatType");
            mReceiverId = fragmentArgs.getString("receiver_id");
            mDraftContent = fragmentArgs.getString("draft_content");
            mLoginFailedEmail = fragmentArgs.getString("login_falied_email","");
            // getArguments() returns the same bundle that was already held in fragmentArgs.
            mChatForwardMessageList = (ArrayList) getArguments().getSerializable("forward_chat_message");
            mUnreadCount = fragmentArgs.getInt("unread_count", 0);
            mUnreadNoticeCount = fragmentArgs.getInt("unread_notice_count", 0);
            mHelpAutoReplyTag = fragmentArgs.getInt("help_auto_reply", 1);
        }
    }

    @Override
    public void initView(View view) {
        // ChatController is obtained as a per-activity singleton. setDraftContent at the end of
        // this method depends on it being assigned first, because initDraftAtParam calls it.
        mChatController = ChatController.getInstance(getActivity());
        voiceRecorderView = (ChatVoiceRecorderView) view.findViewById(R.id.voice_recorder);
        mChatInputMenuBar = (ChatInputMenuBar) view.findViewById(R.id.keyboardView);
        mLayoutNewMessage = (RelativeLayout) view.findViewById(R.id.layout_new_message);
        mNewMessageContent = (TextView) view.findViewById(R.id.textView_message_content);
        mNewMessageCount = (TextView) view.findViewById(R.id.textView_message_count);
        mTvUnusedLormerelTips = (TextView) view.findViewById(R.id.textView_unused_lormerel_tips);
        mChattingView = (ChattingView) view.findViewById(R.id.message_list);
        //设置listview最下面显示
        mListView = mChattingView.getListView();
        // With TRANSCRIPT_MODE_NORMAL the list follows new items only when its last row is already
        // visible. Explicit jumps use scrollToBottom.
        mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        swipeRefreshLayout = mChattingView.getSwipeRefreshLayout();
        swipeRefreshLayout.setColorSchemeResources(R.color.holo_blue_bright,
                R.color.holo_green_light, R.color.holo_orange_light,
                R.color.holo_red_light);
        // SwipeRefreshLayout takes this distance in pixels.
        swipeRefreshLayout.setDistanceToTriggerSync(100);// 手指滑动距离
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(Color.WHITE);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The default account is read once here. Sending, drafts, group admin checks and voice
        // recording all use this reference.
        mAccount = ChatAccountManager.getInstance(mContext).getDefaultAccount();
        ChatKeyboardManager.initEmoticonsEditText(mChatInputMenuBar.getEtChat());
        mChatInputMenuBar.setAdapter(ChatKeyboardManager.getCommonAdapter(getActivity(), this));
        // The extension grid is built with a flag that is true for the helper account or the
        // listed mail domain (see isHelperOr35Account).
        mChatInputMenuBar.addAppsFuncView(new ChattingViewExtendMenuGridView(getActivity(),
                isHelperOr35Account(mReceiverId), this));
        mChatInputMenuBar.addVoiceFuncView(new ChattingViewVoiceInputView(getContext(), this));
        // The message list gets the account and chat type before setDraftContent fills the input
        // box.
        mChattingView.init(mAccount, mChatType, null);
        setButtomBarMenu();
        setDraftContent();
    }

    @Override
    public void initData() {
        // The re-edit subscription is opened first, so its events can arrive even when the group
        // lookup below fails.
        initSubscription();
        mDialogHelper = DialogHelper.getInstance();
        // Admin and ban state are only loaded for group chats. In single chats both keep their
        // false defaults.
        if (mChatType == ChatTypeEnum.CHAT_GROUP) {
            try {
                ChatLocalStore localStore = ChatLocalStore.getInstance(mAccount, mContext);
                Group chatGroup = localStore.getChatGroupByGroupUid(mReceiverId);
                List<String> adminEmail = localStore.listGroupAdminEmail(mReceiverId);
                // A null or empty admin list leaves mAccountIsAdmin unchanged rather than forcing
                // it to false.
                if (adminEmail != null && !adminEmail.isEmpty()) {
                    mAccountIsAdmin = adminEmail.contains(mAccount.getEmail());
                }
                // The flag is updated before the view refresh, because updateViewOnBanFlagChanged
                // reads mIsBanned.
                updateBanFlag(chatGroup);
                updateViewOnBanFlagChanged();
            } catch (Exception ignore) {
            }

        }
    }

    private boolean isHelperOr35Account(String mReceiverId) {
        // The suffix from StringUtils.getEmailSuffix is lower-cased and trimmed before being
        // compared with the listed domain, so letter case and surrounding spaces do not matter.
        return ChatHelper.isHelperAccount(mReceiverId) || StringUtils.getEmailSuffix(mReceiverId).toLowerCase().trim().equals("35.cn");
    }

    /**
     * 当禁言状标志发生了改变，需要刷新界面
     */
    @UiThread
    public void updateViewOnBanFlagChanged() {
        // A banned user loses the keyboard bar. Clearing the flag shows the bar again.
        mChatInputMenuBar.setLayoutKeyboardBarVisibility(!mIsBanned);
        if (mIsBanned) {
            // The bar is reset only when banning, so any panel that was open is cleared as the bar
            // disappears.
            mChatInputMenuBar.reset();
        }
        Activity activity = getActivity();
        // The subtitle is only touched on a live BaseActivity. A detached or finishing fragment
        // updates the input bar alone.
        if (activity != null && !activity.isFinishing()) {
            if (activity instanceof BaseActivity) {
                BaseActivity bActivity = (BaseActivity) activity;
                // The "not allowed to speak" subtitle needs both a group chat and the ban flag.
                // Every other case hides the subtitle, which is how unbanning clears it.
                if (mChatType == ChatTypeEnum.CHAT_GROUP && mIsBanned) {
                    bActivity.setSubTitle(bActivity.getString(R.string.not_allowed_speak_now));
                } else {
                    bActivity.hideSubTitle();
                }
            }
        }
    }

    public void updateBanFlag(Group group) {
        // A null group leaves mIsBanned unchanged, so a failed lookup never lifts or imposes a
        // ban.
        if (group != null) {
            if (group.isBannedInGroup(mAccount.getEmail())) {
                mIsBanned = true;
            } else {
                mIsBanned = false;
            }
        }
    }

    @Override
    public void setListener() {
        mChatInputMenuBar.addOnFuncKeyBoardListener(this);
        mChatInputMenuBar.setChatInputMenuBarListener(this);
        mChatInputMenuBar.setOnMaxParentHeightChangeListener(this);
        // Opening the soft keyboard resizes the EditText, so this size callback is how the list
        // follows the keyboard up.
        mChatInputMenuBar.getEtChat().setOnSizeChangedListener((w, h, oldw, oldh) -> {
            //当键盘弹起时，由于大小发生改变可以监听到。
            scrollToBottom();
        });
    }

    private void setDraftContent() {
        // Only a draft of exactly "@" sets the flag. For example, "@" sets it, while "@a" or an
        // empty draft leaves it false.
        if(mDraftContent != null && mDraftContent.length() == 1 && mDraftContent.startsWith("@")) {
            isDraftContentStartAtStr = true;
        }
        // A null or empty draft leaves the EditText as it is.
        if (!StringUtils.isEmpty(mDraftContent)) {
            mChatInputMenuBar.getEtChat().setText(mDraftContent);
        }
        // Stored mention parameters are loaded even when there is no draft text.
        initDraftAtParam();
    }

    /**
     * Records which permission was last requested, so onActivityResult knows which action to
     * resume once the user returns.
     */
    public enum CurrentCheckPermission {
        CHECK_SDCARD_PERMISSION, CHECK_VOICE_RECORD_PERMISSION, CHECK_LOCATION_PERMISSION
    }

    /**
     * 初始化草稿的@信息
     */
    private void initDraftAtParam() {
        try {
            // The stored parameter string is expected to be a flat JSON object of string values,
            // as written by saveDraftAtParam.
            String draftStr = mChatController.getDraftParam(mAccount, mReceiverId);
            if(!org.apache.commons.lang3.StringUtils.isEmpty(draftStr)) {
                JSONObject pjb = new JSONObject(draftStr);
                Iterator<String> it = pjb.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    // Entries are merged into mAtParam and overwrite any existing key. For
                    // example, a stored {"k":"v"} leaves mAtParam mapping k to v.
                    mAtParam.put(k,pjb.getString(k));
                }
            }
        } catch (Exception e) {
            // A parse failure is only logged. Entries merged before the failing key stay in
            // mAtParam.
            e.printStackTrace();
        }
    }

    private void setButtomBarMenu() {

    }

    /**
     * 设置单聊的标题栏
     */
    public void setChatSingleTitle(String mSenderName, String email, String rightBtnName) {
        if (mFragmentListener != null) {
            // The trailing true marks a single chat, with the sender name as the main title and
            // the email as the second argument.
            mFragmentListener.setTitle(mSenderName, email, rightBtnName, true);
        }
    }

    public void setChatGroupTitle(String email, String rightBtnName) {
        if (mFragmentListener != null) {
            // For groups the email goes into the title slot, no second line is passed, and the
            // flag is false.
            mFragmentListener.setTitle(email, null, rightBtnName, false);
        }
    }

    /**
     * 设置声音的播放模式
     */
    public void setVoicePlayModle(boolean isSoundPlayWithSpeakerphoneOn) {
        // The analytics event is sent only when a listener exists, so with no listener nothing is
        // recorded either.
        if (mFragmentListener != null) {
            if (isSoundPlayWithSpeakerphoneOn) {
                MobclickAgent.onEvent(mActivity, "message_set_ear_phone_on");
            } else {
                MobclickAgent.onEvent(mActivity, "message_set_ear_phone_off");
            }
            // The listener receives the inverse of the argument. Passing true (speakerphone on)
            // calls setVoicePlayModle(false).
            mFragmentListener.setVoicePlayModle(!isSoundPlayWithSpeakerphoneOn);
        }
    }

    @Override
    public void onEmoticonClick(Object o, int actionType, boolean isDelBtn) {
        // The delete key removes from the EditText through ChatKeyboardManager, whatever object
        // was clicked.
        if (isDelBtn) {
            ChatKeyboardManager.delClick(mChatInputMenuBar.getEtChat());
        } else {
            if (o == null) {
                return;
            }
            if (actionType == KeyboardContants.EMOTICON_CLICK_BIGIMAGE) {
                if (o instanceof EmoticonEntity) {

                }
            } else {
                // Text to insert comes from an EmojiBean name or an EmoticonEntity content. Any
                // other object type leaves content null, and the method returns without editing.
                String content = null;
                if (o instanceof EmojiBean) {
                    content = ((EmojiBean) o).getEmojiName();
                } else if (o instanceof EmoticonEntity) {
                    content = ((EmoticonEntity) o).getContent();
                }
                if (TextUtils.isEmpty(content)) {
                    return;
                }
                // The text goes in at the selection start. When a range is selected, it is
                // inserted before that range and nothing is replaced.
                int index = mChatInputMenuBar.getEtChat().getSelectionStart();
                Editable editable = mChatInputMenuBar.getEtChat().getText();
                editable.insert(index, content);
            }
        }
    }

    @Override
    public void onMaxParentHeightChange(int height) {
        // The list is scrolled whenever the parent's maximum height changes, so the last message
        // stays in view above the resized input area.
        scrollToBottom();
    }

    @Override
    public void OnFuncPop(int height) {
        scrollToBottom();
    }

    @Override
    public void OnFuncClose() {
    }


    protected ChatVoiceRecorderView voiceRecorderView;

    @Override
    public void onPause() {
        super.onPause();
        // The input bar is reset on every pause.
        mChatInputMenuBar.reset();
    }

    //滑动到listview的最底部
    public void scrollToBottom() {
        // mActivity is only used while the fragment is attached. Detached calls do nothing.
        if (isAdded()) {
            mActivity.runOnUiThread(() -> {
                // The target position equals the adapter count, one past the last index. With 10
                // messages it targets 10.
                mListView.smoothScrollToPosition(mChattingView.getMessageAdapter().getCount());
                mListView.setSelection(mChattingView.getMessageAdapter().getCount());
                mListView.setItemChecked(mChattingView.getMessageAdapter().getCount(), true);
                // The adapter is told to refresh after the scroll calls inside the same UI-thread
                // runnable.
                mChattingView.getMessageAdapter().notifyDataSetChanged();
            });
        }
    }

    //滑动到listview指定的position
    public void scrollToPosition(int position) {
        // The selection is posted, so it runs after this runnable finishes, which is after the
        // notifyDataSetChanged call below.
        getActivity().runOnUiThread(() -> {
            mListView.post(() -> mListView.setSelection(position));
            mChattingView.getMessageAdapter().notifyDataSetChanged();
        });
    }

    protected void sendHelloMessage(ChatHelpMsg chatHelpMsg) {

        // A hello message needs an account, its base account and a non-empty email. Otherwise the
        // call returns with no message.
        if (mAccount == null || mAccount.getBaseAccount() == null || StringUtils.isEmpty(mAccount.getEmail())) {
            return;
        }
        ChatMessage message = ChatHelper.createHelloMessage(mReceiverId, mAccount.getEmail());
        // The help payload is attached before sendMessage, which routes the HELLO type to the
        // helper-account path.
        message.setChatHelpMsg(chatHelpMsg);
        sendMessage(message);
    }

    protected void sendTextMessage(String content, Map<String,String> atParam) {
        // An empty string sends nothing.
        if (content.length() == 0) {
            return;
        }
        // A non-empty mQuote turns the text into a quote message. mQuote is not cleared here, so
        // it applies to every later text until it is reset elsewhere.
        if(!TextUtils.isEmpty(mQuote)){
            ChatMessage message = ChatHelper.createQuoteTextSendMessage(mReceiverId, mAccount.getEmail(), content,atParam,mQuote);
            sendMessage(message);
        }else{
            ChatMessage message = ChatHelper.createTextSendMessage(mReceiverId, mAccount.getEmail(), content,atParam);
            sendMessage(message);
        }

    }

    protected void sendAttachmentMessage(ChatAttachmentMsg attachment) {
        ChatMessage message = ChatHelper.createAttachmentSendMessage(mReceiverId, mAccount.getEmail(), attachment);
        sendMessage(message);
    }
    protected void sendLocationMessage(double latitude, double longitude, String locationAddress) {
        // Unlike the other builders, the location message is created without the sender email.
        ChatMessage message = ChatHelper.createLocationSendMessage(latitude, longitude, locationAddress, mReceiverId);
        sendMessage(message);
    }

    //权限申请返回后的回调
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 1001 is handled here. Each check needs both the permission to be
        // granted now and a match with mCurrentCheckPermission. Since that field holds one value,
        // at most one branch runs per result.
        if (requestCode == 1001) {
            if (PermissionsUtil.isHaveSdcardPermissions(getActivity()) && mCurrentCheckPermission == CurrentCheckPermission.CHECK_SDCARD_PERMISSION) {
                ToastUtil.showToast(getActivity(), getString(R.string.have_sdcard_permissions));
                actionToFilePickerFragment();
            }
            if (PermissionsUtil.isHaveVoiceRecordPermissions(getActivity()) && mCurrentCheckPermission == CurrentCheckPermission.CHECK_VOICE_RECORD_PERMISSION) {
                // On MIUI the ROM-level record check must also pass. Otherwise the method returns
                // without showing the voice view or the toast.
                if (MiuiRomUtils.isMIUI()) {
                    if (!MiuiPermisionUtil.isAllowFRecordVoice(getActivity())) {
                        return;
                    }
                }
                ToastUtil.showToast(getActivity(),getString(R.string.have_record_permissions));
                showViewAfterGrantPermission();
            }
            if (PermissionsUtil.isHaveLocationPermissions(getActivity()) && mCurrentCheckPermission == CurrentCheckPermission.CHECK_LOCATION_PERMISSION) {
                ToastUtil.showToast(getActivity(),getString(R.string.have_location_permissions));
                actionToBaiduMapFragment();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void actionToBaiduMapFragment() {
        // The map screen is opened for a result under REQUEST_CODE_MAP with no argument bundle.
        DispalyFragmentWithBackBtnActivity.showSimpleBackForResult(this, REQUEST_CODE_MAP, DisplayFragmentWithBackBtnEnum.BAIDU_MAP, null);
    }

    protected void actionToFilePickerFragment() {
        // filterFile and setDefaultCatalog fill extensions and root before the parameters are
        // serialized into the bundle under filePickerParam.
        FilePickerParam properties = new FilePickerParam();
        properties.selection_mode = 1;
        properties.selection_type = 0;
        filterFile(properties);
        setDefaultCatalog(properties);
        Bundle bundle = new Bundle();
        bundle.putSerializable("filePickerParam", properties);
        DispalyFragmentWithBackBtnActivity.showSimpleBackForResult(this, REQUEST_CODE_FILE_PICKER,
                DisplayFragmentWithBackBtnEnum.FILE_PICKER, bundle);
    }

    private void filterFile(FilePickerParam properties) {
        // This splits a comma-separated extension list into one array slot per comma plus one. An
        // empty list sets extensions to null instead.
        String fextension = "";
        if (fextension.length() > 0) {
            // For example, "jpg,png" has 1 comma, so exts gets 2 slots.
            int commas = countCommas(fextension);
            String[] exts = new String[commas + 1];
            StringBuffer buff = new StringBuffer();
            int i = 0;
            for (int j = 0; j < fextension.length(); j++) {
                if (fextension.charAt(j) == ',') {
                    // At each comma the text collected so far is stored and collection restarts.
                    // Index i always stays below commas + 1.
                    exts[i] = buff.toString();
                    buff = new StringBuffer();
                    i++;
                } else {
                    buff.append(fextension.charAt(j));
                }
            }
            // The text after the last comma fills the final slot. A trailing comma, as in "a,",
            // gives the slots "a" and an empty string.
            exts[i] = buff.toString();
            properties.extensions = exts;
        } else {
            properties.extensions = null;
        }
    }

    private int countCommas(String fextension) {
        // Counts every comma character, including neighbouring ones. For example, "a,,b" counts 2.
        int count = 0;
        char[] cs = fextension.toCharArray();
        for (char c : cs) {
            if (c == ',')
                count++;
        }
        return count;
    }

    private void setDefaultCatalog(FilePickerParam properties) {
        String foffset = "";
        // Any non-empty offset becomes the picker root. Otherwise the root falls back to /sdcard.
        if (foffset.length() > 0 || !foffset.equals("")) {
            properties.root = new File(foffset);
        } else {
            properties.root = new File("/sdcard");
        }
    }

    @Override
    public boolean onPressToSpeakTouch(View v, MotionEvent event) {
        // Every touch on the press-to-speak control is passed to voiceRecorderView. Its return
        // value decides whether the event is consumed.
        return voiceRecorderView.onVoiceRecord(v, mAccount.getEmail(), event, new ChatVoiceRecorderView.ChatVoiceRecorderCallback() {

            @Override
            public boolean checkVoicePermissions() {
                // The pending permission is recorded before the check. If the user grants it from
                // the settings screen, onActivityResult can then resume the voice view.
                mCurrentCheckPermission = CurrentCheckPermission.CHECK_VOICE_RECORD_PERMISSION;
                boolean isHaveVoicePermissions = PermissionsUtil.isHaveVoiceRecordPermissions(getActivity());
                if (!isHaveVoicePermissions) {
                    // A missing permission opens the settings dialog, and false is returned to the
                    // recorder.
                    showAskVoiceRecordPermissionsDialog();
                }
                return isHaveVoicePermissions;
            }

            @Override
            public void onActionDown() {
                // These callbacks only swap the label on the record button as the gesture moves
                // through its states.
                mChatInputMenuBar.getRecordVoiceTextView().setText(mContext.getString(R.string.chat_message_release_to_send));
            }

            @Override
            public void onActionReleaseToCancel() {
                mChatInputMenuBar.getRecordVoiceTextView().setText(mContext.getString(R.string.chat_message_voice_cancel_state));
            }

            @Override
            public void onActionMoveUpToCancel() {
                mChatInputMenuBar.getRecordVoiceTextView().setText(mContext.getString(R.string.chat_message_release_to_send));
            }

            @Override
            public void onActionUp() {
                mChatInputMenuBar.getRecordVoiceTextView().setText(mContext.getString(R.string.chat_message_pressed_to_speak));
            }

            @Override
            public void onVoiceRecordComplete(String voiceFilePath, int voiceSecond) {
                // The analytics prefix depends on the chat type. For example, a group chat sends
                // the event group_chat_add_voice.
                String mUMengEventHead;
                if (mChatType == ChatTypeEnum.CHAT_SINGLE) {
                    mUMengEventHead = "single_chat_";
                } else {
                    mUMengEventHead = "group_chat_";
                }
                MobclickAgent.onEvent(getActivity(), mUMengEventHead + "add_voice");
                // The recorded file is wrapped as a SOUND attachment and goes through the normal
                // attachment send path.
                sendAttachmentMessage(createSoundAttachment(new File(voiceFilePath), voiceFilePath, voiceSecond, ChatMessageTypeEnum.SOUND));
            }
        });
    }

    protected void showAskVoiceRecordPermissionsDialog() {
        String dialogTitle = getString(R.string.dialog_permissions_tips);
        String dialogMessage = getString(R.string.dialog_permissions_ask_voice_message);
        String sureLabel = getString(R.string.dialog_to_set);
        String cancleLabel = getString(R.string.dialog_cancel);
        // The positive button opens the app settings through PermissionsUtil. The negative button
        // just dismisses the dialog.
        mDialogHelper.showDialog(getActivity(), dialogTitle, dialogMessage, sureLabel, cancleLabel,
                (dialog, which) -> PermissionsUtil.actionToAppSettings(this),
                (dialog, which) -> dialog.dismiss());
    }

    protected ChatAttachmentMsg createSoundAttachment(File attachment, String attachmentPath, int voiceSecond, ChatMessageTypeEnum attachmentType) {
        // On top of the common attachment, this adds the duration in seconds, marks the media as
        // read and loads the whole file into memory through FileUtil.file2ByteArray.
        ChatAttachmentMsg chatAttachmentMsg = ChatHelper.createAttachment(attachment, attachmentPath, attachmentType);
        chatAttachmentMsg.setMediaSecond(voiceSecond);
        chatAttachmentMsg.setMediaReaded(true);
        chatAttachmentMsg.setFileByteArray(FileUtil.file2ByteArray(attachment));
        return chatAttachmentMsg;
    }

    protected ChatAttachmentMsg createAttachment(File attachment, String attachmentPath, ChatMessageTypeEnum attachmentType) {
        return ChatHelper.createAttachment(attachment, attachmentPath, attachmentType);
    }

    /**
     * Null until the first permission check. Written by the voice and recorder checks in this
     * class.
     */
    protected CurrentCheckPermission mCurrentCheckPermission;

    /**
     * Stores the id of the button that triggered the last voice permission check, so
     * showViewAfterGrantPermission opens the matching panel.
     */
    private int mCurrClickVoiceId;
    /**
     * 检查权限后的针对项目后续处理
     */
    @Override
    public void checkVoiceRecordPermissions(int clickViewId) {
        this.mCurrClickVoiceId = clickViewId;
        mCurrentCheckPermission = CurrentCheckPermission.CHECK_VOICE_RECORD_PERMISSION;
        // The return value reports the current grant. The onGranted callback covers a grant that
        // arrives later.
        boolean isHaveVoideRecordPermissions = PermissionsUtil.checkVoiceRecordPermissions(getActivity(), this, isShowMyPermissionsDialog, false, new PermissionsUtil.PermissionsCallback() {
            @Override
            public void onGranted(String permission) {
                showViewAfterGrantPermission();
            }

            @Override
            public void onDenied(String permission) {

            }
        });
        // On MIUI, even with the permission granted, the ROM's own record setting is checked, and
        // the ask dialog is shown when it refuses.
        if (MiuiRomUtils.isMIUI()) {
            if (isHaveVoideRecordPermissions) {
                if (!MiuiPermisionUtil.isAllowFRecordVoice(getActivity())) {
                    PermissionsUtil.showAskVoiceRecordPermissionsDialog(getActivity(), this, false);
                    return;
                }
            }
        }
        // With the permission already granted, the requested panel opens at once.
        if (isHaveVoideRecordPermissions) {
            showViewAfterGrantPermission();
        }
    }

    private void showViewAfterGrantPermission(){
        // The ids come from the keyboard library's R class. Any other id opens nothing.
        if(mCurrClickVoiceId == cn.lormerel.chat.keyboard.R.id.btn_voice_or_text){
            mChatInputMenuBar.showVoice();
        }else if(mCurrClickVoiceId == cn.lormerel.chat.keyboard.R.id.btn_voice2word){
            mChatInputMenuBar.showVoice2wordLayout();
        }
    }

    public void sendMessage(final ChatMessage message) {
        if (message == null) {
            return;
        }
        // Every message needs the send grant. File and image messages also need their own grants,
        // and all of these failures return without any notice.
        if (!UserPermissionUtils.hasGrant(mAccount.getBaseAccount(), "permission_send")) {
            return;
        }
        if (message.getMessageType() == ChatMessageTypeEnum.FILE && !UserPermissionUtils.hasGrant(mAccount.getBaseAccount(), "permission_file")) {
            return;
        }
        if (message.getMessageType() == ChatMessageTypeEnum.IMAGE && !UserPermissionUtils.hasGrant(mAccount.getBaseAccount(), "permission_image")) {
            return;
        }
        // In a single chat without the external grant, a message goes out only if the receiver
        // domain is one of the two listed domains or equals the sender domain. For example, sender
        // domain x with receiver domain y shows the deny toast and stops.
        if (mChatType == ChatTypeEnum.CHAT_SINGLE) {
            if (!UserPermissionUtils.hasGrant(mAccount.getBaseAccount(), "permission_external")) {
                // When either address is empty, the domain check is skipped and the message
                // continues.
                if(!StringUtils.isEmpty(message.sender) && !StringUtils.isEmpty(message.receiver)) {
                    String senderDomain = StringUtils.getEmailSuffix(message.sender).toLowerCase().trim();
                    String receiverDomain = StringUtils.getEmailSuffix(message.receiver).toLowerCase().trim();
                    if(!receiverDomain.equals("35.cn") && !receiverDomain.equals("lormerel.cn") &&
                            !senderDomain.equals(receiverDomain)) {
                        ToastUtil.showToast(getContext(), getString(cn.lormerel.ares.account.R.string.permission_deny_external));
                        return;
                    }
                }
            }
        }

        if (mChatType == ChatTypeEnum.CHAT_GROUP) {
            message.setChatType(ChatTypeEnum.CHAT_GROUP);
        } else {
            message.setChatType(ChatTypeEnum.CHAT_SINGLE);
        }
        // The message enters the list as in-progress. Later state changes come from the
        // controller.
        message.setMessageState(ChatSendStatusEnum.INPROGRESS);

        if (!message.isResend()) {
            // runOnUiThread runs at once when already on the UI thread, so from there the time
            // comparison happens before the message is added below. From another thread it is
            // queued.
            contrastLastTime(message);

        }
        // Deleted messages and REPEAL messages are sent but never added to the adapter.
        if (!message.getDelete() && message.getMessageType() != ChatMessageTypeEnum.REPEAL) {
            mChattingView.getMessageAdapter().setChatMessages(message);
        }
        // A resend skips both the time comparison and the scroll, so the message stays where it
        // already is in the list.
        if (!message.isResend()) {
            scrollToBottom();
        }
        // Image, file, video and media messages go through sendAttachment with a progress
        // listener. Every other type is saved and sent directly.
        if (message.getMessageType() != ChatMessageTypeEnum.IMAGE && message.getMessageType() != ChatMessageTypeEnum.FILE
                && message.getMessageType() != ChatMessageTypeEnum.VIDEO && message.getMessageType() != ChatMessageTypeEnum.MEDIA) {
            if (message.getMessageType() == ChatMessageTypeEnum.HELLO) { //小助手添加联系人的动作
                mChatController.sendMessageToHelpAccount(mAccount,message);
            } else {
                mChatController.saveMessageToDbAndSend(mAccount, message);
            }
        } else {
            sendAttachment(message);
        }
        // The network check only warns. By this point the message has already been handed to the
        // controller.
        if (!NetUtil.isActive(getActivity())) {
            ToastUtil.showToast(getActivity(), getString(R.string.item_net_err_title));
        }
    }

    private void sendAttachment(final ChatMessage message) {
        ChatAttachmentMsg chatAttachment = message.getAttachment();
        // When the attachment has a local path but no File, one is created from the path before
        // the upload.
        if (chatAttachment != null && chatAttachment.getFile() == null) {
            if (chatAttachment.getAttachmentLocalPath() != null) {
                chatAttachment.setFile(new File(chatAttachment.getAttachmentLocalPath()));
            }
        }
        mChatController.saveMessageToDbAndSend(mAccount, message, new ProgressListener() {

            @Override
            public void onStart(String attachmentKey) {
                // Each callback needs a message id. Without one, the row cannot be found and no UI
                // update is made.
                if (message.getMsgId() != null) {
                    // Start shows the bar at 0. Progress callbacks then pass their value straight
                    // through.
                    setAttachmentDownloadOrUploadState(message.getMsgId(), 0, false);
                }
            }

            @Override
            public void onProgress(String attachmentKey, int progress) {
                if (message.getMsgId() != null) {
                    setAttachmentDownloadOrUploadState(message.getMsgId(), progress, false);
                }
            }

            @Override
            public void onFinished(String attachmentKey, ChatAttachmentMsg result) {
                if (message.getMsgId() != null) {
                    // Finishing always reports 100, the value updateAttachmentView treats as done.
                    // Cancel and error both report 0 and hide the progress bar.
                    setAttachmentDownloadOrUploadState(message.getMsgId(), 100, false);
                }
            }

            @Override
            public void onCancle(String attachmentKey) {
                if (message.getMsgId() != null) {
                    setAttachmentDownloadOrUploadState(message.getMsgId(), 0, true);
                }
            }

            @Override
            public void onError(String attachmentKey) {
                if (message.getMsgId() != null) {
                    setAttachmentDownloadOrUploadState(message.getMsgId(), 0, true);
                }
            }
        });
    }

    protected void saveChatDraft() {
        // The text is trimmed first, so whitespace-only input counts as empty and clears the draft
        // with the false flag.
        String txtMsgContent = mChatInputMenuBar.getEtChat().getText().toString().trim();
        if (txtMsgContent.length() != 0) {
            mChatController.updateChatDraft(mAccount, mReceiverId, txtMsgContent, true);
        } else {
            mChatController.updateChatDraft(mAccount, mReceiverId, "", false);
        }
        // The mention map is saved after the draft text on both paths.
        saveDraftAtParam();
    }

    public void saveDraftAtParam() {
        // An empty map writes nothing, so previously stored parameters are left in place.
        if(mAtParam != null && mAtParam.size() > 0) {
            try {
                JSONObject jb = new JSONObject();
                Iterator<Map.Entry<String,String>> it = mAtParam.entrySet().iterator();
                while(it.hasNext()) {
                    Map.Entry<String,String> et = it.next();
                    // Writes a flat JSON object of the same string pairs that initDraftAtParam
                    // reads back.
                    jb.put(et.getKey(),et.getValue());
                }
                mChatController.updateDraftAtParam(mAccount,mReceiverId,jb.toString());
            } catch (Exception e) {
            }
        }
    }

    protected void sendMailIfUnusedLormerel() {
        // A mail is requested only when the flag is false, the chat is single, the receiver does
        // not end with the listed anonymous suffix, and the adapter holds at least one message.
        if (!isAlreadyUsedLormerel && mChatType == ChatTypeEnum.CHAT_SINGLE) {
            if(!mReceiverId.endsWith("@anon.lormerel.cn")) {
                List<ChatMessage> msgList = mChattingView.getMessageAdapter().getCurrentChatMessagesList();
                if (msgList != null && msgList.size() > 0) {
                    mChatController.sendMailIfUnusedLormerel(mAccount, mReceiverId, msgList);
                }
            }
        }
    }

    public void contrastLastTime(final ChatMessage message) {
        if (getActivity() != null) {
            // Does nothing when the fragment has no activity.
            getActivity().runOnUiThread(() -> mChattingView.getMessageAdapter().contrastLastTime(message));
        }
    }

    public void setSwipeRefresh(final boolean isRefresh) {
        // Does nothing when detached. Otherwise it hops to the UI thread and then posts again onto
        // the layout's queue.
        if (isAdded()) {// 确保fragment已被加载
            mActivity.runOnUiThread(() ->
                    swipeRefreshLayout.post(() -> {
                        if (isRefresh) {
                            // The progress offset of 24 dp, converted by DensityUtil.dip2px, is
                            // applied only when refreshing starts. Stopping just clears the
                            // indicator.
                            swipeRefreshLayout.setProgressViewOffset(false, 0, DensityUtil.dip2px(mActivity, 24));
                        }
                        swipeRefreshLayout.setRefreshing(isRefresh);
                    }));
        }
    }

    /**
     * 设置附件消息的上传和下载状态
     */
    public void setAttachmentDownloadOrUploadState(final String id, final int progress, final boolean isHideProgress) {

        // Only image or file messages are looked up by id. An unknown id or a missing index leaves
        // the list untouched.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            ChatMessage message = mChattingView.getMessageAdapter().getImageOrFileMessageById(id);
            int index = mChattingView.getMessageAdapter().getChatMessageIndex(message);
            if (message != null && index != -1) {
                updateAttachmentView(index, message, progress, isHideProgress);
            }
        });
    }

    /**
     * 下载or上传附件的进度，改变界面
     */
    public void updateAttachmentView(final int itemIndex, ChatMessage message, int progress, boolean isHideProgress) {

        ChatMessageTypeEnum messageTypeEnum = message.getMessageType();
        int firstVisiblePosition = mListView.getFirstVisiblePosition();
        int lastVisiblePosition = mListView.getLastVisiblePosition();
        // Only visible rows are changed. Child views are indexed from the first visible position,
        // so item 12 with first visible 10 is child 2.
        if (itemIndex >= firstVisiblePosition && itemIndex <= lastVisiblePosition) {
            View view = mListView.getChildAt(itemIndex - firstVisiblePosition);
            switch (messageTypeEnum) {
                case IMAGE:
                    ProgressImageView progressImageView = (ProgressImageView) view.findViewById(R.id.imageView_chatting_picture);
                    // For images, only values below 100 draw progress. A value of 100 leaves the
                    // image view as it is.
                    if (progress < 100) {
                        if (progressImageView != null) {
                            progressImageView.setDrawing(true);
                            progressImageView.setProgress(progress);
                        }
                    }
                    break;
                case FILE:
                    // The file row is only changed while the fragment is attached.
                    if (isAdded()) {
                        NumberProgressBar numberProgress = (NumberProgressBar) view.findViewById(R.id.progress);
                        TextView fileStatusTextView = (TextView) view.findViewById(R.id.textView_chatting_file_status);
                        ImageView cancleImage = (ImageView) view.findViewById(R.id.imageView_chatting_file_cancel);
                        if (progress < 100) {
                            // isHideProgress hides the cancel icon and the bar without changing
                            // the status text. The upload callbacks in this class pass true only
                            // on cancel or error.
                            if (isHideProgress) {
                                if (cancleImage != null) {
                                    cancleImage.setVisibility(View.INVISIBLE);
                                }
                                if (numberProgress != null) {
                                    numberProgress.setVisibility(View.GONE);
                                }
                            } else {
                                if (cancleImage != null) {
                                    cancleImage.setVisibility(View.VISIBLE);
                                }
                                if (fileStatusTextView != null) {
                                    fileStatusTextView.setText(R.string.chatting_file_uploading);
                                }
                                if (numberProgress != null) {
                                    numberProgress.setVisibility(View.VISIBLE);
                                    numberProgress.setMax(100);
                                    numberProgress.setProgress(progress);
                                }
                            }
                        } else {
                            // A value of 100 or more marks the upload done: the bar and the cancel
                            // icon are removed and the success text is shown.
                            if (numberProgress != null) {
                                numberProgress.setVisibility(View.GONE);
                            }
                            if (cancleImage != null) {
                                cancleImage.setVisibility(View.GONE);
                            }
                            if (fileStatusTextView != null) {
                                fileStatusTextView.setText(R.string.chatting_file_download_or_upload_success);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public FragmentListener getFragmentListener() {
        return mFragmentListener;
    }

    public void setFragmentListener(FragmentListener fragmentListener) {
        mFragmentListener = fragmentListener;
    }

    /**
     * When non-empty, sendTextMessage builds quote messages with this value. It is public and set
     * from outside this class.
     */
    public String mQuote = null;

    public boolean dispatchKeyEventInFullScreen(KeyEvent event) {
        // Full-screen key events are passed to the input bar, and its return value reports whether
        // the event was handled.
        return mChatInputMenuBar.dispatchKeyEventInFullScreen(event);
    }

    Disposable reEditDisposable;

    private void initSubscription() {
        // Listens for ReEditEvent on the RxBus and handles it on the main thread, because the
        // handler edits the EditText.
        reEditDisposable = RxBus.getInstance().toObservable(ReEditEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(reEditEvent -> {
                    //把重新编辑的文字追加到输入框中
                    if (mChatInputMenuBar != null && !TextUtils.isEmpty(reEditEvent.content)) {
                        // Re-edited text is appended at the end of the input, not at the cursor.
                        // Empty content or a missing bar is ignored.
                        mChatInputMenuBar.getEtChat().append(reEditEvent.content);
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The subscription is disposed once, so the bus stops delivering re-edit events to a
        // destroyed fragment.
        if (reEditDisposable != null && !reEditDisposable.isDisposed()){
            reEditDisposable.dispose();
        }
    }
}
