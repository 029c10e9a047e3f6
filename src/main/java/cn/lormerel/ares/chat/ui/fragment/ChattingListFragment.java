/*
 * Runs a single chat conversation screen. initData registers a shared controller callback, looks
 * up the receiver name, marks unread messages as read, loads the newest page from local storage
 * and from the server, and fetches group info when the network is up. Taps in the message list,
 * the input bar and the extend menu become controller calls or launched activities, and results
 * from those activities come back through onActivityResult, keyed by request code. Shared state
 * includes the pending @ map mAtParam, the quoted message id mQuote, cameraFile and the paging
 * fields. The callback added in initData is removed in onDestroyView.
 */
package cn.lormerel.ares.chat.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Toast;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.ChatManager;
import cn.lormerel.ares.chat.ChatNotificationManager;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.Voice2WordManager;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.callback.HandleImageCallback;
import cn.lormerel.ares.chat.model.ChatAttachmentMsg;
import cn.lormerel.ares.chat.model.ChatHelpMsg;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.ChatUserOnlineInfo;
import cn.lormerel.ares.chat.model.ChatViewExpandBean;
import cn.lormerel.ares.chat.model.Group;
import cn.lormerel.ares.chat.model.chatenum.ChatAttachmentStateEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatDirectEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.chat.ui.activity.ChattingActivity;
import cn.lormerel.ares.chat.ui.activity.GroupMembersActivity;
import cn.lormerel.ares.chat.ui.base.BaseChattingFragment;
import cn.lormerel.ares.chat.ui.view.ChattingView;
import cn.lormerel.ares.chat.util.ShakeAnimUtil;
import cn.lormerel.ares.chat.util.ToastUtil;
import cn.lormerel.ares.framework.contact.BaseContact;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.file.FileApi;
import cn.lormerel.ares.framework.log.LogCollector;
import cn.lormerel.ares.framework.log.MLog;
import cn.lormerel.ares.framework.log.XlogApi;
import cn.lormerel.ares.framework.util.ButtonNotDoubleClickUtil;
import cn.lormerel.ares.framework.util.CommonUtil;
import cn.lormerel.ares.framework.util.DialogHelper;
import cn.lormerel.ares.framework.util.NetUtil;
import cn.lormerel.ares.framework.util.PathUtil;
import cn.lormerel.ares.framework.util.PermissionsUtil;
import cn.lormerel.ares.framework.util.StringUtils;
import cn.lormerel.ares.framework.util.SystemTool;
import cn.lormerel.chat.keyboard.util.FileUtils;
import cn.lormerel.photopicker.PhotoPick;
import cn.lormerel.photopicker.entity.Photo;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 聊天列表
 */

public class ChattingListFragment extends BaseChattingFragment {
	protected static final String TAG = "ChattingListFragment";
	public static final String EXTRA_USER_EMAIL = "userEmail";
	public static final String EXTRA_USER_NAME = "username";
	/**
	 * Target file for a camera capture. It is set before the camera is started with request code 2
	 * and read back in onActivityResult, so it must keep its value until the result arrives.
	 */
	protected File cameraFile;
	/**
	 * Set to true once the user pulls down for older messages, and passed to the controller's page
	 * load as the load-more flag.
	 */
	protected boolean isLoadMore = false;
	/**
	 * Number of adapter rows that were showing when the last load-more began.
	 */
	int showedMsgCount;
	/**
	 * Number of messages asked for per page, both for local page loads and for server syncs.
	 */
	private int pageCount = 30;
	/**
	 * Sync id of the oldest message shown, passed with each page load. It is 0 for the first load
	 * made by requestData.
	 */
	private long mSyncId = 0;
	/**
	 * Holds messages that arrived while the list was not at the bottom. It is cleared when the
	 * user jumps to the bottom through the new-message banner or scrolls to the last row.
	 */
	List<ChatMessage> mNewMesssageList;

	/** 语音转文字 */
	Voice2WordManager mVoice2WordManager;

	String mGroupName;
	boolean isAlreadyFoword = true;

	/**
	 * One controller callback shared by the receiver-name lookup, paging, sync and history
	 * creation. It is added in initData and removed in onDestroyView, so results stop reaching a
	 * view that is gone.
	 */
	private ChatControllerCallBack mChatCallback = new ChattingListFragment$1(this);

	/**
	 * Shows the notice with surrounding whitespace trimmed. Pressing the confirm button marks the
	 * group notice of this conversation as read through the controller.
	 */
	final void showGroupNoticeDialog(String content) {
		String title = getString(R.string.dialog_group_notice);
		String confirmButtonText = getString(R.string.dialog_group_notice_read);

		mDialogHelper.showDialog(mActivity, title, content.trim(), confirmButtonText, false, new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
				mChatController.markConversationGroupNoticeAsRead(mAccount, mChatType, mReceiverId, true);
			}
		});
	}

	@Override
	public void initData() {
	    super.initData();
		// The callback is registered before any controller request below, so the results of
		// getReceiverName and requestData have somewhere to go.
		mChatController.addCallback(mChatCallback);
		mNewMesssageList = new ArrayList<>();
		if (mAccount != null) {//获取联系人或群组名称
			mChatController.getReceiverName(mAccount, mReceiverId, mChatType, mChatCallback);
		}
		// A single chat with the helper account opens with a hello message that carries the
		// auto-reply tag, the failed-login email and the app version name.
		if (mChatType == ChatTypeEnum.CHAT_SINGLE && ChatHelper.isHelperAccount(mReceiverId)) {
			sendHelloMessage(new ChatHelpMsg(mHelpAutoReplyTag, mLoginFailedEmail, SystemTool.getAppVersionName(mContext)));
		}
		// OA conversations are never marked read in bulk here. Other conversations are marked only
		// when the unread count is not zero, which avoids a call when nothing is unread.
		if (mChatType != ChatTypeEnum.CHAT_OA && mUnreadCount != 0) {
			mChatController.markAllMessagesAsRead(mAccount, mChatType, mReceiverId, true);
		}

		requestData(true);

		// Group info is requested only while the network is active.
		if (NetUtil.isActive(mActivity)) {
			//只要进来就要获取一次群组聊天信息
			mChatController.asynloadGroupInfo(mAccount, mReceiverId, true, new ChattingListFragment$3(this));
		}
	}

	@Override
	public void setListener() {
		super.setListener();
		mLayoutNewMessage.setOnClickListener(this);
		setRefreshLayoutListener();
		setListItemClickListener();
		setListViewOnScrollListener();
	}

	@Override
	public void onClick(View v) {
		// Jumps to the newest message: clears the pending list, hides the banner and selects the
		// row past the end. It then posts a smooth scroll to the last index for after layout. With
		// 50 rows, the selection is set to 50 at once, and the posted step scrolls to and selects
		// 49.
		if (v.getId() == R.id.layout_new_message) {
			mNewMesssageList.clear();
			mLayoutNewMessage.setVisibility(View.GONE);
			mListView.setSelection(mChattingView.getMessageAdapter().getCount());
			final int msgCount = mChattingView.getMessageAdapter().getCount() - 1;
			mListView.post(() -> {
				mListView.smoothScrollToPosition(msgCount);
				mListView.setSelection(msgCount);
			});
		}
	}

	protected void setListItemClickListener() {
        mChattingView.setItemClickListener(new ChattingView.ChatViewListItemClickListener() {
            @Override
            public void onUserAvatarClick(String accountId) {
				// Avatar taps do nothing for a hidden account. A double-click guard keeps two
				// contact screens from opening.
				if (mAccount.isHideAccount()) {
					return;
				}
                if (!ButtonNotDoubleClickUtil.isDoubleClick()) {
                    ChatManager.getInstance().showContactInfoActivity(accountId);
                }
            }

            @Override
            public void onUserAvatarLongClick(String userEmail, String userName) {
                inputAtUsername(userEmail, userName);
            }

            @Override
            public void onResendClick(ChatMessage message) {
                // Resending needs the fragment to be attached and the network to be active;
                // without a network, the no-connection dialog is shown instead.
                if (!isAdded()) {
                    return;
                }

                if (!NetUtil.isActive(getActivity())) {
                    mDialogHelper.showNoConnectedDialog(getActivity());
                    return;
                }
                showResendMessageDialog(message);
            }

            @Override
            public boolean onBubbleClick(ChatMessage message) {
                return false;
            }

            @Override
            public void onBubbleLongClick(final ChatMessage message) {
                if (!isAdded()) {
                    return;
                }
                showBubbleLongClickDialog(message);
            }
        });
    }

    private void showBubbleLongClickDialog(final ChatMessage message) {
        // Builds the menu in two passes. Messages sent by this user, or any message when the
        // account is an admin, get the menus with recall; all others get the no_recall variants.
        // For a hidden account the no_forward variants then replace either choice. Voice menus
        // offer a switch to the other output: with the speakerphone on, the earphone option is
        // listed.
        CharSequence[] mItems;
        ChatMessageTypeEnum chatMessageType = message.getMessageType();
        if (ChatDirectEnum.SEND == message.getDirect() || mAccountIsAdmin) {
            if (chatMessageType == ChatMessageTypeEnum.TEXT) {
                mItems = getResources().getTextArray(R.array.chat_text_msg_long_press_menu);
            } else if (chatMessageType == ChatMessageTypeEnum.MERGE_MSG) {
                mItems = getResources().getTextArray(R.array.chat_history_msg_long_press_menu);
            } else if (chatMessageType == ChatMessageTypeEnum.SOUND) {
                if (mAccount.isSoundPlayWithSpeakerphoneOn()) {
                    mItems = getResources().getTextArray(R.array.chat_voice_msg_long_press_menu_set_earphone);
                } else {
                    mItems = getResources().getTextArray(R.array.chat_voice_msg_long_press_menu_set_megaphone);
                }
            } else {
                mItems = getResources().getTextArray(R.array.chat_other_msg_long_press_menu);
            }
        } else {
            if (chatMessageType == ChatMessageTypeEnum.TEXT) {
                mItems = getResources().getTextArray(R.array.chat_text_msg_long_press_menu_no_recall);
            } else if (chatMessageType == ChatMessageTypeEnum.MERGE_MSG) {
                mItems = getResources().getTextArray(R.array.chat_history_msg_long_press_menu_no_recall);
            } else if (chatMessageType == ChatMessageTypeEnum.SOUND) {
                if (mAccount.isSoundPlayWithSpeakerphoneOn()) {
                    mItems = getResources().getTextArray(R.array.chat_voice_msg_long_press_menu_no_recall_set_earphone);
                } else {
                    mItems = getResources().getTextArray(R.array.chat_voice_msg_long_press_menu_no_recall_set_megaphone);
                }
            } else {
                mItems = getResources().getTextArray(R.array.chat_other_msg_long_press_menu_no_recall);
            }
        }
        if (mAccount.isHideAccount()) {
            if (chatMessageType == ChatMessageTypeEnum.TEXT) {
                mItems = getResources().getTextArray(R.array.chat_text_msg_long_press_menu_no_forward);
            } else if (chatMessageType == ChatMessageTypeEnum.MERGE_MSG) {
                mItems = getResources().getTextArray(R.array.chat_history_msg_long_press_menu_no_forward);
            } else if (chatMessageType == ChatMessageTypeEnum.SOUND) {
                if (mAccount.isSoundPlayWithSpeakerphoneOn()) {
                    mItems = getResources().getTextArray(R.array.chat_voice_msg_long_press_menu_no_forward_set_earphone);
                } else {
                    mItems = getResources().getTextArray(R.array.chat_voice_msg_long_press_menu_no_forward_set_megaphone);
                }
            } else {
                mItems = getResources().getTextArray(R.array.chat_other_msg_long_press_menu_no_forward);
            }
        }
        // The chosen item is dispatched by comparing its label with string resources. Each label
        // in the menu arrays must match one of these strings exactly, or the tap does nothing.
        DialogHelper.getInstance().showListMenuDialog(mActivity, mItems, (dialog, view, which, text) -> {
            ChatMessageTypeEnum messageType = message.getMessageType();
            if (messageType == ChatMessageTypeEnum.TEXT) {
                if (text.equals(getString(R.string.dialog_label_copy))) {
                    doCopyMsg(message);
                } else if (text.equals(getString(R.string.dialog_label_forward))) {
                    doForwardMsg(message);
                } else if (text.equals(getString(R.string.dialog_label_collection))) {
                    // Choosing collection only shows a toast here.
                    ToastUtil.showToast(mActivity, text + ",开发中...");
                } else if (text.equals(getString(R.string.dialog_label_get_back))) {
                    doRepeal(message);
                } else if (text.equals(getString(R.string.dialog_label_multiple_choice))) {
                    doMultipleChoice(message);
                } else if (text.equals(getString(R.string.dialog_label_delete))) {
                    doDeleteMsg(message);
                } else if (text.equals(getString(R.string.dialog_label_quote))) {
                    doQuoteMsg(message);
                }
            } else if (messageType == ChatMessageTypeEnum.SOUND) {
                // The megaphone/earphone choice is stored on the account and applied to playback
                // at once.
                if (text.equals(getString(R.string.dialog_label_megaphone))) {
                    mAccount.setSoundPlayWithSpeakerphoneOn(true);
                    setVoicePlayModle(mAccount.isSoundPlayWithSpeakerphoneOn());
                } else if (text.equals(getString(R.string.dialog_label_earphone))) {
                    mAccount.setSoundPlayWithSpeakerphoneOn(false);
                    setVoicePlayModle(mAccount.isSoundPlayWithSpeakerphoneOn());
                } else if (!text.equals(getString(R.string.dialog_label_collection))) {
                    if (text.equals(getString(R.string.dialog_label_multiple_choice))) {
                        doMultipleChoice(message);
                    } else if (text.equals(getString(R.string.dialog_label_turn_text))) {
                        ChatAttachmentMsg chatAttachment;
                        chatAttachment = message.getAttachment();
                        if (chatAttachment != null) {
                            final String path = chatAttachment.getAttachmentLocalPath();
                            if (!StringUtils.isEmpty(path)) {
                            }
                        }
                    } else if (text.equals(getString(R.string.dialog_label_get_back))) {
                        doRepeal(message);
                    } else if (text.equals(getString(R.string.dialog_label_delete))) {
                        doDeleteMsg(message);
                    } else if (text.equals(getString(R.string.dialog_label_quote))) {
                        doQuoteMsg(message);
                    }
                }
            } else if (messageType == ChatMessageTypeEnum.MERGE_MSG) {
                if (text.equals(getString(R.string.dialog_label_forward))) {
                    doForwardMsg(message);
                } else if (text.equals(getString(R.string.dialog_label_get_back))) {
                    doRepeal(message);
                } else if (text.equals(getString(R.string.dialog_label_multiple_choice))) {
                    doMultipleChoice(message);
                } else if (text.equals(getString(R.string.dialog_label_delete))) {
                    doDeleteMsg(message);
                } else if (text.equals(getString(R.string.dialog_label_quote))) {
                    doQuoteMsg(message);
                }
            } else {
                if (text.equals(getString(R.string.dialog_label_forward))) {
                    doForwardMsg(message);
                } else if (text.equals(getString(R.string.dialog_label_collection))) {
                    ToastUtil.showToast(mActivity, text + ",开发中...");
                } else if (text.equals(getString(R.string.dialog_label_get_back))) {
                    doRepeal(message);
                } else if (text.equals(getString(R.string.dialog_label_delete))) {
                    // Before an attachment message is removed, its attachment is set back to
                    // NO_UPLOAD with no checksum and any running upload is cancelled.
                    ChatAttachmentMsg chatAttachment;
                    chatAttachment = message.getAttachment();
                    if (chatAttachment != null) {
                        chatAttachment.setAttachmentState(ChatAttachmentStateEnum.NO_UPLOAD);
                        chatAttachment.setAttachmentChecksum(null);
                        mChatController.cancelUploadFile(mAccount, chatAttachment);
                    }
                    doDeleteMsg(message);
                } else if (text.equals(getString(R.string.dialog_label_share))) {
                    // Sharing needs an attachment with a local path that exists. Each of the three
                    // missing cases shows the same toast.
                    ChatAttachmentMsg chatAttachment;
                    chatAttachment = message.getAttachment();
                    if (chatAttachment != null) {
                        if (chatAttachment.getAttachmentLocalPath() != null) {
                            File file = new File(chatAttachment.getAttachmentLocalPath());
                            if (file.exists()) {
                                FileUtils.shareFile(mActivity, file, chatAttachment.getAttachmentName());
                            } else {
                                ToastUtil.showToast(mActivity, getString(R.string.file_does_not_download_or_exist));
                            }
                        } else {
                            ToastUtil.showToast(mActivity, getString(R.string.file_does_not_download_or_exist));
                        }
                    } else {
                        ToastUtil.showToast(mActivity, getString(R.string.file_does_not_download_or_exist));
                    }
                } else if (text.equals(getString(R.string.dialog_label_quote))) {
                    doQuoteMsg(message);
                } else if (text.equals(getString(R.string.dialog_label_multiple_choice))) {
                    doMultipleChoice(message);
                }
            }
        });
    }

    private void doMultipleChoice(ChatMessage message) {
        // After 100 ms on a Handler of the calling thread, the view enters multi-select mode. Any
        // quote text is cleared before the multi-select bar is shown.
        new Handler().postDelayed(() -> {
            mChattingView.setIsMultipleChoice(true);
            mChatInputMenuBar.clearQuoteText();
            mChatInputMenuBar.showMultipleChoice(true);
            mChatInputMenuBar.setMultipleChoiceCallback(new ChattingListFragment$5(this));
        }, 100);
    }

    private void doQuoteMsg(ChatMessage chatMessage) {
        // Stores the message id in mQuote, which onRemoveQuote clears, and builds a preview made
        // of the sender and a summary. Nickname "Amy" with text "hi" gives "Amy:hi"; an image from
        // Amy gives "Amy:" plus the image label. With no nickname the raw sender field is used,
        // and types not listed leave only "name:".
        MobclickAgent.onEvent(mActivity, "message_quote");
        mQuote = chatMessage.getMsgId();
        String separator = ":";
        String quote = "";
        if (!TextUtils.isEmpty(chatMessage.getNickName())) {
            quote = chatMessage.getNickName() + separator;
        } else {
            quote = chatMessage.sender + separator;
        }
        switch (chatMessage.getMessageType()) {
            case IMAGE:
                quote += getString(R.string.msg_img);
                break;
            case SOUND:
                quote += getString(R.string.msg_voice);
                break;
            case FILE:
                quote += getString(R.string.msg_att);
                break;
            case VIDEO:
                quote += getString(R.string.msg_video);
                break;
            case TEXT:
                quote += chatMessage.getMessageContent();
                break;
            case MERGE_MSG:
                quote += getString(R.string.msg_chat_history);
                break;
            default:
                break;
        }
        mChatInputMenuBar.setQuoteText(quote);
    }

    private void doForwardMsg(final ChatMessage chatMessage) {
        // Hands the message to ChatManager for forwarding and then closes this screen.
        MobclickAgent.onEvent(mActivity, "message_forward");
        ChatManager.getInstance().forwardMessage(chatMessage);
        mActivity.finish();
    }

    private void doDeleteMsg(ChatMessage chatMessage) {
        mChatController.deleteChatMessageByMsgId(mAccount, chatMessage.getMsgId());
        MobclickAgent.onEvent(mActivity, "message_delete");
    }

    private void doRepeal(ChatMessage chatMessage) {
        // Recall needs the network. Non-admins may recall only within 120000 ms, two minutes of
        // server time. A message stamped t, checked at server time t+130000, gets the "too late"
        // toast; admins skip this limit.
        if (!NetUtil.isActive(getActivity())) {
            mDialogHelper.showNoConnectedDialog(getActivity());
            return;
        }
        if (ChatHelper.getRealServerTime() - chatMessage.getTime() > 120000 && !mAccountIsAdmin) {
            ToastUtil.showToast(mActivity, getString(R.string.recall_pass_2s));
        } else {
            mChatController.repealChatMessage(mAccount, chatMessage);
            MobclickAgent.onEvent(mActivity, "message_repeal");
        }
    }

    private void doCopyMsg(ChatMessage chatMessage) {
        // Copies only the text content into the clipboard held by the base fragment.
        clipboard.setText(chatMessage.getMessageContent());
        ToastUtil.showToast(getContext(), getString(R.string.copy_success));
    }

    private void setListViewOnScrollListener() {
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When scrolling stops at the last row, the new-message list and banner are
				// cleared. Starting a touch scroll resets the input bar.
				switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						if (view.getFirstVisiblePosition() == 0) {
						} else if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
							mNewMesssageList.clear();
							mLayoutNewMessage.setVisibility(View.GONE);
						}
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						mChatInputMenuBar.reset();
						break;
					default:
						break;
				}
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
			}
		});
	}

	protected void setRefreshLayoutListener() {
		// A pull-to-refresh waits 600 ms and loads older messages only if the first row is still
		// visible. Any exception from the load turns the refresh indicator off.
		swipeRefreshLayout.setOnRefreshListener(() -> new Handler().postDelayed(() -> {
            if (mListView.getFirstVisiblePosition() != 0) {
                return;
            }
            try {
                loadingMore();
            } catch (Exception e) {
                setSwipeRefresh(false);
            }
        }, 600));
	}

	private void loadingMore() {
	    // The oldest loaded message is the anchor, and its time is the upper bound. When the
	    // adapter is empty, a blank message for this conversation with time Long.MAX_VALUE is
	    // used, so there is no upper bound. The sync id is taken from whichever anchor was chosen.
	    isLoadMore = true;
        // Records how many rows were showing before the older page is added.
        showedMsgCount = mChattingView.getMessageAdapter().getCount();
        ChatMessage chatMessage;
        long time = Long.MAX_VALUE;
        chatMessage = new ChatMessage();
        chatMessage.setChatType(mChatType);
        chatMessage.setConversationId(mReceiverId);

        if (mChattingView.getMessageAdapter().getFirstMessage() != null) {
            chatMessage = mChattingView.getMessageAdapter().getFirstMessage();
            time = chatMessage.getTime();
        }
        mSyncId = chatMessage.getSyncId();

        mChatController.loadChatMessageWithLastMessage(mAccount, chatMessage, pageCount, time, mChatType, mSyncId, isLoadMore, mChatCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAccount != null) {
            // While this conversation is in front, the account's chat notifications are reset.
            ChatNotificationManager.getInstance(getActivity()).reset(mAccount);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addCallback in initData.
        mChatController.removeCallback(mChatCallback);
    }

    @Override
    public void onDestroy() {
        // Speech recognition is stopped before the fragment is torn down.
        if (mVoice2WordManager != null) {
            mVoice2WordManager.stopRecognize();
        }
        super.onDestroy();
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled. Request codes: 2 is the camera, 3 and 6 are the photo picker
		// and the recent-photo tip, 4 is the file chooser and 5 is the group member picker for @.
		if (resultCode == Activity.RESULT_OK) {
			// 拍照后发送original图
			if (requestCode == 2) {
				if (cameraFile != null && cameraFile.exists()) {
					String picturePath = cameraFile.getAbsolutePath();
					// Paths equal to the text "null" count as missing, like a real null.
					if (picturePath == null || picturePath.equals("null")) {
                        toastFileNofound();
                    } else {
						// A camera shot is always sent as a full image.
						mChatController.handleSendImage(mAccount, picturePath, true, new ChattingListFragment$8(this));
					}
				}
			} else if (requestCode == 3 || requestCode == 6) { // 选择图片
				List<Photo> photoList = (List<Photo>) data.getSerializableExtra("SELECTED_PHOTOS");
				if (photoList != null && photoList.size() > 0) {
					// Each picked photo is processed with its own full-image flag. Both outcomes
					// are posted to the UI thread before any view or toast is touched.
					for (Photo photo : photoList) {
						mChatController.handleSendImage(mAccount, photo.getPath(), photo.isFullImage(), new HandleImageCallback() {
							@Override
							public void success(String handleImagePath) {
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										File imageFile = new File(handleImagePath);
										sendAttachmentMessage(createAttachment(imageFile, handleImagePath, ChatMessageTypeEnum.IMAGE));
									}
								});
							}

							@Override
							public void fail(String errMsg) {
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ToastUtil.showToast(mActivity, getString(R.string.image_error));
									}
								});
							}
						});
					}
				}
			} else if (requestCode == 4) { // 选择文件
				// The file chooser returns an array of paths, and each one is sent as its own FILE
				// attachment.
				String[] resultPath = data.getStringArrayExtra("file_chooses");
				for (String path : resultPath) {
					File file = new File(path);
					sendAttachmentMessage(createAttachment(file, file.getAbsolutePath(), ChatMessageTypeEnum.FILE));
				}
			} else if (requestCode == 5 && data != null) {
				//获取@的通讯录
				String usereMail = data.getStringExtra(EXTRA_USER_EMAIL);
				String username = data.getStringExtra(EXTRA_USER_NAME);
                // The member picker result is inserted without adding an @ symbol.
                inputAtUsername(usereMail, username, false);
			}
		}
	}

	protected void sendPictureByUri(Uri selectedImage) {
		// Resolves the path through the MediaStore DATA column. A query that returns a cursor but
		// no row or column gives the not-found toast. A null cursor makes the Uri's own path be
		// used as a file path, which must exist.
		String[] filePathColumn = {MediaStore.Images.Media.DATA};
		Cursor cursor = mActivity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		if (cursor != null) {
			String picturePath = null;
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				if (columnIndex >= 0) {
					picturePath = cursor.getString(columnIndex);
				}
			}
			cursor.close();
			if (picturePath == null || picturePath.equals("null")) {
                toastFileNofound();
            } else {
				File file = new File(picturePath);
				sendAttachmentMessage(createAttachment(file, picturePath, ChatMessageTypeEnum.IMAGE));
			}
		} else {
			File file = new File(selectedImage.getPath());
			if (!file.exists()) {
                toastFileNofound();
            } else {
				sendAttachmentMessage(createAttachment(file, file.getAbsolutePath(), ChatMessageTypeEnum.IMAGE));
			}
		}
	}

	private void toastFileNofound() {
		Toast toast = Toast.makeText(mActivity, R.string.cant_find_pictures, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	protected void selectPicFromCamera(String currentUser) {
	    // Without external storage, the capture is refused with a toast.
	    if (!CommonUtil.isExitsSdcard()) {
			Toast.makeText(mActivity, R.string.sd_card_does_not_exist, Toast.LENGTH_SHORT).show();
			return;
		}

		// Below Android N, a file Uri into the account's chat image folder goes straight to the
		// camera. From N on, takePhotoIntent is used, which builds a Uri through FileApi instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			String imageFileName = "JPEG_" + timeStamp;
			cameraFile = new File(PathUtil.getInstance().getChatImageDir(mActivity, mAccount.getUuid()), imageFileName + ".jpg");
			cameraFile.getParentFile().mkdirs();
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
			startActivityForResult(cameraIntent, 2);
		} else {
			try {
				takePhotoIntent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void takePhotoIntent() throws IOException {
		// Nothing is launched unless some activity can handle the capture intent.
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(mActivity.getPackageManager()) != null) {
			// Create the File where the photo should go
			try {
				cameraFile = createImageFile();
				cameraFile.getParentFile().mkdirs();
			} catch (IOException ex) {
				// Error occurred while creating the File
				MLog.e("photofile part", "Error: " + ex);
				return;
			}
			// Continue only if the File was successfully created
			if (cameraFile != null) {
				// The Uri comes from FileApi for the file in the public camera folder. The grant
				// flags on the intent let the camera app write to it.
				Uri photoURI = FileApi.getInstance(mActivity).getUri(cameraFile);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}

				// On KitKat and below, each matching camera package is granted read and write
				// access to the Uri directly. Read access is revoked again once the camera has
				// been started.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
					List<ResolveInfo> resInfoList = mActivity.getPackageManager()
							.queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
					for (ResolveInfo resolveInfo : resInfoList) {
						String packageName = resolveInfo.activityInfo.packageName;
						mActivity.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
				}

				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				startActivityForResult(takePictureIntent, 2);
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
					mActivity.revokeUriPermission(photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
			}
		}
	}

	/**
	 * Creates a temp image file in the DCIM camera directory.
	 *
	 * @return image file
	 * @throws IOException throw exception if file occur writing error while saving image
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM), "Camera");
		storageDir.mkdirs();
		// createTempFile puts a unique number between the prefix and ".jpg", so two shots taken in
		// the same second still get different files.
		File image = File.createTempFile(imageFileName, ".jpg", storageDir);
		return image;
	}

	/**
	 * select local image
	 */
	protected void selectPicFromLocal() {
		// Opens the photo picker with request codes 3 and 6, and onActivityResult handles both.
		PhotoPick.trigerPhotoPicker(this, 3, 6, true);
	}

	protected void showResendMessageDialog(final ChatMessage message) {
		String title = getString(R.string.dialog_tips);
		String message1 = getString(R.string.dialog_confirm_resend);
		String confirmButtonText = getString(R.string.sure);
		String cancelButtonText = getString(R.string.dialog_cancel);
		mDialogHelper.showDialog(mActivity, title, message1, confirmButtonText, cancelButtonText, new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
				// Confirming marks the message as a resend and passes it to sendMessage again.
				message.setResend(true);
				sendMessage(message);
			}
		}, new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
				dialog.dismiss();
			}
		});
	}

	protected void forwardMessage(final ChatMessage chatMessage) {
		if (chatMessage == null) {
			return;
		}
		ChatMessageTypeEnum type = chatMessage.getMessageType();
		switch (type) {
			case IMAGE:
			case FILE:
				ChatAttachmentMsg chatAttachment;
				chatAttachment = chatMessage.getAttachment();
				String newObjectKey = chatAttachment.getAttachmentOSSObjectKey();
				// An object key ending in "_small" is cut at the first underscore, so "abc_small"
				// becomes "abc". The key is changed on the source attachment before a new forward
				// message is built from it.
				if (newObjectKey != null && newObjectKey.endsWith("_small")) {
					newObjectKey = newObjectKey.split("_")[0];
					chatAttachment.setAttachmentOSSObjectKey(newObjectKey);
				}
				ChatMessage message = ChatHelper.createAttachmentSendMessage(mReceiverId, mAccount.getEmail(), chatAttachment);
				message.setMessageType(type);
				message.setForward(true);
				sendMessage(message);
				break;
			case TEXT:
				// Text is sent again as plain text without an @ map, and empty text is skipped.
				String content = chatMessage.getMessageContent();
				if (!StringUtils.isEmpty(content)) {
					sendTextMessage(content, null);
				}
				break;
			case MERGE_MSG:
				// A merged record is forwarded by copying its history id, brief, expiry and chat
				// key into a new MERGE_MSG message. Types not listed are ignored.
				ChatMessage mergeMsg = ChatHelper.createMessage(mReceiverId, mAccount.getEmail(), null, null, ChatMessageTypeEnum.MERGE_MSG);
				mergeMsg.setHistoryId(chatMessage.getHistoryId());
				mergeMsg.setMergeBrief(chatMessage.getMergeBrief());
				mergeMsg.setExpire(chatMessage.getExpire());
				mergeMsg.setChatKey(chatMessage.getChatKey());
				sendMessage(mergeMsg);
				break;
			default:
				break;
		}
	}

	@Override
	public void onExtendMenuItemClick(ChatViewExpandBean appBean, View view, final int position, long id) {
		String mUMengEventHead;
		// Analytics event names get the prefix "single_chat_" for single chats and "group_chat_"
		// for any other chat type.
		if (mChatType == ChatTypeEnum.CHAT_SINGLE) {
			mUMengEventHead = "single_chat_";
		} else {
			mUMengEventHead = "group_chat_";
		}

        switch (appBean.getId()) {
            case "1": // 拍照
                MobclickAgent.onEvent(mActivity, mUMengEventHead + "add_attachment_capture_photo");
                selectPicFromCamera(mAccount.getEmail());
                break;

            case "2": // 相册
                MobclickAgent.onEvent(mActivity, mUMengEventHead + "add_attachment_pick_photo");
                selectPicFromLocal();
                break;

            case "3": // 文件
                MobclickAgent.onEvent(mActivity, mUMengEventHead + "add_attachment_pick_file");
                {
                    mCurrentCheckPermission = CurrentCheckPermission.CHECK_SDCARD_PERMISSION;
                    // If the storage permission is already held, the call returns true and the
                    // file picker opens at once. Otherwise onGranted opens it later, and a denial
                    // does nothing.
                    boolean isHaveSdcardPermission = PermissionsUtil.checkSdcardPermissions(mActivity, this, isShowMyPermissionsDialog, false,
                            new PermissionsUtil.PermissionsCallback() {
                                @Override
                                public void onGranted(String permission) {
                                    actionToFilePickerFragment();
                                }

                                @Override
                                public void onDenied(String permission) {
                                }
                            });
                    if (isHaveSdcardPermission) {
                        actionToFilePickerFragment();
                    }
                }
                break;

            case "4": // 日志
                // The input bar is reset, then the xlog file and a file collected from the log
                // folder are each sent as FILE attachments.
                mChatInputMenuBar.reset();
                sendXlog();
                sendLog();
                break;

            default:
                break;
        }
    }

	@Override
	public void onSendMessage(String content) {
        // The text is read from the edit box rather than from content. mAtParam is copied before
        // it is cleared below, so the mentions sent with this message stay whole.
        Map<String, String> atParam = new HashMap<>();
        atParam.putAll(mAtParam);
        sendTextMessage(mChatInputMenuBar.getEtChat().getText().toString(), atParam);
        mChatInputMenuBar.getEtChat().setText("");
        mChatInputMenuBar.clearQuoteText();
        mAtParam.clear();
    }

    @Override
    public void actionPickAtUser() {
        // If the draft started with @, that one event is used up by clearing the flag, and no
        // picker opens. In non-single chats the group is fetched, and the member picker opens with
        // code 5 only if the reply is for the current account.
        if (isDraftContentStartAtStr) { //起草消息中最开始就有@ 不跳转到通讯录
            isDraftContentStartAtStr = false;
        } else if (mChatType != ChatTypeEnum.CHAT_SINGLE) {
            mChatController.getChatGroupByGroupUid(mAccount, mReceiverId, new ChatControllerCallBack() {
                @Override
                public void getChatGroupByGroupUidSuccess(ChatAccount account, Group group) {
                    if (account.getEmail().equals(mAccount.getEmail())) {
                        GroupMembersActivity.actionCallGroupMembers(ChattingListFragment.this, group, 5);
                    }
                }
            });
        }
    }

    @Override
    public void showLastImagePopowindow() {
        // The recent-photo tip shares request code 6 with the photo picker result path.
        PhotoPick.showRecentPhotoTip(this, mChatInputMenuBar.getBtnMultimedia(), 6, true,
                18, 18);
    }

    @Override
    public void onShowVoice2WordLayout() {
        onVoice2WordStart();
    }

    @Override
    public void onVoice2WordStopRecord() {
        onVoice2WordStop();
    }

    @Override
    public void onRemoveQuote() {
        mQuote = null;
    }

    /**
     * initOnline--请求在线状态设备连接--请求数据
     */
    protected void requestData(boolean isRemote) {

	    // In single chats, the online check runs unless the receiver id ends with the given
	    // suffix. Its result is posted on EventBus on the UI thread, and it also sets the
	    // unused-app tip.
	    if (mChatType == ChatTypeEnum.CHAT_SINGLE && !mReceiverId.endsWith("@anon.messenger.example")) {
            mChatController.checkUserOnlineInfo(mAccount, mReceiverId, new ChatControllerCallBack() {
                @Override
                public void getEmailInfoSuccess(ChatAccount account, final ChatUserOnlineInfo onlineInfo, final boolean isUsedLormerel) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(onlineInfo);
                            setUnusedLormerelTips(isUsedLormerel);
                        }
                    });
                }
            });
        }
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setChatType(mChatType);
        chatMessage.setConversationId(mReceiverId);
        // First the newest local page is loaded with no time bound and load-more off. Then
        // pageCount messages are synced from the server through the same callback.
        mChatController.loadChatMessageWithLastMessage(mAccount, chatMessage, pageCount, Long.MAX_VALUE, mChatType, mSyncId, false, mChatCallback);
        mChatController.syncChatMessage(mAccount, mChatType, mReceiverId, pageCount, true, Long.MAX_VALUE, 0L, true, true, mChatCallback);
    }

    private void setUnusedLormerelTips(boolean isAlreadyUsedLormerel) {
        // Stores the flag, and when the receiver has not used the app, shows a tip that names the
        // receiver id.
        this.isAlreadyUsedLormerel = isAlreadyUsedLormerel;
        if (!isAlreadyUsedLormerel) {
            mTvUnusedLormerelTips.setText(mActivity.getString(R.string.unused_lormerel_tips, mReceiverId));
            mTvUnusedLormerelTips.setVisibility(View.VISIBLE);
        } else {
            mTvUnusedLormerelTips.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Saves the draft and runs the unused-app mail step, then returns RESULT_OK. The activity
        // is finished only if it is not already finishing, and the base class decides the return
        // value.
        saveChatDraft();
        sendMailIfUnusedLormerel();
        mActivity.setResult(Activity.RESULT_OK, new Intent());
        if (!mActivity.isFinishing()) {
            mActivity.finish();
        }
        return super.onBackPressed();
    }

    protected void inputAtUsername(String userEmail, String username) {
        this.inputAtUsername(userEmail, username, true);
    }

    protected void inputAtUsername(String userEmail, String username, boolean autoAddAtSymbol) {
        if (!mAccount.getEmail().equals(userEmail)) { // 被点击头像的email与本人email不同，则执行@提醒
            if (autoAddAtSymbol && mChatType == ChatTypeEnum.CHAT_GROUP) {
                if (hasContainAtSomeone("@" + username)) {
                    return;
                }
                mChatInputMenuBar.insertText("@" + username + "\u001f");
            } else {
                mChatInputMenuBar.insertText(username + "\u001f");
            }
            mAtParam.put(username, userEmail);
        }
    }

    private boolean hasContainAtSomeone(String atSomeone) {
        // A plain substring test over the current input text, which is false for empty text.
        String content = mChatInputMenuBar.getEtChat().getText().toString();
        return !StringUtils.isEmpty(content) && content.contains(atSomeone);
    }

    private void sendLog() {
        LogCollector.getInstance().sendLog(PathUtil.getInstance().getLogDir(getActivity()), new LogCollector.CreateLogListener() {

            @Override
            public void createLogFileStart() {
            }

            @Override
            public void createLogFileSuccess(File logFile) {
                // The collected log file is sent as a FILE attachment once it has been created.
                sendAttachmentMessage(createAttachment(logFile, logFile.getPath(), ChatMessageTypeEnum.FILE));
            }

            @Override
            public void createLogFileFailed() {
                ToastUtil.showToast(mActivity, "发送日志失败");
            }
        });
    }

    private void sendXlog() {
        File file = XlogApi.generateXlog(getActivity());
        // The xlog file is sent only if it exists.
        if (file.exists()) {
            sendAttachmentMessage(createAttachment(file, file.getPath(), ChatMessageTypeEnum.FILE));
        }
    }

    final void shakeWindow() {
        // One 1200 ms shake animation runs on both the input bar and the host toolbar. The cast
        // expects the host to be a ChattingActivity.
        ShakeAnimUtil anim = new ShakeAnimUtil();
        anim.setDuration(1200);
        mChatInputMenuBar.startAnimation(anim);
        ChattingActivity activity = (ChattingActivity) mActivity;
        if (activity != null && activity.mToolbar != null) {
            activity.mToolbar.startAnimation(anim);
        }
    }

    @Override
    public void onVoice2WordStop() {
        if (mVoice2WordManager != null) {
            mVoice2WordManager.stopRecognize();
        }
    }

    @Override
    public void onVoice2WordStart() {
        // The recognizer is created once, bound to the input bar, and reused on later starts.
        if (mVoice2WordManager == null) {
            mVoice2WordManager = new Voice2WordManager(getContext(), mChatInputMenuBar);
        }
        mVoice2WordManager.startRecognize();
    }

    @Override
    public void onVoice2WordSend() {

    }

    @Override
    public void onVoice2WordChangeLanguage(String language) {
        // Changing language stops any running recognition before the new language parameters are
        // set; recognition is not restarted here.
        if (mVoice2WordManager != null) {
            mVoice2WordManager.stopRecognize();
            mVoice2WordManager.setParamWithLanguage(language);
        }
    }

    @Override
    public void OnFuncClose() {
        // Closing the function panel also stops recognition and resets the voice-to-text icon.
        super.OnFuncClose();
        if (mVoice2WordManager != null) {
            mVoice2WordManager.stopRecognize();
        }
        mChatInputMenuBar.resetVoice2WordIcon();
    }

	final void createMessageHistory(ArrayList<ChatMessage> messageList) {
		// mIds joins every message id with commas. The brief covers only the first three messages,
		// one "nick:summary" line each. With five messages the ids read "a,b,c,d,e", and the brief
		// has three lines with newlines after the first two. With two messages there is only one
		// newline.
		String mIds = "";
		final StringBuffer brief = new StringBuffer();

		for (int i = 0; i < messageList.size(); i++) {
			ChatMessage msg = messageList.get(i);

			if (i == messageList.size() - 1) {
				mIds += messageList.get(i).getMsgId();
			} else {
				mIds += messageList.get(i).getMsgId() + ",";
			}

			if (i < 3) {
				BaseContact chatContact = BaseContactManager.getInstance().getContact(msg.getSender(), mAccount.getEmail());
				String nickName = ChatHelper.getUserNickName(msg.getSender(), chatContact);

				switch (msg.getMessageType()) {
					case TEXT: //转发纯文字
						String content = limitBrief(msg.getMessageContent());
						brief.append(nickName).append(":").append(content);
						break;
					case IMAGE: //转发图片
						brief.append(nickName).append(":").append(getString(R.string.msg_img));
						break;
					case FILE://转发附件
						brief.append(nickName).append(":").append(getString(R.string.msg_att));
						break;
					case VIDEO://转发视频
						brief.append(nickName).append(":").append(getString(R.string.msg_video));
						break;
					case MERGE_MSG://转发聊天记录
						brief.append(nickName).append(":").append(getString(R.string.msg_chat_history));
						break;
					case SOUND: //转发语音
						brief.append(nickName).append(":").append(getString(R.string.msg_voice));
						break;
					default:
						break;
				}
				// A newline is added only between brief lines, so there is never a trailing
				// newline, even with fewer than three messages.
				if (i < 2 && i < messageList.size() - 1) {
					brief.append("\n");
				}
			}
		}
		mChatController.createChatHistory(getContext(), mReceiverId, brief.toString(), mIds, mChatCallback);
	}

	private String limitBrief(String brief) {
		// Text longer than 10 characters keeps its first 10 plus "...": "Hello world!" becomes
		// "Hello worl...". Null and short text come back unchanged.
		if (brief != null && brief.length() > 10) {
			return brief.substring(0, 10) + "...";
		}
		return brief;
	}

	final void showForwardVoiceDialog(final ArrayList<ChatMessage> messageList) {
		String title = getString(R.string.dialog_tips);
		String message1 = getString(R.string.forward_one_by_one_desc);
		String confirmButtonText = getString(R.string.sure);
		String cancelButtonText = getString(R.string.dialog_cancel);
		// Confirming forwards the messages one by one through ChatManager and closes this screen;
		// cancelling only dismisses the dialog.
		DialogHelper.getInstance().showDialog(getActivity(), title, message1, confirmButtonText, cancelButtonText, new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
				dialog.dismiss();
				ChatManager.getInstance().forwardMessage(messageList);
				mActivity.finish();
			}
		}, new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
				dialog.dismiss();
			}
		});
	}

}
