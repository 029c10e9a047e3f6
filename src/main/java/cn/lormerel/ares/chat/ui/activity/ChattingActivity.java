/*
 * Hosts one conversation screen. It reads the receiver, chat type and unread count from the
 * launching intent's BUNDLE_KEY_ARGS bundle, picks the chat account, and places a
 * ChattingListFragment that receives the same bundle. The fragment changes the toolbar through the
 * FragmentListener callbacks, and the activity passes back presses to it, along with key events
 * while the keyboard is in full-screen mode. Online-state events arrive through EventBus between
 * onCreate and onDestroy and set the title icon for the current receiver. When the activity
 * finishes, its messages are marked read, cleanConversationAtNotify runs and the account's file
 * downloads are cancelled.
 */
package cn.lormerel.ares.chat.ui.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.ChatNotificationManager;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.model.ChatUserOnlineInfo;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.chat.ui.fragment.ChattingListFragment;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.base.BaseActivity;
import cn.lormerel.ares.framework.listener.FragmentListener;
import cn.lormerel.ares.framework.view.swipeback.SwipeBackLayout;
import cn.lormerel.chat.keyboard.util.KeyboardUtils;

import com.umeng.analytics.MobclickAgent;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChattingActivity extends BaseActivity {

	/**
	 * Key of the bundle extra that holds the conversation arguments; receiver id, chat type and
	 * unread count are read from inside it, and the whole bundle is passed on as the fragment's
	 * arguments.
	 */
	public static final String BUNDLE_KEY_ARGS = "BUNDLE_KEY_ARGS";
	public static final String EXTRA_RECEIVER_ID = "receiver_id";
	public static final String EXTRA_RECEIVER_NAME = "receiver_name";
	public static final String EXTRA_UNREAD_COUNT = "unread_count";
	public static final String EXTRA_UNREAD_NOTICE_COUNT = "unread_notice_count";
	public static final String EXTRA_CHAT_TYPE = "chatType";
	public static final String EXTRA_DRAFT_CONTENT = "draft_content";
	public static final String EXTRA_FORWARD_CHAT_MESSAGE = "forward_chat_message";
	public static final String EXTRA_LOGIN_FAILED_EMAIL = "login_falied_email";
	public static final String EXTRA_HELP_ACCOUNT_AUTO_REPLY = "help_auto_reply";
	/**
	 * Read directly from the intent, not from the BUNDLE_KEY_ARGS bundle; onNewIntent compares it
	 * with the current account's uuid.
	 */
	public static final String ACTION_ACCOUNT_UUID = "account_uuid";

	/**
	 * Int intent extra, read in initData with a default of 0 when absent.
	 */
	public static final String TAG_NOTIFY_CHATTING_FLAG = "notify_into_chat";

	protected String mReceiverId;
	private int mUnreadCount;
	/**
	 * Picks which settings screen onClick opens, and is passed to markAllMessagesAsRead when the
	 * activity finishes.
	 */
	private ChatTypeEnum chatType;


	private ChattingListFragment mChattingListFragment;
	private BaseActionManager mBaseActionManager;
	private ChatAccount mChatAccount;
	private ChatAccountManager mChatAccountManager;
	//是否通知进入
	private boolean isNotiftJoin;

	@Override
	protected boolean hasBackButton() {
		return true;
	}

	@Override
	protected int getContentViewLayoutId(Bundle savedInState) {
		return R.layout.layout_chatting;
	}

	/**
	 * A reused activity keeps this screen only when both the receiver and the account match.
	 * Otherwise it finishes and starts again with the new intent, so initData reads the new
	 * conversation from scratch. The new intent must carry the BUNDLE_KEY_ARGS bundle.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		//如果是同一个对话页面，但又有新的点击通知进入的item
		String newReceiverId = intent.getBundleExtra(BUNDLE_KEY_ARGS).getString(EXTRA_RECEIVER_ID);
		String newAccountUuid = intent.getStringExtra(ACTION_ACCOUNT_UUID);

		if(mReceiverId.equals(newReceiverId) && mChatAccount.getUuid().equals(newAccountUuid)) {
			super.onNewIntent(intent);
		}else {
			finish();
			startActivity(intent);
		}
	}

	@Override
	public void initView() {
	}

	@Override
	public void initData() {
		Intent intent = getIntent();
		mChatAccountManager = ChatAccountManager.getInstance(this);

		// A value of 1 for TAG_NOTIFY_CHATTING_FLAG marks entry from a notification. The account
		// then comes from the intent's ACTION_ACCOUNT_UUID and becomes the default account. Any
		// other value, or a uuid with no matching account, uses the current default chat account.
		ChatAccount notifiedAccount = mChatAccountManager.getAccountByUuid(intent.getStringExtra(ACTION_ACCOUNT_UUID));
		// isNotiftJoin is set to true only here; onBackPressed uses it to open the main screen as
		// well.
		if(getIntent().getIntExtra(TAG_NOTIFY_CHATTING_FLAG, 0) == 1 && notifiedAccount.getBaseAccount() != null) {
			isNotiftJoin = true;
			mChatAccount = notifiedAccount;
			AccountManager.getInstance(this).setDefaultAccount(mChatAccount.getBaseAccount());
			//自定义弹窗
			showCoustomToast(mChatAccount.getNickName(),mChatAccount.getEmail() );
		} else {
			mChatAccount = mChatAccountManager.getDefaultAccount();
		}


		mReceiverId = intent.getBundleExtra(BUNDLE_KEY_ARGS).getString(EXTRA_RECEIVER_ID);
		chatType = (ChatTypeEnum) intent.getBundleExtra(BUNDLE_KEY_ARGS)
				.getSerializable(EXTRA_CHAT_TYPE);
		mUnreadCount = intent.getBundleExtra(BUNDLE_KEY_ARGS).getInt(EXTRA_UNREAD_COUNT, 0);

		mChattingListFragment = new ChattingListFragment();
		mChattingListFragment.setFragmentListener(mFragmentListener);
		// The fragment gets the whole bundle, so it sees the same receiver, chat type and any
		// other extras.
		mChattingListFragment.setArguments(intent.getBundleExtra(BUNDLE_KEY_ARGS));

		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		// replace removes whatever fragment already sits in the container, so the container never
		// ends up holding two chat lists.
		trans.replace(R.id.frameLayout_container, mChattingListFragment,
				mChattingListFragment.getClass().toString());
		trans.commit();

		mBaseActionManager = BaseActionManager.getInstance();

	}

	@Override
	public void setListener() {
		getSwipeBackLayout().addSwipeListener(new SwipeBackLayout.SwipeListener() {

			@Override
			public void onScrollStateChange(int state, float scrollPercent) {

			}

			@Override
			public void onEdgeTouch(int edgeFlag) {

			}

			@Override
			public void onScrollOverThreshold() {

			}

			// Completing the swipe gesture counts as a back press, so the fragment and
			// notification-entry handling run the same way.
			@Override
			public void onfinish() {
				ChattingActivity.this.onBackPressed();
			};
		});
	}


	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so the account's notifications are reset each time the
		// conversation comes to the front.
		ChatNotificationManager.getInstance(this).reset(mChatAccount);
	}

	/**
	 * Callbacks the fragment uses to drive the activity's toolbar.
	 */
	FragmentListener mFragmentListener = new FragmentListener() {

		@Override
		public void setTitle(String strName, String strSubName, String rightBtnName,
				boolean isSingleChat) {
			if (strName != null) {
				ChattingActivity.this.setToolBarTitle(strName);
			}
			if (strSubName != null) {
				ChattingActivity.this.setSubTitle(strSubName);
			}
			// Any non-null rightBtnName only turns on the settings icon; its text is never used.
			if (rightBtnName != null) {
				ChattingActivity.this.setToolBarRightDrawable(R.mipmap.icon_toolbar_chat_setting,true);
			}else {
				ChattingActivity.this.setToolBarRightDrawable(R.mipmap.icon_toolbar_chat_setting, false);
			}
		}

		@Override
		public void setVoicePlayModle(boolean isSoundPlayWithSpeakerphoneOn) {
			ChattingActivity.this.setToolBarTitleRightIcon(ContextCompat.getDrawable(ChattingActivity.this, R.mipmap.icon_earphone),isSoundPlayWithSpeakerphoneOn);
		}
	};


	/**
	 * super.onBackPressed is never called here. The fragment receives the back press, and if the
	 * screen was entered from a notification while at least one account is shown, the main screen
	 * is opened through BaseActionManager.
	 */
	@Override
	public void onBackPressed() {

		if (mChattingListFragment != null) {
			mChattingListFragment.onBackPressed();
		}

		if (AccountManager.getInstance(this).getShowAccounts().size()> 0 && isNotiftJoin)  {
			mBaseActionManager.actionMainByPrompt(this,isNotiftJoin);
		}


	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// Either view id opens the chat settings for the current receiver.
		if (viewId == R.id.textView_sure || viewId == R.id.layout_toolbar_right_summit) {
			// Any chat type other than CHAT_SINGLE, null included, goes to group settings.
			if (chatType == ChatTypeEnum.CHAT_SINGLE) {
			MobclickAgent.onEvent(this,"single_chat_jump_set");

				SingleChatSettingActivity.actionSingleChatSet(this, mReceiverId);
			} else {
			MobclickAgent.onEvent(this, "group_chat_jump_set");


				GroupChatSettingActivity.actionGroupChatSet(this,mReceiverId);
			}
		}

	}

	/**
	 * Shows a long-duration toast with a custom layout that holds the nickname and email of the
	 * account picked from the notification.
	 */
	private void showCoustomToast(String nickName,String email) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.layout_toast,
									(ViewGroup) findViewById(R.id.toast_layout_root));

		TextView textNickname = (TextView) layout.findViewById(R.id.tv_nickname);
		TextView tvEmail = (TextView) layout.findViewById(R.id.tv_email);

		textNickname.setText(nickName);
		tvEmail.setText(email);
		Toast toast = new Toast(getApplicationContext());
		// Pinned to the top edge, offset 300 pixels downward.
		toast.setGravity(Gravity.TOP, 0, 300);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result;
		// In full-screen mode the fragment sees each key event first, and normal dispatch runs
		// only when it returns false.
		if (KeyboardUtils.isFullScreen(this)) {
			result = mChattingListFragment.dispatchKeyEventInFullScreen(event);

			if (!result) {
				result = super.dispatchKeyEvent(event);
			}
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}


	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUserOnlineStateUpdate(ChatUserOnlineInfo onlineInfo) {
		// Events for other users are ignored. The icon is first cleared with an empty drawable,
		// and then PC online takes priority over mobile; when neither is online, the icon stays
		// cleared.
		if (StringUtils.equals(onlineInfo.getEmail(), mReceiverId)) {
			setToolBarTitleLeftIcon(new BitmapDrawable(),false);
			if (onlineInfo.isPcOnline()) {
				setToolBarTitleLeftIcon(ContextCompat.getDrawable(this,R.mipmap.pc_online_sate),true);
			} else if (onlineInfo.isMobileOnline()) {
				setToolBarTitleLeftIcon(ContextCompat.getDrawable(this,R.mipmap.mobile_online_state),true);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering here and unregistering in onDestroy limit when onUserOnlineStateUpdate can
		// be called.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {

			// The cleanup runs only on a real finish; a destroy while not finishing, such as on a
			// configuration change, skips it.
			if (isFinishing()) {
				// 此处处理 当前 aty destroy时 标记已读
				ChatController.getInstance(this).markAllMessagesAsRead(mChatAccount, chatType, mReceiverId, true);
				ChatController.getInstance(this).cleanConversationAtNotify(mChatAccount, mReceiverId);

				ChatController.getInstance(this).cancelAllFileDownload(mChatAccount);
			}


		// Unregistered after the cleanup and before super.onDestroy, matching the register in
		// onCreate.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
