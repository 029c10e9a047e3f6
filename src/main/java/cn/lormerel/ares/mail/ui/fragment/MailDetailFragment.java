/*
 * Shows one mail in an Android support fragment: onCreate resolves the account, the current mail
 * and its folder, and onCreateView builds the header, the WebView body, the attachment rows and
 * the bottom bar. loadMail fetches the mail asynchronously, and each result is pushed to the
 * screen by refreshViewWithMailData on the UI thread. initHeaderViews must run before initMail,
 * because it looks up the WebView and the attachment views that initMail and the refresh use.
 * Attachment downloads are tracked by attachment id in three shared synchronized maps, which are
 * read by row clicks, progress callbacks, onResume, onActivityResult and the cancellation in
 * onDestroy. Reply, forward, chat, flag, move, delete, font size and translation are started from
 * the bottom bar and three popup windows.
 */
package cn.lormerel.ares.mail.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.constant.GlobalConstants;
import cn.lormerel.ares.framework.contact.BaseContact;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.listener.ClientCallBack;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.ui.activity.FilePickerActivity;
import cn.lormerel.ares.framework.ui.guide.component.MailDetailMoreGuide;
import cn.lormerel.ares.framework.util.DensityUtil;
import cn.lormerel.ares.framework.util.DialogHelper;
import cn.lormerel.ares.framework.util.MultiLanguageUtil;
import cn.lormerel.ares.framework.util.SystemTool;
import cn.lormerel.ares.framework.util.ToastUtil;
import cn.lormerel.ares.framework.view.FlowLayout;
import cn.lormerel.ares.framework.view.NumberProgressBar;
import cn.lormerel.ares.mail.MailConstant;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.core.MailActionCallback;
import cn.lormerel.ares.mail.core.MailProgressCallback;
import cn.lormerel.ares.mail.core.MailUpdateCallback;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailAccountBean;
import cn.lormerel.ares.mail.model.MailAddress;
import cn.lormerel.ares.mail.model.MailAttachment;
import cn.lormerel.ares.mail.model.MailFolder;
import cn.lormerel.ares.mail.notification.MailNotificationManager;
import cn.lormerel.ares.mail.ui.activity.MailComposeActivity;
import cn.lormerel.ares.mail.ui.activity.MailDetailActivity;
import cn.lormerel.ares.mail.ui.dialog.DialogApi;
import cn.lormerel.ares.mail.ui.view.MailDetailScrollView;
import cn.lormerel.ares.mail.ui.view.MessageWebView;
import cn.lormerel.ares.mail.ui.view.popwin.MailDetailPopWin;
import cn.lormerel.ares.mail.util.AttachmentUtil;
import cn.lormerel.ares.mail.util.HtmlConverter;
import cn.lormerel.ares.mail.util.JSoupUtil;
import cn.lormerel.ares.mail.util.MailHelper;
import cn.lormerel.ares.mail.util.SizeFormatter;
import cn.lormerel.filepicker.model.FilePickerParam;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melletix.k9.mail.K9MailLib;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * 邮件详情页
 */
public class MailDetailFragment extends Fragment {

	/**
	 * Root of the inflated layout; every view lookup goes through it. It stays null when
	 * onCreateView returns early because no mail could be resolved.
	 */
	private View mMailDetailView;

	/**
	 * Pull-to-refresh is disabled in onCreateView, so this serves only as the loading spinner that
	 * loadMail turns on and its callbacks turn off.
	 */
	private SwipeRefreshLayout mSwipeRefreshLayout;

	private AccountManager mAccountManager;
	private MailManager mMailManager;
	/**
	 * Taken from the manager's current account, or the default account when none is set; onCreate
	 * casts it to MailAccountBean.
	 */
	private MailAccount mMailAccount;
	/**
	 * The mail on screen. loadNewMail and the load callbacks replace it, and async results compare
	 * their mail id against this one to drop results for a mail no longer shown.
	 */
	private Mail mMail;
	/**
	 * Folder of the shown mail; onCreate falls back to the inbox when the lookup fails, so it is
	 * non-null whenever the view is built.
	 */
	private MailFolder mMailFolder;
	private DialogApi mDialogApi;
	/**
	 * Wrapped HTML that was last loaded into the WebView; translateMail parses it and replaces it
	 * with the translated document.
	 */
	private String mMailContent;
	/**
	 * Sender chip source; initMailContacts never leaves it null, using a placeholder contact with
	 * an empty email when the mail has no valid sender.
	 */
	private BaseContact contactFrom;
	/**
	 * Chips for To; may first hold only the first NORMAL_CONTACT_COUNT addresses and be replaced
	 * later by the full list from a background thread.
	 */
	private List<BaseContact> contactsTo = new ArrayList<>();
	private List<BaseContact> contactsCc = new ArrayList<>();
	/**
	 * Attachment id to callback for downloads in progress. The presence of an id is what every
	 * download callback checks before touching its row, and ids are removed on success, failure or
	 * cancel. Iteration must hold the map's lock, as Collections.synchronizedMap requires.
	 */
	private Map<Long, AttachmentProgressCallback> downloadingAttachments = Collections.synchronizedMap(new HashMap<Long, AttachmentProgressCallback>());
	/**
	 * Callback of every attachment row by id, whether downloading or not; onActivityResult uses it
	 * to start a download for the attachment picked in a menu.
	 */
	private Map<Long, AttachmentProgressCallback> attachmentsToDownloadCallback = Collections.synchronizedMap(new HashMap<Long, AttachmentProgressCallback>());
	/**
	 * Row views by attachment id, so onActivityResult can update a row outside the closures that
	 * appendAttachment created.
	 */
	private Map<Long, AttachmentRowViews> attachmentsToRowViews = Collections.synchronizedMap(new HashMap<Long, AttachmentRowViews>());
	/**
	 * Last address array passed to chat creation; rebuilt on each chat button press and menu
	 * choice.
	 */
	private String[] mEmailArray = null;
	private MaterialDialog mMaterialProgressDialog;
	/**
	 * Built once in onCreateView and shown again for each chat creation, so every creation gets a
	 * fresh dialog instance.
	 */
	private MaterialDialog.Builder mMaterialProgressDialogBuilder;
	private MailDetailMorePopWin mMailDetailMorePopWin;
	private MailDetailForwardPopWin mMailDetailForwardPopWin;
	private MailDetailChangeFontPopWin mMailDetailChangeFontPopWin;
	private BaseContactManager contactManager = BaseContactManager.getInstance();
	private ContactItemOnClickListener contactItemOnClickListener;
	private TextView mTranslateButton;
	// 该邮件是否翻译成功
	private boolean mTranslatedSuccess;
	private List<String> mRawSentence = new ArrayList<>();
	private List<String> mTranslatedSentence = new ArrayList<>();
	private MaterialDialog progressDialog;
	/**
	 * Horizontal offset of the translation tip popup in dp; showTranslateFunctionPopwin converts
	 * it to pixels with dip2px.
	 */
	private static final int TranslateFunctionPopwinXoffset_dp = -30;
	private PopupWindow mTranslateFunctionTipPopwin;
	/**
	 * Number of To or Cc addresses resolved synchronously; longer lists show this many chips at
	 * first and are resolved in full in the background.
	 */
	private static final int NORMAL_CONTACT_COUNT = 20;
	//提醒引导
	private MailDetailMoreGuide mailDetailMoreGuide;
	/***********Header********************/
	private TextView mReadCountTextView;
	private TextView mNotifyNumTextView;
	private LinearLayout mNotifyNumWrapperLinearLayout;
	private TextView mSubjectTextView;
	private LinearLayout mHeaderOutlineContainer;
	private TextView mOutlineReceiverTextview;
	private TextView mOutlineTimeTextview;
	private TextView mExpandHeaderDetailTextView;
	private LinearLayout mHeaderDetailContainer;
	private TextView mHideHeaderDetailTextView;
	private FlowLayout mFromFlowLayout;
	private FlowLayout mToFlowLayout;
	private FlowLayout mCcFlowLayout;
	private TextView mDateTextView;
	private LinearLayout ccContainerLinearLayout;
	/***********WebView********************/
	private MessageWebView mMessageWebView;
	/***********Attachment********************/
	private LinearLayout mAttachmnetContainerWrapper;
	private LinearLayout mAttachmnetContainerLinearLayout;
	private RelativeLayout mAttachmentTipWrapper;
	private TextView mAttachmentTipTextView;
	private CheckBox mMailFlagTip;
	/**********ScrollView*********************/
	private MailDetailScrollView mMailDetailScrollView;
	/************BottomBar********************/
	private RelativeLayout mChatOrEditRelativeLayout;
	private RelativeLayout mReplyAllRelativeLayout;
	private RelativeLayout mReplyRelativeLayout;
	private RelativeLayout mRelayRelativeLayout;
	private RelativeLayout mMoreRelativeLayout;
	private ImageView mChatOrEditImageView;
	private TextView mChatOrEditTextView;
	/**
	 * Non-inline attachments from the latest row rebuild.
	 */
	private List<MailAttachment> attachments;
	/**
	 * Registered once on the attachment container; kept so later rebuilds do not add a second
	 * listener.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mAttachmentLayoutListener;
	/**
	 * Id of the mail whose attachment rows are on screen, -1 before the first build;
	 * refreshViewWithMailData compares it to decide whether rows must be rebuilt.
	 */
	private long mAttachmentRowsMailId = -1;

	/**
	 * Null-safe finish, since onCreate can run before or after the activity reference is usable.
	 */
	private void finishActivity() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.finish();
		}
	}

	/**
	 * Resolves the account, mail and folder. When the account lacks mail ability or no current
	 * mail exists, it finishes the activity and returns, leaving mMail or mMailFolder null so
	 * onCreateView removes the fragment.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAccountManager = AccountManager.getInstance(getActivity());
		mDialogApi = DialogApi.getInstance(getActivity());
		mMailManager = MailManager.getInstance(getActivity());
		mMailAccount = mMailManager.getCurrentAccount();
		if (mMailAccount == null) {
			// Storing the fallback as current matters because mailAddressToContact later reads
			// getCurrentAccount for contact lookups.
			mMailAccount = mMailManager.getAccount(mAccountManager.getDefaultAccount());
			mMailManager.setCurrentAccount(mMailAccount);
		}
		// Cast assumes the manager hands out MailAccountBean instances.
		if (!((MailAccountBean) mMailAccount).getBaseAccount().getMailAbility()) {
			ToastUtil.toast(R.string.no_mail_ability_hint);
			finishActivity();
			return;
		}

		mMail = mMailManager.getCurrentMail();
		if (mMail == null) {
			finishActivity();
			return;
		}

		// Any lookup exception leaves the folder null, which the next step replaces with the
		// account's default inbox.
		try {
			mMailFolder = mMailManager.getFolder(mMailAccount, mMail);
		} catch (Exception e) {

		}
		if (mMailFolder == null) {
			mMailFolder = mMailManager.getDefaultFolder(mMailAccount, MailFolder.Type.INBOX);
		}

		// Opening a mail resets the mail notifications kept for the default account.
		MailNotificationManager.getInstance(LormeRelApplication
				.getInstance()).reset(AccountManager.getInstance(LormeRelApplication.getInstance()).getDefaultAccount());
	}

	/**
	 * Rows are rebuilt on resume only when no download runs, because a rebuild creates new row
	 * views while running callbacks keep updating the old ones.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (downloadingAttachments.size() == 0) {
			refreshAttachmentViews();
		}
	}

	/**
	 * When onCreate left no mail or folder, the fragment removes itself and returns no view.
	 * commitNow throws once the activity state is saved, so it retries with
	 * commitNowAllowingStateLoss and ignores a second failure.
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		if (mMail == null || mMailFolder == null) {
			if (getActivity() != null) {
				try {
					getActivity().getSupportFragmentManager().beginTransaction().remove(MailDetailFragment.this).commitNow();
				} catch (Exception e) {
					try {
						getActivity().getSupportFragmentManager().beginTransaction().remove(MailDetailFragment.this).commitNowAllowingStateLoss();
					} catch (Exception e1) {

					}
				}
			}
			return null;
		}
		mMailDetailView = inflater.inflate(R.layout.fragment_mail_detail, container, false);

		mSwipeRefreshLayout = (SwipeRefreshLayout) mMailDetailView.findViewById(R.id.container_swiperefreshlayout);
		mSwipeRefreshLayout.setEnabled(false);
		// The popups anchor to the root view and must exist before the bottom bar listeners that
		// show them are set.
		mMailDetailMorePopWin = new MailDetailMorePopWin(getActivity(), mMailDetailView);
		mMailDetailForwardPopWin = new MailDetailForwardPopWin(getActivity(), mMailDetailView);
		mMailDetailChangeFontPopWin = new MailDetailChangeFontPopWin(getActivity(), mMailDetailView);

		mMaterialProgressDialogBuilder = DialogHelper.getInstance().getMaterialProgressDialogBuilder(getActivity(), getString(R.string.creating_chatting), true);

		// Must precede initHeaderViews, which may call showTranslateFunctionPopwin on this popup.
		initPopwin();

		// First header build with empty HTML, so the notify-number scan finds nothing until the
		// loaded mail triggers a second build with its body. It also looks up the WebView and
		// attachment views that initMail uses.
		initHeaderViews("", mMail.getId());
		// Sets mMoreRelativeLayout, which the guide runnable below needs.
		initBottomBar();
		initMail();
		initDialog();

		//加载提示引导页面
		mMoreRelativeLayout.post(new Runnable() {
			@Override
			public void run() {
				showGuideView(mMoreRelativeLayout);
			}
		});
		return mMailDetailView;
	}

	/**
	 * Builds the one-time translation tip popup; tapping its content dismisses it.
	 */
	private void initPopwin() {
		mTranslateFunctionTipPopwin = new PopupWindow(getActivity());
		// 设置按钮的点击事件
		View popwinContentView = getActivity().getLayoutInflater().inflate(R.layout.popwin_translate_function_tip, null);
		popwinContentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTranslateFunctionTipPopwin.dismiss();
			}
		});

		// A background is given because PopupWindow needs one on older Android versions to close
		// on an outside touch or back press.
		mTranslateFunctionTipPopwin.setBackgroundDrawable(new BitmapDrawable());

		mTranslateFunctionTipPopwin.setContentView(popwinContentView);
		// 获取popwindow焦点
		mTranslateFunctionTipPopwin.setFocusable(true);
		mTranslateFunctionTipPopwin.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mTranslateFunctionTipPopwin.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

	}

	/**
	 * Leaving the screen marks every running attachment download as canceled.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelRemainAttachmentDownloadingTask();
	}

	/**
	 * Sets the canceled flag on each in-flight callback from a worker thread, holding the map's
	 * lock while walking its values. Entries are not removed here.
	 */
	private void cancelRemainAttachmentDownloadingTask() {
		new Thread() {
			@Override
			public void run() {
				synchronized (downloadingAttachments) {
					Collection<AttachmentProgressCallback> callbacks = downloadingAttachments.values();
					for (MailProgressCallback<MailAttachment> callback : callbacks) {
						callback.setCanceled(true);
					}
				}
			}
		}.start();
	}

	/**
	 * Installs the WebViewClient that serves inline images and routes links, then starts loading
	 * the mail.
	 */
	private void initMail() {
		mMessageWebView.clearCache(false);
		mMessageWebView.setWebViewClient(new WebViewClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				WebResourceResponse resp = null;
				if (url.startsWith("cid:")) {
					String cid = url.substring(4);
					try {
						for (MailAttachment att : mMail.getAttachments()) {
							if (cid.equals(att.getCid())) {
								final Activity activity = getActivity();
								if (activity != null) {
									MailAttachment mailAtt = mMailManager.getAttachment(mMailAccount, mMailFolder, mMail, att, null);
									return new WebResourceResponse("image/*", null, new FileInputStream(new File(mailAtt.getPath())));
								}
							}
						}
					} catch (Exception e) {
						Log.e("xxx", "shouldInterceptRequest() failed", e);
					}
				} else {
					resp = super.shouldInterceptRequest(view, url);
				}
				return resp;
			}

			// Every navigation is handed to the external API and true is returned, so the WebView
			// never leaves the mail.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				mMailManager.getExternalApi().openUrl(getActivity(), url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

			}
		});
		loadMail(false);
	}

	/**
	 * Swaps in another mail of the same account and folder, then loads it locally first.
	 */
	public void loadNewMail(Mail mail) {
		mMail = mail;
		loadMail(false);
	}

	/**
	 * Starts loading the mail, remotely when forceRemote is set (the reload menu). The spinner is
	 * turned on after the request starts; onSuccess and onFailure turn it off, while onRefresh
	 * updates the views and leaves it running.
	 */
	private void loadMail(boolean forceRemote) {

		mMailManager.loadMail(mMailAccount, mMailFolder, mMail, forceRemote, new MailUpdateCallback<Mail>() {
			@Override
			public void onUpdate(int pos) {

			}

			@Override
			public void onRefresh(Mail mail) {
				// Results for a mail that was replaced meanwhile are dropped by comparing ids.
				if (mail.getId() == mMail.getId()) {
					mMail = mail;
					mMailManager.setCurrentMail(mMail);
					refreshViewWithMailData();
				}
			}


			@Override
			public void onSuccess(Mail mail) {
				if (mail.getId() == mMail.getId()) {
					mMail = mail;
					mMailManager.setCurrentMail(mMail);
					refreshViewWithMailData();
					final Activity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((MailDetailActivity) activity).updateMailViewIndicator(mMail);
								mSwipeRefreshLayout.setRefreshing(false);
							}
						});
					}
					// A successfully loaded unread mail is marked read, without a callback.
					if (mMail.isUnread()) {
						mMailManager.setMailsFlag(mMailAccount, mMailFolder, Collections.singletonList(mMail), Mail.Flag.UNREAD, false, null);
					}
				}
			}

			@Override
			public void onFailure(String code, String message) {
				final Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mSwipeRefreshLayout.setRefreshing(false);
							ToastUtil.toast(R.string.mc_error_load_mail_failed);
						}
					});
				}
			}

		});
		mSwipeRefreshLayout.setRefreshing(true);
	}

	/**
	 * Clears the translated flag because the fresh content is untranslated, then rebuilds header,
	 * body and rows on the UI thread. It may be called from any thread; the runnable exits if the
	 * fragment is detached by then.
	 */
	private void refreshViewWithMailData() {
		mTranslatedSuccess = false;
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getActivity() == null || !isAdded()) {
						return;
					}
					String html = mMail.getHtml();
					// Mails without HTML show their plain text converted to HTML; a null plain
					// body becomes an empty page.
					if (html == null || html.length() == 0) {
						String text = mMail.getPlain();
						if (text == null) {
							text = "";
						}
						html = HtmlConverter.textToHtml(text);
					}
					// Rebuilding the header with the real HTML lets the sent-folder notify-number
					// scan see the body.
					initHeaderViews(html, mMail.getId());
					mMailContent = HtmlConverter.wrapMessageContent(html);
					mMailContent = StringUtils.replace(mMailContent, "src=\"//", "src=\"http://");

					// Loading about:blank first clears the previous page before the new data is
					// loaded.
					mMessageWebView.loadUrl("about:blank");
					mMessageWebView.loadDataWithBaseURL(null, JSoupUtil.getAdjustData(mMailContent), "text/html", "utf-8", null);

					// Rows of the same mail are rebuilt only when nothing is downloading, so running
					// callbacks keep updating the views that are shown.
					if (downloadingAttachments.size() == 0 || mAttachmentRowsMailId != mMail.getId()) {
						refreshAttachmentViews();
					}
					mMailFlagTip.setChecked(mMail.isFlagged());
				}
			});
		}
	}

	/**
	 * Clears and rebuilds one row per non-inline attachment and records which mail they belong to.
	 * The badge shows the count, for example "3", and is empty when there are none. The id maps
	 * are not cleared; new rows overwrite the entries for their ids.
	 */
	private void refreshAttachmentViews() {
		mAttachmnetContainerLinearLayout.removeAllViews();
		mAttachmentRowsMailId = mMail.getId();
		attachments = filterNotInline(mMail.getAttachments());
		if (attachments.size() > 0) {
			for (MailAttachment attachment : attachments) {
				appendAttachment(attachment);
			}
			mAttachmnetContainerWrapper.setVisibility(View.VISIBLE);
			mAttachmentTipTextView.setText("" + attachments.size());
		} else {
			mAttachmnetContainerWrapper.setVisibility(View.GONE);
			mAttachmentTipTextView.setText("");
		}
		// A single listener is added on the first refresh. It re-evaluates the
		// floating attachment tip after layout.
		if (mAttachmentLayoutListener == null) {
			// After each layout pass the floating attachment tip is re-evaluated, since body
			// loading moves the attachment block.
			mAttachmentLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					updateAttachmentTipVisible();
				}
			};
			mAttachmnetContainerLinearLayout.getViewTreeObserver().addOnGlobalLayoutListener(mAttachmentLayoutListener);
		}
	}

	/**
	 * Keeps only attachments not shown inside the body; null or empty input gives an empty list.
	 */
	private List<MailAttachment> filterNotInline(List<MailAttachment> attachments) {
		List<MailAttachment> notInLineAttachment = new ArrayList<>();
		if (attachments != null && attachments.size() > 0) {
			for (int i = 0; i < attachments.size(); i++) {
				MailAttachment mailAttachment = attachments.get(i);
				if (!mailAttachment.isInline()) {
					notInLineAttachment.add(mailAttachment);
				}
			}
		}
		return notInLineAttachment;
	}

	/**
	 * Builds one attachment row and registers its views and callback by id. The callback and click
	 * handlers capture this row's views, so a row is in one of three states: not downloaded (hint
	 * icon), downloading (id in downloadingAttachments, progress bar and cancel icon) or
	 * downloaded (text hint).
	 */
	private void appendAttachment(final MailAttachment mailAttachment) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View attachmentView = inflater.inflate(R.layout.item_mail_detail_attachment, mAttachmnetContainerLinearLayout, false);
		TextView nameText = (TextView) attachmentView.findViewById(R.id.attachment_name);
		nameText.setText(mailAttachment.getName());
		TextView sizeText = (TextView) attachmentView.findViewById(R.id.attachment_size);
		sizeText.setText(SizeFormatter.formatSize(getActivity(), mailAttachment.getSize()));
		final ImageView attachmentTypeImageView = (ImageView) attachmentView.findViewById(R.id.attachment_icon);
		final NumberProgressBar progressView = (NumberProgressBar) attachmentView.findViewById(R.id.progress);
		// Progress values from the callback are set directly, so a maximum of 100 makes them a
		// percentage.
		progressView.setMax(100);
		final ImageView unDownloadHintImageView = (ImageView) attachmentView.findViewById(R.id.attachment_unload_hint);
		final ImageView attachmentActionImageView = (ImageView) attachmentView.findViewById(R.id.attachment_action_iv);
		RelativeLayout actionBtnWrapper = (RelativeLayout) attachmentView.findViewById(R.id.action_btn_wrapper);
		final TextView alreadyDownloadHintTextView = (TextView) attachmentView.findViewById(R.id.already_download_hint_tv);
		unDownloadHintImageView.setVisibility(mailAttachment.isDownloaded() ? View.GONE : View.VISIBLE);
		alreadyDownloadHintTextView.setVisibility(mailAttachment.isDownloaded() ? View.VISIBLE : View.GONE);
		attachmentTypeImageView.setImageResource(AttachmentUtil.getFileIconResIdByName(
				mailAttachment.getName()));
		AttachmentRowViews attachmentRowViews = new AttachmentRowViews();
		attachmentRowViews.unDownloadHintImageView = unDownloadHintImageView;
		attachmentRowViews.alreadyDownloadHintTextView = alreadyDownloadHintTextView;
		attachmentRowViews.progressBar = progressView;
		attachmentRowViews.attachmentActionImageView = attachmentActionImageView;
		attachmentsToRowViews.put(mailAttachment.getId(), attachmentRowViews);

		// Each handler posts to the UI thread and changes the row only while the id is still in
		// downloadingAttachments, so late events from a canceled download leave the row alone.
		final AttachmentProgressCallback<MailAttachment> mailDownloadCallback = new AttachmentProgressCallback<MailAttachment>() {
			@Override
			public void onProgress(final int progress) {
				runOnUIThread(new Runnable() {
					@Override
					public void run() {
						Log.d("xxx", "attachment download progress = " + progress);
						if (downloadingAttachments.containsKey(mailAttachment.getId())) {
							progressView.setProgress(progress);
							attachmentActionImageView.setImageResource(R.drawable.downloading_cancel);
						}
					}
				});
			}

			@Override
			public void onSuccess(MailAttachment data) {
				runOnUIThread(new Runnable() {
					@Override
					public void run() {
						Log.d("xxx", "attachment download succcess");
						// Runs before the id check, copying the file to the document directory
						// without a toast.
						saveAttachmentToPath(mailAttachment, GlobalConstants.DOCUMENT_DIR, false);

						if (downloadingAttachments.containsKey(mailAttachment.getId())) {
							downloadingAttachments.remove(mailAttachment.getId());

							unDownloadHintImageView.setVisibility(View.GONE);
							alreadyDownloadHintTextView.setVisibility(View.VISIBLE);
							progressView.setVisibility(View.GONE);
							attachmentActionImageView.setImageResource(R.drawable.mail_detail_attach_action);
							// The post-success action defaults to opening the attachment, but
							// onActivityResult can replace it with a save to a chosen directory.
							if (downloadAttachmentSuccessCallback != null) {
								downloadAttachmentSuccessCallback.onDownloadAttachmentSuccess();
							}
						}
					}
				});
			}

			@Override
			public void onFailure(String code, String message) {
				runOnUIThread(new Runnable() {
					@Override
					public void run() {
						Log.d("xxx", "attachment download fail");
						if (downloadingAttachments.containsKey(mailAttachment.getId())) {
							downloadingAttachments.remove(mailAttachment.getId());
							unDownloadHintImageView.setVisibility(View.VISIBLE);
							progressView.setVisibility(View.GONE);
							attachmentActionImageView.setImageResource(R.drawable.mail_detail_attach_action);
							ToastUtil.toast(R.string.mc_mail_download_attachment_fail);
						}
					}
				});
			}
		};
		mailDownloadCallback.setDownloadAttachmentSuccessCallback(new DownloadAttachmentSuccessCallback() {
			@Override
			public void onDownloadAttachmentSuccess() {
				mMailManager.openAttachment(getActivity(), mMailAccount, mMailFolder, mMail, mailAttachment, null);
			}
		});
		// Registered so a later directory pick in onActivityResult can reuse this row's callback.
		attachmentsToDownloadCallback.put(mailAttachment.getId(), mailDownloadCallback);

		// The action button cancels a running download; otherwise it shows a menu chosen by
		// whether the file is downloaded and whether it can be previewed. Positions map to the
		// array order, so position 0 in the last menu is "download".
		actionBtnWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("xxx", "attachment action rl");
				//附件已在下载任务中
				if (downloadingAttachments.containsKey(mailAttachment.getId())) {
					// Removing the id as well as setting the canceled flag makes late callbacks
					// skip this row.
					mailDownloadCallback.setCanceled(true);
					downloadingAttachments.remove(mailAttachment.getId());
					progressView.setVisibility(View.GONE);
					attachmentActionImageView.setImageResource(R.drawable.mail_detail_attach_action);
				} else {
					if (mailAttachment.isDownloaded()) {
						if (canPreviewAttachment(mailAttachment)) {
							DialogHelper.getInstance().showListMenuDialog(getActivity(), new String[]{getString(R.string.mc_mail_popwin_item_open),
									getString(R.string.mc_mail_popwin_item_relay),
									getString(R.string.mc_mail_popwin_item_save_as),
									getString(R.string.mc_mail_popwin_item_share)}, new MaterialDialog.ListCallback() {
								@Override
								public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
									switch (position) {
										case 0:
											mMailManager.openAttachment(getActivity(), mMailAccount, mMailFolder, mMail, mailAttachment, null);
											break;
										case 1:
											mMailManager.getBridgeInterface().actionForwardAttachment(getActivity(), mMailAccount, mMailFolder, mMail, mailAttachment);
											break;
										case 2:
											// Remembered because the picker result arrives later
											// in onActivityResult, outside this closure.
											curTouchAttachment = mailAttachment;
											actionChooseDirectory(REQUEST_CODE_CHOOSE_DIRECTORY_SAVE_DOWNLOADED);
											break;
										case 3:
											mMailManager.shareAttachment(getActivity(), mMailAccount, mMailFolder, mMail, mailAttachment, null);
											break;
										default:
											break;
									}
								}
							});
						} else {
							DialogHelper.getInstance().showListMenuDialog(getActivity(), new String[]{getString(R.string.mc_mail_popwin_item_open),
									getString(R.string.mc_mail_popwin_item_relay),
									getString(R.string.mc_mail_popwin_item_save_as),
									getString(R.string.mc_mail_popwin_item_share)}, new MaterialDialog.ListCallback() {
								@Override
								public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
									switch (position) {
										case 0:
											mMailManager.openAttachment(getActivity(), mMailAccount, mMailFolder, mMail, mailAttachment, null);
											break;
										case 1:
											mMailManager.getBridgeInterface().actionForwardAttachment(getActivity(), mMailAccount, mMailFolder, mMail, mailAttachment);
											break;
										case 2:
											curTouchAttachment = mailAttachment;
											actionChooseDirectory(REQUEST_CODE_CHOOSE_DIRECTORY_SAVE_DOWNLOADED);
											break;
										case 3:
											mMailManager.shareAttachment(getActivity(), mMailAccount, mMailFolder, mMail, mailAttachment, null);
											break;
										default:
											break;
									}
								}
							});
						}
					} else {
						if (canPreviewAttachment(mailAttachment)) {
							DialogHelper.getInstance().showListMenuDialog(getActivity(), new String[]{getString(R.string.mc_mail_popwin_item_open),
									getString(R.string.mc_mail_popwin_item_download),
									getString(R.string.mc_mail_popwin_item_save_as),
									getString(R.string.mc_mail_popwin_item_relay)}, new MaterialDialog.ListCallback() {
								@Override
								public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
									switch (position) {
										case 0:
											mMailManager.openAttachment(getActivity(), mMailAccount, mMailFolder, mMail, mailAttachment, null);
											break;
										case 1:
											// Checked again at selection time since the file may
											// have finished downloading while the menu was open.
											if (mailAttachment.isDownloaded()) {
												Log.d("xxx", "附件已下载");
												unDownloadHintImageView.setVisibility(View.GONE);
												alreadyDownloadHintTextView.setVisibility(View.VISIBLE);
											} else {
												// The id goes into the map before loadAttachment
												// starts, so the first progress callback already
												// finds it.
												downloadingAttachments.put(mailAttachment.getId(), mailDownloadCallback);
												mMailManager.loadAttachment(mMailAccount, mMailFolder, mMail, mailAttachment, mailDownloadCallback);
												progressView.setProgress(0);
												progressView.setVisibility(View.VISIBLE);
												attachmentActionImageView.setImageResource(R.drawable.downloading_cancel);
											}
											break;
										case 2:
											curTouchAttachment = mailAttachment;
											actionChooseDirectory(REQUEST_CODE_CHOOSE_DIRECTORY_SAVE_UNDOWNLOAD);
											break;
										case 3:
											mMailManager.getBridgeInterface().actionForwardAttachment(getActivity(), mMailAccount, mMailFolder, mMail, mailAttachment);
											break;
										default:
											break;
									}
								}
							});
						} else {
							DialogHelper.getInstance().showListMenuDialog(getActivity(), new String[]{getString(R.string.mc_mail_popwin_item_download),
									getString(R.string.mc_mail_popwin_item_save_as),
									getString(R.string.mc_mail_popwin_item_relay)}, new MaterialDialog.ListCallback() {
								@Override
								public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
									switch (position) {

										case 0:
											if (mailAttachment.isDownloaded()) {
												Log.d("xxx", "附件已下载");
												unDownloadHintImageView.setVisibility(View.GONE);
												alreadyDownloadHintTextView.setVisibility(View.VISIBLE);
											} else {
												downloadingAttachments.put(mailAttachment.getId(), mailDownloadCallback);
												mMailManager.loadAttachment(mMailAccount, mMailFolder, mMail, mailAttachment, mailDownloadCallback);
												progressView.setProgress(0);
												progressView.setVisibility(View.VISIBLE);
												attachmentActionImageView.setImageResource(R.drawable.downloading_cancel);
											}
											break;
										case 1:
											curTouchAttachment = mailAttachment;
											actionChooseDirectory(REQUEST_CODE_CHOOSE_DIRECTORY_SAVE_UNDOWNLOAD);
											break;
										case 2:
											mMailManager.getBridgeInterface().actionForwardAttachment(getActivity(), mMailAccount, mMailFolder, mMail, mailAttachment);
											break;
										default:
											break;
									}
								}
							});
						}
					}
				}
			}
		});

		// A tap on the row offers cancel for a running download, opens a downloaded file, and
		// otherwise starts the download straight away.
		View.OnClickListener attachmentRowClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (downloadingAttachments.containsKey(mailAttachment.getId())) {
					if (canPreviewAttachment(mailAttachment)) {
						DialogHelper.getInstance().showListMenuDialog(getActivity(), new String[]{getString(R.string.mc_mail_popwin_item_open),
								getString(R.string.mc_mail_popwin_item_cancel_download),
								getString(R.string.mc_mail_popwin_item_relay)}, new MaterialDialog.ListCallback() {
							@Override
							public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
								switch (position) {
									case 0:
										mMailManager.openAttachment(getActivity(), mMailAccount, mMailFolder, mMail, mailAttachment, null);
										break;
									case 1:
										mailDownloadCallback.setCanceled(true);
										downloadingAttachments.remove(mailAttachment.getId());
										progressView.setVisibility(View.GONE);
										attachmentActionImageView.setImageResource(R.drawable.mail_detail_attach_action);
										break;
									case 2:
										mMailManager.getBridgeInterface().actionForwardAttachment(getActivity(), mMailAccount, mMailFolder, mMail, mailAttachment);
										break;
									default:
										break;
								}
							}
						});
					} else {
						DialogHelper.getInstance().showListMenuDialog(getActivity(), new String[]{getString(R.string.mc_mail_popwin_item_cancel_download),
								getString(R.string.mc_mail_popwin_item_relay)}, new MaterialDialog.ListCallback() {
							@Override
							public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
								switch (position) {
									case 0:
										mailDownloadCallback.setCanceled(true);
										downloadingAttachments.remove(mailAttachment.getId());
										progressView.setVisibility(View.GONE);
										attachmentActionImageView.setImageResource(R.drawable.mail_detail_attach_action);
										break;
									case 1:
										mMailManager.getBridgeInterface().actionForwardAttachment(getActivity(), mMailAccount, mMailFolder, mMail, mailAttachment);
										break;
									default:
										break;
								}
							}
						});
					}
				} else {
					if (mailAttachment.isDownloaded()) {
						unDownloadHintImageView.setVisibility(View.GONE);
						alreadyDownloadHintTextView.setVisibility(View.VISIBLE);
						mMailManager.openAttachment(getActivity(), mMailAccount, mMailFolder, mMail, mailAttachment, null);
					} else {
						downloadingAttachments.put(mailAttachment.getId(), mailDownloadCallback);
						mMailManager.loadAttachment(mMailAccount, mMailFolder, mMail, mailAttachment, mailDownloadCallback);
						progressView.setProgress(0);
						progressView.setVisibility(View.VISIBLE);
						attachmentActionImageView.setImageResource(R.drawable.downloading_cancel);
					}
				}
			}
		};

		attachmentView.setOnClickListener(attachmentRowClickListener);

		mAttachmnetContainerLinearLayout.addView(attachmentView);
	}

	/**
	 * 35 云服务下的 35 用户且文件类型受支持时可在线预览
	 */
	private boolean canPreviewAttachment(MailAttachment mailAttachment) {
		// Preview needs all three: the cloud service setting, an account for which is35User is
		// true, and a supported file type judged by the name's extension.
		return GlobalPreferences.is35CloudService() && mMailAccount.is35User() && MailConstant.isSupportedFileType(mailAttachment.getName());
	}

	/**
	 * Opens the file picker at a fixed root to choose a directory; the request code tells
	 * onActivityResult whether to copy now or after downloading.
	 */
	private void actionChooseDirectory(int requestCode) {
		FilePickerParam pickerParam = new FilePickerParam();
		pickerParam.selection_mode = 0;
		pickerParam.selection_type = 1;
		pickerParam.root = new File("/sdcard");
		Bundle bundle = new Bundle();
		bundle.putSerializable("filePickerParam", pickerParam);
		bundle.putString("BUNDLE_KEY_TITLE", this.getString(R.string.mc_mail_choose_directory_title));
		FilePickerActivity.actionPickFile(this, requestCode, bundle);
	}

	/**
	 * Save started by the user reports success or failure with a toast.
	 */
	private void saveAttachmentToPath(MailAttachment mailAttachment, String targetDir) {
		saveAttachmentToPath(mailAttachment, targetDir, true);
	}

	/**
	 * Copies a downloaded attachment into targetDir on a worker thread. Null, not-yet-downloaded
	 * attachments and blank directories return silently. An existing file of the same name is
	 * deleted first, so the copy overwrites it; copy failures only show up as the fail toast.
	 */
	private void saveAttachmentToPath(final MailAttachment mailAttachment, final String targetDir, final boolean toastResult) {
		if (mailAttachment == null || !mailAttachment.isDownloaded() || StringUtils.isBlank(targetDir)) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				boolean saved = false;
				// For targetDir "/sdcard/Download" and name "a.pdf" the target is
				// "/sdcard/Download/a.pdf".
				String targetFilePath = targetDir + "/" + mailAttachment.getName();
				File targetFile = new File(targetFilePath);
				// A name such as "../a.pdf" resolves outside targetDir; then nothing is deleted or
				// copied and saved stays false.
				boolean insideTargetDir = isInsideDirectory(new File(targetDir), targetFile);
				if (insideTargetDir && targetFile.exists()) {
					targetFile.delete();
				}
				File srcFile = new File(mailAttachment.getPath());
				if (insideTargetDir && srcFile.exists()) {
					try {
						FileUtils.copyFile(srcFile, targetFile);
						saved = true;
					} catch (Exception e) {

					}
				}
				if (toastResult) {
					if (saved) {
						ToastUtil.toast(R.string.mc_mail_attachment_save_success);
					} else {
						ToastUtil.toast(R.string.mc_mail_attachment_save_fail);
					}
				}
			}
		}.start();
	}

	/**
	 * Compares canonical paths, with a trailing separator on the directory so "/sdcard/Down" does
	 * not match "/sdcard/Download/x". Returns false if either path cannot be resolved.
	 */
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Drops the runnable when the fragment is detached, so callbacks arriving after leaving the
	 * screen do nothing.
	 */
	private void runOnUIThread(Runnable runnable) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(runnable);
		}
	}

	/**
	 * The translation dialog cannot be dismissed by the user; translateMail closes it on result or
	 * error.
	 */
	private void initDialog() {
		MaterialDialog.Builder builder = DialogHelper.getInstance().getMaterialProgressDialogBuilder(getActivity(), getString(R.string.mc_mail_detail_translating), true);
		builder.cancelable(false);
		mTranslateProgressDialog = builder.build();
	}

	private MaterialDialog mTranslateProgressDialog;

	/**
	 * Runs on the first view build and again on every refresh, so it re-finds the views and
	 * re-sets their listeners each time, keeping the fields pointing at the current layout. It
	 * needs mMail, mMailFolder and mMailAccount set.
	 */
	private void initHeaderViews(final String htmlContent, final long mailId) {
		final MailDetailScrollView scrollView = (MailDetailScrollView) mMailDetailView.findViewById(R.id.scrollView);
		mMailDetailScrollView = scrollView;
		mReadCountTextView = (TextView) mMailDetailView.findViewById(R.id.text_mail_read_count);
		mSubjectTextView = (TextView) mMailDetailView.findViewById(R.id.subject_tv);
		mHeaderOutlineContainer = (LinearLayout) mMailDetailView.findViewById(R.id.outline_container);
		mOutlineReceiverTextview = (TextView) mMailDetailView.findViewById(R.id.outline_receiver_tv);
		mOutlineTimeTextview = (TextView) mMailDetailView.findViewById(R.id.outline_time_tv);
		mExpandHeaderDetailTextView = (TextView) mMailDetailView.findViewById(R.id.expand_header_detail_tv);
		mHeaderDetailContainer = (LinearLayout) mMailDetailView.findViewById(R.id.header_detail_container);
		mHideHeaderDetailTextView = (TextView) mMailDetailView.findViewById(R.id.hide_header_detail_tv);
		mFromFlowLayout = (FlowLayout) mMailDetailView.findViewById(R.id.from_fl);
		mToFlowLayout = (FlowLayout) mMailDetailView.findViewById(R.id.to_fl);
		mCcFlowLayout = (FlowLayout) mMailDetailView.findViewById(R.id.cc_fl);
		mDateTextView = (TextView) mMailDetailView.findViewById(R.id.date_tv);
		mNotifyNumWrapperLinearLayout = (LinearLayout) mMailDetailView.findViewById(R.id.notify_num_wrapper);
		mNotifyNumTextView = (TextView) mMailDetailView.findViewById(R.id.notify_num_tv);

		ccContainerLinearLayout = (LinearLayout) mMailDetailView.findViewById(R.id.cc_container);

		mMessageWebView = (MessageWebView) mMailDetailView.findViewById(R.id.mail_content_view);
		mMessageWebView.configure();
		WebSettings webSettings = mMessageWebView.getSettings();
		// Text zoom is a percentage taken from the same preference the font popup writes.
		webSettings.setTextZoom(GlobalPreferences.getMailDetailFontSize());
		webSettings.setBlockNetworkLoads(false);
		// From Lollipop on, http resources inside the mail body are allowed to load.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		mAttachmnetContainerWrapper = (LinearLayout) mMailDetailView.findViewById(R.id.attachment_container_wrapper);
		mAttachmnetContainerLinearLayout = (LinearLayout) mMailDetailView.findViewById(R.id.attachment_container);
		mAttachmentTipWrapper = (RelativeLayout) mMailDetailView.findViewById(R.id.attachment_tip_wrapper_rl);
		mAttachmentTipTextView = (TextView) mMailDetailView.findViewById(R.id.attachment_tip_tv);
		mAttachmentTipWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollToShowAttachment();
			}
		});
		// Each scroll re-evaluates whether the floating attachment tip should show.
		mMailDetailScrollView.setmScrollViewListener(new MailDetailScrollView.ScrollViewListener() {
			@Override
			public void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy) {
				updateAttachmentTipVisible();
			}
		});

		mExpandHeaderDetailTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(), "mail_detail_header_detail_show");
				mHeaderDetailContainer.setVisibility(View.VISIBLE);
				mHeaderOutlineContainer.setVisibility(View.GONE);
			}
		});
		mHideHeaderDetailTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(), "mail_detail_header_detail_hide");
				mHeaderDetailContainer.setVisibility(View.GONE);
				mHeaderOutlineContainer.setVisibility(View.VISIBLE);
			}
		});

		// The read-receipt line appears only for sent mails of accounts where is35User holds and
		// at least one reader exists. When the count exceeds 5 but the reader list has exactly 5
		// entries, an "etc" suffix marks that the list is partial.
		if (mMail.getReadCount() > 0 && mMailAccount.is35User() && mMailFolder.getType() == MailFolder.Type.SENT) {
			String readerListString = mMailManager.getContactString(mMailAccount, mMail.getRead());
			if (mMail.getReadCount() > 5 && mMail.getRead().size() == 5) {
				readerListString += " " + getString(R.string.mc_mail_contact_etc);
			}
			mReadCountTextView.setText(getString(R.string.mc_mail_read_count, mMail.getReadCount()) + ": " + readerListString);
			mReadCountTextView.setVisibility(View.VISIBLE);
		} else {
			mReadCountTextView.setVisibility(View.GONE);
		}

		// A blank subject shows the placeholder text, which later checks compare against.
		mSubjectTextView.setText(StringUtils.isBlank(mMail.getSubject()) ? getString(R.string.mc_error_mail_without_subject) : mMail.getSubject());

		// Must run before the toolbar and outline lines below, which read contactFrom and the
		// recipient lists.
		initMailContacts();

		mTranslateButton = (TextView) mMailDetailView.findViewById(R.id.btn_translate);

		String subject = mSubjectTextView.getText().toString();
		String defaultSubject = getString(R.string.mc_error_mail_without_subject);
		// The translate button appears only for a real subject made entirely of ASCII or
		// punctuation characters: "Hello, world!" qualifies, a subject with one CJK character does
		// not.
		if (!StringUtils.equals(subject, defaultSubject) && isEnglishSentence(subject)) {
			mTranslateButton.setVisibility(View.VISIBLE);
			showTranslateFunctionPopwin();
			mTranslateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A translated mail is not translated again until a refresh resets the flag.
					if (mTranslatedSuccess) {
						ToastUtil.toast(R.string.mc_mail_detail_have_translated);
					} else {
						translateMail();
					}
				}
			});
		} else {
			mTranslateButton.setVisibility(View.GONE);
		}

		mMailFlagTip = (CheckBox) mMailDetailView.findViewById(R.id.flag_tip_cb);
		mMailFlagTip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The checkbox has already toggled when onClick runs, so its state is the
				// requested one; the failure callbacks set it back.
				if (mMailFlagTip.isChecked()) {
					MobclickAgent.onEvent(getActivity(), "collect_mail");
					flagMail();
				} else {
					unFlagMail();
				}
			}
		});

		// Created before the chips are built in inflateHeaderDetailViews, which attach it to each
		// chip.
		contactItemOnClickListener = new ContactItemOnClickListener();

		MailDetailActivity activity = (MailDetailActivity) getActivity();
		if (activity != null) {
			activity.updateToolbar(contactFrom.getDisplayName(), contactFrom.getEmail());
		}

		// Outline text is the sender name shortened to at most 10 characters, then the receivers:
		// "abcdefghijklmnopqr" (18 characters) becomes "abcd...pqr".
		mOutlineReceiverTextview.setText(StringUtils.abbreviateMiddle(contactFrom.getDisplayName(), "...", 10) + " " + getString(R.string.mc_mail_send_to) + " " + buildReceiverShowString());
		mOutlineTimeTextview.setText(DateUtils.formatDateTime(getActivity(), mMail.getDate().getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));

		inflateHeaderDetailViews(htmlContent, mailId);
	}

	/**
	 * Shows the translation tip once per install, only when the activity reports it is shown and
	 * the translate button is visible; the preference is set right after showing.
	 */
	public void showTranslateFunctionPopwin() {
		if (activityShowed() &&
				mTranslateButton.getVisibility() == View.VISIBLE &&
				!GlobalPreferences.ifShowedTranslateFunctionPopwin()) {
			mTranslateFunctionTipPopwin.showAsDropDown(mTranslateButton, DensityUtil.dip2px(getActivity(), TranslateFunctionPopwinXoffset_dp), 0);
			GlobalPreferences.setShowedTranslateFunctionPopwin(true);
		}
	}

	private boolean activityShowed() {
		MailDetailActivity activity = (MailDetailActivity) getActivity();
		if (activity != null) {
			return activity.ifShowed();
		} else {
			return false;
		}
	}

	/**
	 * Sets contactFrom from the first sender, using a placeholder when the list is empty or the
	 * address invalid. To and Cc lists longer than NORMAL_CONTACT_COUNT show only their first 20
	 * now: with 45 To addresses, 20 chips appear at once and all 45 after the background task. A
	 * null list leaves the previous contacts in place.
	 */
	private void initMailContacts() {

		if (mMail.getFrom() != null && mMail.getFrom().size() > 0) {
			MailAddress mailAddress = mMail.getFrom().get(0);
			contactFrom = mailAddressToContact(mailAddress);
			if (contactFrom == null) {
				contactFrom = BaseContactManager.getInstance().buildTempContact("", getString(R.string.mc_error_mail_without_sender));
			}
		} else {
			contactFrom = BaseContactManager.getInstance().buildTempContact("", getString(R.string.mc_error_mail_without_sender));
		}

		boolean bunchTransferContact = false;

		List<MailAddress> to = mMail.getTo();
		if (to != null) {
			if (to.size() > NORMAL_CONTACT_COUNT) {
				bunchTransferContact = true;
				contactsTo = mailAddressToContact(to.subList(0, NORMAL_CONTACT_COUNT));
			} else {
				contactsTo = mailAddressToContact(to);
			}
		}

		List<MailAddress> cc = mMail.getCc();
		if (cc != null) {
			if (cc.size() > NORMAL_CONTACT_COUNT) {
				bunchTransferContact = true;
				contactsCc = mailAddressToContact(cc.subList(0, NORMAL_CONTACT_COUNT));
			} else {
				contactsCc = mailAddressToContact(cc);
			}
		}

		if (bunchTransferContact) {
			bunchContactTransferTask(to, cc);
		}
	}

	/**
	 * Resolves the full To and Cc lists off the main thread, then swaps them in and rebuilds only
	 * the chips on the main looper; the outline string is not rebuilt.
	 */
	private void bunchContactTransferTask(@Nullable final List<MailAddress> to, @Nullable final List<MailAddress> cc) {
		new Thread() {
			@Override
			public void run() {
				List<BaseContact> ctTo = null;
				List<BaseContact> ctCc = null;
				if (to != null) {
					ctTo = mailAddressToContact(to);
				}
				if (cc != null) {
					ctCc = mailAddressToContact(cc);
				}
				final List<BaseContact> updateToContact = ctTo;
				final List<BaseContact> updateCcContact = ctCc;
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (updateToContact != null) {
							contactsTo = updateToContact;
						}
						if (updateCcContact != null) {
							contactsCc = updateCcContact;
						}
						buildToCcViews();
					}
				});
			}
		}.start();
	}

	/**
	 * Returns null for an address that fails validation; otherwise the stored contact for the
	 * current account, or a temporary one, carrying the display name from the mail header.
	 */
	private BaseContact mailAddressToContact(MailAddress mailAddress) {
		BaseContact baseContact = null;
		if (cn.lormerel.ares.framework.util.StringUtils.isValidEmailAddress(mailAddress.getAddress())) {
			baseContact = contactManager.getContact(mailAddress.getAddress(), mMailManager.getCurrentAccount().getEmail());
			if (baseContact == null) {
				baseContact = contactManager.buildTempContact(mailAddress.getAddress());
			}
			baseContact.setMailName(mailAddress.getName());
		}
		return baseContact;
	}

	/**
	 * Normalizes each address as a map key, resolves all of them in one batch lookup, adds
	 * temporary contacts for unknown ones, and sets each contact's mail name from the header.
	 * Duplicate addresses collapse in the map and the last header name wins, before
	 * getRawOrderResult restores the mail's order.
	 */
	private List<BaseContact> mailAddressToContact(List<MailAddress> mailAddresses) {
		Map<String, String> emailNameMap = new HashMap<>();
		for (MailAddress mailAddress : mailAddresses) {
			emailNameMap.put(cn.lormerel.ares.framework.util.StringUtils.replaceChinaChannelto35cn(mailAddress.getAddress()), mailAddress.getName());
		}
		List<BaseContact> contacts = contactManager.getContacts(new ArrayList<String>(emailNameMap.keySet()), mMailManager.getCurrentAccount().getEmail());
		for (String email : emailNameMap.keySet()) {
			if (!contain(contacts, email)) {
				BaseContact contact = contactManager.buildTempContact(email);
				contacts.add(contact);
			}
		}

		for (BaseContact baseContact : contacts) {
			// The name is found by the contact's email, so it is null when that email differs from
			// the normalized key.
			baseContact.setMailName(emailNameMap.get(baseContact.getEmail()));
		}

		contacts = getRawOrderResult(contacts, mailAddresses);

		return contacts;
	}

	/**
	 * 按邮件中地址的原始顺序排列联系人
	 */
	private List<BaseContact> getRawOrderResult(List<BaseContact> result, List<MailAddress> mailAddresses) {
		List<BaseContact> rawOrderResult = new ArrayList<>();
		if (result == null || result.size() == 0 || mailAddresses == null || mailAddresses.size() == 0) {
			return rawOrderResult;
		}

		Map<String, BaseContact> emailContactMap = new HashMap<>();
		for (BaseContact baseContact : result) {
			emailContactMap.put(baseContact.getEmail(), baseContact);
		}

		for (MailAddress mailAddress : mailAddresses) {
			String email = cn.lormerel.ares.framework.util.StringUtils.replaceChinaChannelto35cn(mailAddress.getAddress());
			BaseContact contact = emailContactMap.get(email);
			if (contact != null) {
				rawOrderResult.add(contact);
			}
		}

		return rawOrderResult;
	}

	/**
	 * Exact, case-sensitive email comparison.
	 */
	private boolean contain(List<BaseContact> contacts, String email) {
		boolean result = false;
		for (BaseContact baseContact : contacts) {
			if (baseContact.getEmail().equals(email)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * In the sent folder the first button edits the mail instead of opening a chat; the other
	 * buttons reply, reply to all, forward or open the more menu.
	 */
	private void initBottomBar() {
		mChatOrEditRelativeLayout = (RelativeLayout) mMailDetailView.findViewById(R.id.chat_or_edit_btn);
		mChatOrEditImageView = (ImageView) mMailDetailView.findViewById(R.id.bottom_menu_img_chat_or_edit);
		mChatOrEditTextView = (TextView) mMailDetailView.findViewById(R.id.bottom_menu_text_chat_or_edit);

		if (mMailFolder.getType().equals(MailFolder.Type.SENT)) {
			mChatOrEditImageView.setImageResource(R.drawable.mail_detail_bottom_menu_edit);
			mChatOrEditTextView.setText(R.string.mc_mail_bottom_btn_edit);
		}

		mReplyAllRelativeLayout = (RelativeLayout) mMailDetailView.findViewById(R.id.reply_all_btn);
		mReplyRelativeLayout = (RelativeLayout) mMailDetailView.findViewById(R.id.reply_btn);
		mRelayRelativeLayout = (RelativeLayout) mMailDetailView.findViewById(R.id.relay_btn);
		mMoreRelativeLayout = (RelativeLayout) mMailDetailView.findViewById(R.id.more_btn);

		mChatOrEditRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMailFolder.getType().equals(MailFolder.Type.SENT)) {
					MailComposeActivity.actionStart(getActivity(), mMail);
				} else {
					// Chat needs an authenticated account and a sender.
					if (mMailAccount.isAuthenticated()) {

						if (mMail.getFrom() == null || mMail.getFrom().size() == 0) {
							ToastUtil.toast(R.string.mc_mail_detail_hint_no_sender);
							return;
						}

						List<MailAddress> mFrom = mMail.getFrom();
						List<MailAddress> mTo = mMail.getTo();
						List<MailAddress> mCc = mMail.getCc();

						// Unique normalized addresses of sender, To and Cc, with the own address
						// removed when others remain.
						mEmailArray = getEmailArray(getALLAddress(mFrom, mTo, mCc));
						if (mMailFolder.getType() == MailFolder.Type.SENT) {
							if (mEmailArray.length == 1) {
								BaseActionManager.getInstance().createChatting(getActivity(), mMailAccount.getUuid(), mEmailArray, null);
							} else {
								showCreateChattingDialog();
							}
						} else {
							// When only one address is left, for example a mail from s to just
							// this account, a direct chat with the sender opens; otherwise the
							// user picks single or group chat.
							if (mFrom != null && mFrom.size() > 0 && mEmailArray.length == 1) {
								String fromEmail = cn.lormerel.ares.framework.util.StringUtils.replaceChinaChannelto35cn(mMail.getFrom().get(0).getAddress());
								BaseActionManager.getInstance().createChatting(getActivity(), mMailAccount.getUuid(), new String[]{fromEmail}, null);
							} else {
								showCreateChattingDialog();
							}
						}

					} else {
						ToastUtil.toast(R.string.mc_mail_detail_hint_not_authenticated);
					}
				}
			}
		});

		// Reply-all sends to the original To minus this account's address plus the sender, so To
		// [me, x] from s becomes [x, s]; Cc is copied as is. Inline attachment ids are passed
		// along so the quoted body keeps its images.
		mReplyAllRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMail.getFrom() == null || mMail.getFrom().size() == 0) {
					ToastUtil.toast(R.string.mc_mail_detail_hint_no_sender);
					return;
				}

				MobclickAgent.onEvent(getActivity(), "reply_all");

				List<String> toList = new ArrayList<>();
				addIfNotContains(toList, mMail.getTo());
				toList.remove(mMailAccount.getEmail());
				addIfNotContains(toList, mMail.getFrom());

				List<String> ccList = new ArrayList<>();
				addIfNotContains(ccList, mMail.getCc());

				long[] quotedMailAttachmentIds = null;
				List<MailAttachment> mailAttachments = mMail.getAttachments();
				List<MailAttachment> inlineMailAttachments = new ArrayList<>();
				if (mailAttachments != null && mailAttachments.size() > 0) {
					for (MailAttachment mailAttachment : mailAttachments) {
						if (mailAttachment.isInline()) {
							inlineMailAttachments.add(mailAttachment);
						}
					}
				}
				if (inlineMailAttachments != null && inlineMailAttachments.size() > 0) {
					quotedMailAttachmentIds = new long[inlineMailAttachments.size()];
					for (int i = 0; i < inlineMailAttachments.size(); i++) {
						quotedMailAttachmentIds[i] = inlineMailAttachments.get(i).getId();
					}
				}

				MailComposeActivity.actionStart(getActivity(), -1, Mail.Type.REPLY_ALL, toList.toArray(new String[0]), ccList.toArray(new String[0]), null, "Re: " + mMail.getSubject(), null, null, null, mMail.getId(), quotedMailAttachmentIds);
			}

			// Adds each non-empty address once, comparing exact strings.
			private void addIfNotContains(List<String> list, List<MailAddress> addresses) {
				if (addresses == null || addresses.size() <= 0) {
					return;
				}
				for (MailAddress address : addresses) {
					String email = address.getAddress();
					if (email != null && email.length() > 0 && !list.contains(email)) {
						list.add(email);
					}
				}
			}
		});

		// Replies to the first sender only, passing inline attachment ids for the quote.
		mReplyRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMail.getFrom() == null || mMail.getFrom().size() == 0) {
					ToastUtil.toast(R.string.mc_mail_detail_hint_no_sender);
					return;
				}

				MobclickAgent.onEvent(getActivity(), "reply");
				long[] quotedMailAttachmentIds = null;
				List<MailAttachment> mailAttachments = mMail.getAttachments();
				List<MailAttachment> inlineMailAttachments = new ArrayList<>();
				if (mailAttachments != null && mailAttachments.size() > 0) {
					for (MailAttachment mailAttachment : mailAttachments) {
						if (mailAttachment.isInline()) {
							inlineMailAttachments.add(mailAttachment);
						}
					}
				}
				if (inlineMailAttachments != null && inlineMailAttachments.size() > 0) {
					quotedMailAttachmentIds = new long[inlineMailAttachments.size()];
					for (int i = 0; i < inlineMailAttachments.size(); i++) {
						quotedMailAttachmentIds[i] = inlineMailAttachments.get(i).getId();
					}
				}

				MailComposeActivity.actionStart(getActivity(), -1, Mail.Type.REPLY, new String[]{
						mMail.getFrom().get(0).getAddress()
				}, null, null, "Re: " + mMail.getSubject(), null, null, null, mMail.getId(), quotedMailAttachmentIds);
			}
		});

		// The first non-inline attachment found opens the include/exclude popup and ends the
		// handler; a mail with only inline attachments, or none, goes straight to compose.
		mRelayRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(), "forward");
				long[] quotedMailAttachmentIds = null;
				List<MailAttachment> mailAttachments = mMail.getAttachments();
				List<MailAttachment> inlineMailAttachments = new ArrayList<>();
				if (mailAttachments != null && mailAttachments.size() > 0) {
					for (MailAttachment mailAttachment : mailAttachments) {
						if (mailAttachment.isInline()) {
							inlineMailAttachments.add(mailAttachment);
						} else {
							mMailDetailForwardPopWin.show();
							return;
						}
					}
				}
				if (inlineMailAttachments != null && inlineMailAttachments.size() > 0) {
					quotedMailAttachmentIds = new long[inlineMailAttachments.size()];
					for (int i = 0; i < inlineMailAttachments.size(); i++) {
						quotedMailAttachmentIds[i] = inlineMailAttachments.get(i).getId();
					}
				}

				MailComposeActivity.actionStart(getActivity(), -1, Mail.Type.FORWARD, null, null, null, "Fw: " + mMail.getSubject(), null, null, null, mMail.getId(), quotedMailAttachmentIds);
			}
		});

		mMoreRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(), "mail_detail_action_more");
				mMailDetailMorePopWin.show();
			}
		});
	}

	/**
	 * Offers a single chat with the sender or a group chat with every participant. Callers have
	 * checked that a sender exists, since the first sender address is read directly.
	 */
	private void showCreateChattingDialog() {
		String displayName = null;
		if (contactFrom.getDisplayName() != null) {
			displayName = contactFrom.getDisplayName();
		} else {
			displayName = mMail.getFrom().get(0).getName();
		}
		final String email = cn.lormerel.ares.framework.util.StringUtils.replaceChinaChannelto35cn(mMail.getFrom().get(0).getAddress());
		final CharSequence[] mItems = new CharSequence[]{getString(R.string.create_single_chat_msg, displayName == null ? getString(R.string.send_mail_to_him) : displayName),
				getString(R.string.create_group_chat)
		};

		DialogHelper.getInstance().showListMenuDialog(getActivity(), mItems, new MaterialDialog.ListCallback() {
			@Override
			public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
				// The choice is recognized by its text rather than its position.
				if (text.equals(getString(R.string.create_group_chat))) {
					MobclickAgent.onEvent(getActivity(), "create_g_chat_from_mail_detial");
					List<MailAddress> mFrom = mMail.getFrom();
					List<MailAddress> mTo = mMail.getTo();
					List<MailAddress> mCc = mMail.getCc();
					List<MailAddress> mBcc = mMail.getBcc();
					mEmailArray = getEmailArray(getALLAddress(mFrom, mTo, mCc));
				} else {
					MobclickAgent.onEvent(getActivity(), "create_d_chat_from_mail_detial");
					mEmailArray = new String[]{email};
				}
				// The progress dialog cannot be canceled and is closed only by the creation
				// callback.
				mMaterialProgressDialog = mMaterialProgressDialogBuilder.show();
				mMaterialProgressDialog.setCancelable(false);
				BaseActionManager.getInstance().createChatting(getActivity(), mMailAccount.getUuid(), mEmailArray, new ClientCallBack() {
					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess() {
						runOnUIThread(new Runnable() {
							@Override
							public void run() {
								mMaterialProgressDialog.dismiss();
							}
						});
					}

					@Override
					public void onFailed() {
						runOnUIThread(new Runnable() {
							@Override
							public void run() {
								mMaterialProgressDialog.dismiss();
								Toast.makeText(getActivity(), getString(R.string.create_chatting_failed), Toast.LENGTH_SHORT).show();
							}
						});
					}
				});
			}
		});

	}

	/**
	 * Joins To then Cc display names with "、", removing the trailing one: [A, B] gives "A、B", no
	 * receivers give "".
	 */
	private String buildReceiverShowString() {
		List<BaseContact> receiver = new ArrayList<>();
		receiver.addAll(contactsTo);
		receiver.addAll(contactsCc);
		String ret = "";
		if (receiver.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (BaseContact contact : receiver) {
				sb.append(contact.getDisplayName() + "、");
			}
			sb.deleteCharAt(sb.length() - 1);
			ret = sb.toString();
		}
		return ret;
	}

	private void hideNotifyNums() {
		mNotifyNumWrapperLinearLayout.setVisibility(View.GONE);
	}

	/**
	 * Posts the value to the UI and drops it when the mail changed meanwhile.
	 */
	private void showNotifyNums(final String nums, final long mailId) {
		runOnUIThread(new Runnable() {

			@Override
			public void run() {
				if (mailId == mMail.getId()) {
					mNotifyNumWrapperLinearLayout.setVisibility(View.VISIBLE);
					mNotifyNumTextView.setText(nums);
				}

			}
		});
	}

	/**
	 * Hides any notify number from a previous mail, then, for sent mails, scans the HTML on a
	 * worker thread for the first element of class "k9mail" whose "notifynums" attribute is
	 * non-blank and shows that value. It then builds the sender chip and the To and Cc chips and
	 * sets the full date, which includes the year, unlike the outline time.
	 */
	private void inflateHeaderDetailViews(final String htmlContent, final long mailId) {
		hideNotifyNums();
		if (mMailFolder != null && mMailFolder.getType() == MailFolder.Type.SENT) {
			new Thread() {
				@Override
				public void run() {
					String notifyNumTagClassName = "k9mail";
					String notifyNumAttr = "notifynums";
					Document doc = Jsoup.parse(htmlContent);
					Elements elements = doc.getElementsByClass(notifyNumTagClassName);
					for (int i = 0; i < elements.size(); i++) {
						Element e = elements.get(i);
						String notifyNums = e.attr(notifyNumAttr);
						if (!StringUtils.isBlank(notifyNums)) {
							showNotifyNums(notifyNums, mailId);
							break;
						}
					}
				}
			}.start();
		}
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		View addressView = null;
		// The placeholder sender has a blank email and gets the gray chip.
		if (StringUtils.isBlank(contactFrom.getEmail())) {
			addressView = inflater.inflate(R.layout.item_mail_detail_address_gray, mFromFlowLayout, false);
		} else {
			addressView = inflater.inflate(R.layout.item_mail_detail_address, mFromFlowLayout, false);
		}
		TextView textView = (TextView) addressView.findViewById(R.id.address);
		textView.setText(contactFrom.getDisplayName());
		// The email in the tag is what ContactItemOnClickListener opens.
		addressView.setTag(contactFrom.getEmail());
		addressView.setOnClickListener(contactItemOnClickListener);
		mFromFlowLayout.removeAllViews();
		mFromFlowLayout.addView(addressView);

		buildToCcViews();
		mDateTextView.setText(DateUtils.formatDateTime(getActivity(), mMail.getDate().getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));
	}

	/**
	 * Must run on the UI thread; the Cc row is hidden when there are no Cc contacts, while the To
	 * row is always kept.
	 */
	@UiThread
	private void buildToCcViews() {
		if (getActivity() == null) {
			return;
		}
		View addressView;
		TextView textView;
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		mToFlowLayout.removeAllViews();

		if (contactsTo.size() > 0) {
			for (BaseContact t : contactsTo) {
				addressView = inflater.inflate(R.layout.item_mail_detail_address, mToFlowLayout, false);
				textView = (TextView) addressView.findViewById(R.id.address);
				textView.setText(t.getDisplayName());
				addressView.setTag(t.getEmail());
				addressView.setOnClickListener(contactItemOnClickListener);
				mToFlowLayout.addView(addressView);
			}
		}

		mCcFlowLayout.removeAllViews();
		if (contactsCc.size() > 0) {
			ccContainerLinearLayout.setVisibility(View.VISIBLE);
			for (BaseContact c : contactsCc) {
				addressView = inflater.inflate(R.layout.item_mail_detail_address, mCcFlowLayout, false);
				textView = (TextView) addressView.findViewById(R.id.address);
				textView.setText(c.getDisplayName());
				addressView.setTag(c.getEmail());
				addressView.setOnClickListener(contactItemOnClickListener);
				mCcFlowLayout.addView(addressView);
			}
		} else {
			ccContainerLinearLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Scrolls down 50 px per posted step until the view cannot scroll further, reaching the bottom
	 * where the attachments are; with 500 px left this takes 10 steps.
	 */
	private void scrollToShowAttachment() {
		mMailDetailScrollView.post(new Runnable() {
			@Override
			public void run() {
				if (mMailDetailScrollView.canScrollVertically(1)) {
					mMailDetailScrollView.scrollBy(0, 50);
					scrollToShowAttachment();
				}
			}
		});
	}

	/**
	 * The tip shows only while the attachment block is visible and its visible rectangle starts
	 * below its own top edge (rect.top greater than 0), meaning its top is outside the visible
	 * area.
	 */
	private void updateAttachmentTipVisible() {
		int parentViewVisibility = mAttachmnetContainerWrapper.getVisibility();
		boolean topInVisibleArea = true;
		Rect rect = new Rect();
		mAttachmnetContainerWrapper.getLocalVisibleRect(rect);
		if (rect.top > 0) {
			topInVisibleArea = false;
		}
		if (parentViewVisibility == View.VISIBLE && !topInVisibleArea) {
			mAttachmentTipWrapper.setVisibility(View.VISIBLE);
		} else {
			mAttachmentTipWrapper.setVisibility(View.GONE);
		}
	}

	/**
	 * Flags the mail with a progress dialog; the checkbox is set on success and reset on failure,
	 * on the UI thread.
	 */
	public void flagMail() {
		final MaterialDialog progressDialog = mDialogApi.getProgressDialog(R.string.mc_mail_marking_flag);
		progressDialog.show();
		List<Mail> mails = new ArrayList<>();
		mails.add(mMail);
		mMailManager.setMailsFlag(mMailAccount, mMailFolder, mails, Mail.Flag.FLAGGED, true, new MailActionCallback<Void>() {
			@Override
			public void onSuccess(Void obj) {
				Activity activity = MailDetailFragment.this.getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mMailFlagTip.setChecked(true);
							progressDialog.dismiss();
						}
					});
				}
			}

			@Override
			public void onFailure(String error, String message) {
				Activity activity = MailDetailFragment.this.getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mMailFlagTip.setChecked(false);
							progressDialog.dismiss();
							ToastUtil.toast(R.string.mc_error_flag_mail_failed);
						}
					});
				}
			}
		});
	}

	/**
	 * Mirror of flagMail that clears the flag and restores the checkbox to checked on failure.
	 */
	public void unFlagMail() {
		final MaterialDialog progressDialog = mDialogApi.getProgressDialog(R.string.mc_mail_marking_unflag);
		progressDialog.show();
		List<Mail> mails = new ArrayList<>();
		mails.add(mMail);
		mMailManager.setMailsFlag(mMailAccount, mMailFolder, mails, Mail.Flag.FLAGGED, false, new MailActionCallback<Void>() {
			@Override
			public void onSuccess(Void obj) {
				Activity activity = MailDetailFragment.this.getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mMailFlagTip.setChecked(false);
							progressDialog.dismiss();
						}
					});
				}

			}

			@Override
			public void onFailure(String error, String message) {
				Activity activity = MailDetailFragment.this.getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mMailFlagTip.setChecked(true);
							progressDialog.dismiss();
							ToastUtil.toast(R.string.mc_error_flag_mail_failed);
						}
					});
				}
			}
		});
	}

	private String[] getEmailArray(ArrayList<String> addresses) {
		return addresses.toArray(new String[addresses.size()]);
	}

	/**
	 * Collects normalized, non-empty addresses from sender, To and Cc in that order, then removes
	 * duplicates keeping the first occurrence. For [a, b, a, a] this gives [a, b]. The own address
	 * is removed only when more than one address remains, so a mail sent to oneself keeps it.
	 */
	private ArrayList<String> getALLAddress(List<MailAddress> from, List<MailAddress> to, List<MailAddress> cc) {
		ArrayList<String> addresses = new ArrayList<>();
		if (from != null) {
			for (int i = 0; i < from.size(); i++) {
				if (!StringUtils.isEmpty(from.get(i).getAddress())) {
					addresses.add(cn.lormerel.ares.framework.util.StringUtils.replaceChinaChannelto35cn(from.get(i).getAddress()));
				}
			}
		}
		if (to != null) {
			for (int i = 0; i < to.size(); i++) {
				if (!StringUtils.isEmpty(to.get(i).getAddress())) {
					addresses.add(cn.lormerel.ares.framework.util.StringUtils.replaceChinaChannelto35cn(to.get(i).getAddress()));
				}
			}
		}
		if (cc != null) {
			for (int i = 0; i < cc.size(); i++) {
				if (!StringUtils.isEmpty(cc.get(i).getAddress())) {
					addresses.add(cn.lormerel.ares.framework.util.StringUtils.replaceChinaChannelto35cn(cc.get(i).getAddress()));
				}
			}
		}
		if (!addresses.isEmpty()) {
			for (int i = 0; i < addresses.size(); i++) {
				for (int j = i + 1; j < addresses.size(); j++) {
					if (addresses.get(i).equals(addresses.get(j))) {
						addresses.remove(j);
						// 删除后下一个元素前移到 j，需重新检查该位置
						j--;
					}
				}
			}
			if (addresses.size() > 1) {
				for (int i = 0; i < addresses.size(); i++) {
					if (addresses.get(i).equals(mMailAccount.getEmail())) {
						addresses.remove(i);
					}
				}
			}
		}
		return addresses;
	}

	/**
	 * On RESULT_OK, reloads the folder list, expands it, finds the folder with the target id,
	 * moves the mail there and finishes the activity on success. A failed folder load or an id
	 * that is not found leaves everything as is.
	 */
	public void handleSelectFolderResult(int resultCode, final long targetFoldeId) {
		if (resultCode == Activity.RESULT_OK) {
			mMailManager.loadFolders(mMailAccount, false, new MailUpdateCallback<List<MailFolder>>() {
				@Override
				public void onUpdate(int newCount) {
				}

				@Override
				public void onSuccess(List<MailFolder> folders) {
					if (folders != null && folders.size() > 0) {
						folders = MailHelper.getExpandedFolders(folders);
						for (MailFolder folder : folders) {
							if (folder.getId() == targetFoldeId) {
								final Activity activity = getActivity();
								if (activity != null) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Stored in the field because the move callbacks below
											// dismiss it.
											progressDialog = mDialogApi.getProgressDialog(R.string.mc_mail_moving);
											progressDialog.show();
										}
									});
								}
								List<Mail> mails = new ArrayList<>();
								mails.add(mMail);
								mMailManager.moveMails(mMailAccount, mMailFolder, mails, folder, new MailActionCallback<Void>() {
									@Override
									public void onSuccess(Void obj) {
										final Activity activity = getActivity();
										if (activity != null) {
											activity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													progressDialog.dismiss();
													activity.finish();
												}
											});
										}
									}

									@Override
									public void onFailure(String error, String message) {
										progressDialog.dismiss();
										ToastUtil.toast(R.string.mc_error_move_mail_failed);
									}
								});
								break;
							}
						}
					}
				}

				@Override
				public void onFailure(String error, String message) {

				}

				@Override
				public void onRefresh(List<MailFolder> mailFolders) {

				}
			});

		}
	}

	/**
	 * Holds the row views onActivityResult needs, since the picker result arrives outside the
	 * row's closures.
	 */
	class AttachmentRowViews {
		ImageView unDownloadHintImageView;
		TextView alreadyDownloadHintTextView;
		NumberProgressBar progressBar;
		ImageView attachmentActionImageView;
	}

	/**
	 * Reads the email set as the chip's tag and opens that contact's page.
	 */
	private class ContactItemOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String contactEmail = (String) v.getTag();
			MobclickAgent.onEvent(getActivity(), "mail_detail_goto_contact");
			BaseContactManager.getInstance().actionContactInfoPage(getActivity(), contactEmail);
		}
	}

	/**
	 * 邮件详情右侧更多
	 */
	private class MailDetailMorePopWin extends MailDetailPopWin {

		private View popWinView;
		private RelativeLayout containerLayout;
		private TextView mMoveTextView;
		private TextView mDeleteTextView;
		private TextView mMarkUnreadTextView;
		private TextView mChangeTextFontTextView;
		private TextView mEmlTextView;
		private TextView mReloadTextView;

		/**
		 * Builds the more menu; tapping the background dismisses it. Move asks the activity to
		 * pick a folder and passes the current folder id; the other items delete, mark unread,
		 * change font, export as EML or reload.
		 */
		public MailDetailMorePopWin(Activity activity, View anchor) {
			super(activity, anchor);
			popWinView = layoutInflater.inflate(R.layout.popwin_mail_detail_more_simple, null);
			containerLayout = (RelativeLayout) popWinView.findViewById(R.id.container_layout);
			containerLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			mMoveTextView = (TextView) popWinView.findViewById(R.id.move_tv);
			mMoveTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MobclickAgent.onEvent(getActivity(), "move_mail");
					MailDetailActivity activity = (MailDetailActivity) getActivity();
					if (activity != null) {
						activity.actionSelectFolder(mMailManager.getCurrentFolder().getId());
					}
					MailDetailMorePopWin.this.dismiss();
				}
			});
			mDeleteTextView = (TextView) popWinView.findViewById(R.id.delete_tv);
			mDeleteTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MobclickAgent.onEvent(getActivity(), "delete_mail");
					final MaterialDialog progressDialog = mDialogApi.getProgressDialog(R.string.mc_mail_deleting);
					progressDialog.show();
					List<Mail> mails = new ArrayList<>();
					mails.add(mMail);
					// Deleting from the trash folder passes true for the flag, while other folders
					// pass false.
					mMailManager.deleteMails(mMailAccount, mMailFolder, mails, mMailFolder.getType() == MailFolder.Type.TRASH, new MailActionCallback<Void>() {
						@Override
						public void onSuccess(Void obj) {
							final Activity activity = getActivity();
							if (activity != null) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progressDialog.dismiss();
										MailDetailMorePopWin.this.dismiss();
										activity.finish();
									}
								});
							}
						}

						@Override
						public void onFailure(String error, String message) {
							progressDialog.dismiss();
							ToastUtil.toast(R.string.mc_error_delete_mail_failed);
						}
					});
				}
			});
			mMarkUnreadTextView = (TextView) popWinView.findViewById(R.id.unread_tv);
			mMarkUnreadTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MobclickAgent.onEvent(getActivity(), "mail_detail_action_mark_unread");
					final MaterialDialog progressDialog = mDialogApi.getProgressDialog(R.string.mc_mail_marking_unread);
					progressDialog.show();
					List<Mail> mails = new ArrayList<>();
					mails.add(mMail);
					// Marks the mail unread and stays on the screen; only the dialogs close on
					// success.
					mMailManager.setMailsFlag(mMailAccount, mMailFolder, mails, Mail.Flag.UNREAD, true, new MailActionCallback<Void>() {
						@Override
						public void onSuccess(Void obj) {
							final Activity activity = getActivity();
							if (activity != null) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progressDialog.dismiss();
										MailDetailMorePopWin.this.dismiss();
									}
								});
							}

						}

						@Override
						public void onFailure(String error, String message) {
							progressDialog.dismiss();
							ToastUtil.toast(R.string.mc_error_flag_mail_failed);
						}
					});
				}
			});
			mChangeTextFontTextView = (TextView) popWinView.findViewById(R.id.change_font_tv);
			mChangeTextFontTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
					mMailDetailChangeFontPopWin.show();
				}
			});
			mEmlTextView = (TextView) popWinView.findViewById(R.id.eml_tv);
			mEmlTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MobclickAgent.onEvent(getActivity(), "mail_detail_action_eml");
					// Local mails have no EML; otherwise the EML is downloaded and a new mail is
					// composed with the file at the EML directory under the mail uid plus ".eml"
					// attached. The popup closes right after the request starts.
					if (mMail.isLocal()) {
						dismiss();
						ToastUtil.toast(R.string.mc_error_local_mail_no_eml);
					} else {
						final MaterialDialog progressDialog = mDialogApi.getProgressDialog(R.string.mc_mail_downloading_eml);
						progressDialog.show();
						mMailManager.loadEml(mMailAccount, mMailFolder, mMail, new MailActionCallback<Void>() {
							@Override
							public void onSuccess(Void data) {
								progressDialog.dismiss();
								Activity activity = getActivity();
								if (activity != null) {
									String emlPath = K9MailLib.getEmlDir() + "/" + mMail.getUid() + ".eml";
									MailComposeActivity.actionStart(getActivity(), -1, Mail.Type.NORMAL, null, null, null, "Fw: " + mMail.getSubject(), null, null, new String[]{emlPath}, -1, null);
								}
							}

							@Override
							public void onFailure(String errCode, String errMsg) {
								progressDialog.dismiss();
								ToastUtil.toast(R.string.mc_error_download_eml_failed);
							}
						});
						dismiss();
					}
				}
			});
			mReloadTextView = (TextView) popWinView.findViewById(R.id.reload_tv);
			mReloadTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MobclickAgent.onEvent(getActivity(), "mail_detail_action_reload");
					if (mMail.isLocal()) {
						ToastUtil.toast(R.string.mc_error_local_mail_no_reload);
					} else {
						// Forces a remote fetch, replacing the cached content through the normal
						// load callbacks.
						loadMail(true);
					}
					dismiss();
				}
			});

			setContentView(popWinView);
		}
	}

	/**
	 * 邮件详情右侧更多-改变字体
	 */
	private class MailDetailChangeFontPopWin extends MailDetailPopWin {

		private View mPopWinView;
		private RelativeLayout mContainerRelativeLayout;
		private SeekBar mSeekBar;

		/**
		 * The slider starts at the stored size; every change is persisted and applied to the
		 * WebView text zoom at once.
		 */
		public MailDetailChangeFontPopWin(Activity activity, View anchor) {
			super(activity, anchor);
			mPopWinView = layoutInflater.inflate(R.layout.popwin_mail_detail_change_font, null);
			mContainerRelativeLayout = (RelativeLayout) mPopWinView.findViewById(R.id.container_layout);
			mContainerRelativeLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			mSeekBar = (SeekBar) mPopWinView.findViewById(R.id.change_font_seekbar);
			int initFontSize = GlobalPreferences.getMailDetailFontSize();
			mSeekBar.setProgress(fontSizeToSeekbar(initFontSize));
			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					int curFontSize = seekBarToFontSize(progress);
					GlobalPreferences.setMailDetailFontSize(curFontSize);
					mMessageWebView.getSettings().setTextZoom(curFontSize);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});
			setContentView(mPopWinView);
		}
	}

	/**
	 * Maps a text zoom of 0 to 200 percent onto slider progress 0 to 100: zoom 100 gives 50 and
	 * zoom 150 gives 75.
	 */
	private int fontSizeToSeekbar(int fontSize) {
		return (int) (100d * ((fontSize + 0) * 1d / 200));
	}

	/**
	 * Inverse of fontSizeToSeekbar with truncation: progress 50 gives 100 and progress 37 gives
	 * 74.
	 */
	private int seekBarToFontSize(int value) {
		return (int) (200 * (value * 1d / 100)) + 0;
	}

	/**
	 * 邮件详情右侧更多-转发
	 */
	private class MailDetailForwardPopWin extends MailDetailPopWin {

		private View popWinView;
		private RelativeLayout containerLayout;
		private TextView mIncludeAttachmentTextView;
		private TextView mExcludeAttachmentTextView;

		/**
		 * Include forwards the ids of every attachment, exclude only those of inline ones, so the
		 * quoted body keeps its images either way.
		 */
		public MailDetailForwardPopWin(Activity activity, View anchor) {
			super(activity, anchor);
			popWinView = layoutInflater.inflate(R.layout.popwin_mail_detail_relay_simple, null);
			containerLayout = (RelativeLayout) popWinView.findViewById(R.id.container_layout);
			containerLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			mIncludeAttachmentTextView = (TextView) popWinView.findViewById(R.id.include_tv);
			mIncludeAttachmentTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					upgradeContactWeightOnRelay();
					long[] quotedMailAttachmentIds = null;
					List<MailAttachment> mailAttachments = mMail.getAttachments();
					if (mailAttachments != null && mailAttachments.size() > 0) {
						quotedMailAttachmentIds = new long[mailAttachments.size()];
						for (int i = 0; i < mailAttachments.size(); i++) {
							quotedMailAttachmentIds[i] = mailAttachments.get(i).getId();
						}
					}
					MailComposeActivity.actionStart(getActivity(), -1, Mail.Type.FORWARD, null, null, null, "Fw: " + mMail.getSubject(), null, null, null, mMail.getId(), quotedMailAttachmentIds);
					dismiss();
				}
			});
			mExcludeAttachmentTextView = (TextView) popWinView.findViewById(R.id.exclude_tv);
			mExcludeAttachmentTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					upgradeContactWeightOnRelay();
					List<MailAttachment> mailAttachments = mMail.getAttachments();
					List<MailAttachment> inlineMailAttachments = new ArrayList<>();
					long[] quotedMailAttachmentIds = null;
					if (mailAttachments != null && mailAttachments.size() > 0) {
						for (MailAttachment mailAttachment : mailAttachments) {
							if (mailAttachment.isInline()) {
								inlineMailAttachments.add(mailAttachment);
							}
						}
					}
					if (inlineMailAttachments != null && inlineMailAttachments.size() > 0) {
						quotedMailAttachmentIds = new long[inlineMailAttachments.size()];
						for (int i = 0; i < inlineMailAttachments.size(); i++) {
							quotedMailAttachmentIds[i] = inlineMailAttachments.get(i).getId();
						}
					}
					MailComposeActivity.actionStart(getActivity(), -1, Mail.Type.FORWARD, null, null, null, "Fw: " + mMail.getSubject(), null, null, null, mMail.getId(), quotedMailAttachmentIds);
					dismiss();
				}
			});

			setContentView(popWinView);
		}
	}

	/**
	 * Raises the sender's contact weight by 3 when forwarding; any exception, such as a mail
	 * without sender, is ignored.
	 */
	private void upgradeContactWeightOnRelay() {
		try {
			String fromEmail = mMailManager.getCurrentMail().getFrom().get(0).getAddress();
			BaseContactManager baseContactManager = BaseContactManager.getInstance();
			baseContactManager.upgradeContactWeight(fromEmail, 3, mMailAccount.getEmail());
		} catch (Exception e) {

		}
	}

	/**
	 * Tell onActivityResult whether the picked directory is for a file already downloaded or one
	 * that must be downloaded first.
	 */
	public static final int REQUEST_CODE_CHOOSE_DIRECTORY_SAVE_DOWNLOADED = 1001;
	public static final int REQUEST_CODE_CHOOSE_DIRECTORY_SAVE_UNDOWNLOAD = 1002;
	/**
	 * Attachment whose menu started the picker; read when the result arrives.
	 */
	private MailAttachment curTouchAttachment;

	/**
	 * Uses the first chosen path. A downloaded attachment is copied at once with a result toast.
	 * Otherwise the row's success action is replaced with a save to that directory and the
	 * download starts, reusing the row's callback and views; if the file turned out to be
	 * downloaded already, only the row hints change.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_CHOOSE_DIRECTORY_SAVE_DOWNLOADED:
				if (resultCode == Activity.RESULT_OK && data != null) {
					String[] filePaths = data.getStringArrayExtra("file_chooses");
					if (filePaths != null && filePaths.length > 0) {
						String directoryPath = filePaths[0];
						saveAttachmentToPath(curTouchAttachment, directoryPath);
					}
				}
				break;
			case REQUEST_CODE_CHOOSE_DIRECTORY_SAVE_UNDOWNLOAD:
				if (resultCode == Activity.RESULT_OK && data != null) {
					String[] filePaths = data.getStringArrayExtra("file_chooses");
					if (filePaths != null && filePaths.length > 0) {
						final String directoryPath = filePaths[0];
						// Copied into a local so the closure keeps this attachment even if another
						// menu sets the field later.
						final MailAttachment touchedAttachment = curTouchAttachment;
						final AttachmentProgressCallback<MailAttachment> progressCallback = attachmentsToDownloadCallback.get(curTouchAttachment.getId());
						AttachmentRowViews rowViews = attachmentsToRowViews.get(curTouchAttachment.getId());
						if (progressCallback != null && rowViews != null) {
							progressCallback.setDownloadAttachmentSuccessCallback(new DownloadAttachmentSuccessCallback() {
								@Override
								public void onDownloadAttachmentSuccess() {
									saveAttachmentToPath(touchedAttachment, directoryPath);
								}
							});
						}
						if (rowViews != null) {
							if (curTouchAttachment.isDownloaded()) {
								rowViews.unDownloadHintImageView.setVisibility(View.GONE);
								rowViews.alreadyDownloadHintTextView.setVisibility(View.VISIBLE);
							} else {
								downloadingAttachments.put(curTouchAttachment.getId(), progressCallback);
								mMailManager.loadAttachment(mMailAccount, mMailFolder, mMail, curTouchAttachment, progressCallback);
								rowViews.progressBar.setProgress(0);
								rowViews.progressBar.setVisibility(View.VISIBLE);
								rowViews.attachmentActionImageView.setImageResource(R.drawable.downloading_cancel);
							}
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * A progress callback with a replaceable action run after a successful download, which lets a
	 * row switch between opening and saving.
	 */
	abstract class AttachmentProgressCallback<T> extends MailProgressCallback<T> {

		DownloadAttachmentSuccessCallback downloadAttachmentSuccessCallback;

		public void setDownloadAttachmentSuccessCallback(DownloadAttachmentSuccessCallback downloadAttachmentSuccessCallback) {
			this.downloadAttachmentSuccessCallback = downloadAttachmentSuccessCallback;
		}
	}

	interface DownloadAttachmentSuccessCallback {

		void onDownloadAttachmentSuccess();
	}

	/**
	 * Shows the more-button guide while the stored guide version is below 3, only in Chinese
	 * locale and portrait. The version is set to 3 either way, so the check runs once.
	 */
	public void showGuideView(View view) {

		if (GlobalPreferences.getFunctionGuideVersion() < 3) {//已经显示过一次 版本大于等于这个
			//中文环境且竖屏时显示引导
			if (MultiLanguageUtil.isSwitchLanguage(Locale.CHINESE) &&
					(!SystemTool.isScreenLand(getActivity()))) {
				mailDetailMoreGuide = new MailDetailMoreGuide();
				mailDetailMoreGuide.show(getActivity(), view);
			}

			GlobalPreferences.setFunctionGuideVersion(3);
		}
	}

	/**
	 * 关闭"更多"引导
	 */
	private void dismissMailDetailMoreView() {
		// Dismisses the guide and clears the field so a second call does nothing.
		if (mailDetailMoreGuide != null) {
			mailDetailMoreGuide.dismiss();
			mailDetailMoreGuide = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The guide is meant for portrait, so turning to landscape closes it.
		if (newConfig.orientation != getResources().getConfiguration().ORIENTATION_PORTRAIT &&
				newConfig.orientation == getResources().getConfiguration().ORIENTATION_LANDSCAPE) {
			dismissMailDetailMoreView();
		}

	}

	/**
	 * Collects the subject (unless it is the placeholder) and every text node of the body in
	 * document order, sends them to translateMulti, and pairs results by index. Each text node
	 * whose text equals a source sentence is replaced, and the page is reloaded. Repeated
	 * sentences collapse into one map entry; UI work is posted to the UI thread.
	 */
	public void translateMail() {
		mTranslateProgressDialog.show();
		mRawSentence.clear();
		mTranslatedSentence.clear();
		final String subject = mSubjectTextView.getText().toString();
		if (!StringUtils.equals(getString(R.string.mc_error_mail_without_subject), subject)) {
			mRawSentence.add(subject);
		}
		Document doc = Jsoup.parse(mMailContent);
		Element body = doc.body();
		collectedRawSentence(body);

		mMailManager.translateMulti(mRawSentence, new MailManager.TranslateMultiCallback() {
			@Override
			public void onResult(List<String> rawSentences, List<String> translatedSentences) {
				// With 3 source sentences and 2 translations the pairing is unreliable, so it is
				// treated as an error.
				if (rawSentences.size() != translatedSentences.size()) {
					onError();
				} else {
					final Map<String, String> sentencesMap = new HashMap<>();
					for (int i = 0; i < rawSentences.size(); i++) {
						sentencesMap.put(rawSentences.get(i), translatedSentences.get(i));
					}

					if (!StringUtils.equals(getString(R.string.mc_error_mail_without_subject), subject)) {
						//主题替换为译文
						runOnUIThread(new Runnable() {
							@Override
							public void run() {
								mSubjectTextView.setText(sentencesMap.get(subject));
							}
						});
					}

					final Document doc = Jsoup.parse(mMailContent);
					Element body = doc.body();
					replaceWithTranslatedMap(body, sentencesMap);
					runOnUIThread(new Runnable() {
						@Override
						public void run() {
							mMailContent = doc.toString();
							mMessageWebView.loadUrl("about:blank");
							mMessageWebView.loadDataWithBaseURL(null, JSoupUtil.getAdjustData(mMailContent), "text/html", "utf-8", null);
						}
					});
					mTranslatedSuccess = true;
					mTranslateProgressDialog.dismiss();
					GlobalPreferences.setUseTranslateCount(GlobalPreferences.getUseTranslateCount() + 1);
				}
			}

			@Override
			public void onError() {
				mTranslatedSuccess = false;
				mTranslateProgressDialog.dismiss();
			}
		});
	}

	/**
	 * Walks the tree depth-first and replaces a text node when its text() is exactly a key. Keys
	 * come from the same text() call in collectedRawSentence, so they match node for node.
	 */
	private void replaceWithTranslatedMap(Node rootNode, Map<String, String> sentenceMap) {
		List<Node> childNodes = rootNode.childNodes();
		for (Node child : childNodes) {
			if (child instanceof TextNode) {
				TextNode tn = (TextNode) child;
				String tnContent = tn.text();
				if (sentenceMap.containsKey(tnContent)) {
					tn.text(sentenceMap.get(tnContent));
				}
			} else {
				replaceWithTranslatedMap(child, sentenceMap);
			}
		}
	}


	/**
	 * Appends every text node in document order, including whitespace-only nodes and repeats, to
	 * mRawSentence.
	 */
	private void collectedRawSentence(Node rootNode) {
		List<Node> childNodes = rootNode.childNodes();
		for (Node child : childNodes) {
			if (child instanceof TextNode) {
				TextNode tn = (TextNode) child;
				mRawSentence.add(tn.text());
			} else {
				collectedRawSentence(child);
			}
		}
	}

	/**
	 * True when every character is ASCII or punctuation, so an empty string is true. "Café" fails
	 * on é, while curly quotes pass as punctuation.
	 */
	private static boolean isEnglishSentence(String sentence) {
		char[] chars = sentence.toCharArray();
		boolean result = true;
		for (int i = 0; i < chars.length; i++) {
			if (!CharUtils.isAscii(chars[i]) && !isPunctuationSymbol(chars[i])) {
				result = false;
				break;
			}
		}
		return result;

	}

	/**
	 * Matches one character against Unicode punctuation or the ASCII punctuation class; the
	 * pattern is compiled on every call.
	 */
	public static boolean isPunctuationSymbol(char symbol) {
		String pattern = "[\\p{P}\\p{Punct}]";
		return Pattern.matches(pattern, String.valueOf(symbol));
	}

	/**
	 * 分享到微信朋友圈
	 */
	private void shareToWeiChatCircle() {
		// Builds a Moments share through the Umeng social SDK with the subtitle string, the
		// account-based title, the app icon and the account's invite link, then posts it.
		UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(getActivity(), "YOUR_WECHAT_APP_ID");
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
		// 设置微信朋友圈分享内容
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent(getString(R.string.share_sub_title));
		// 设置朋友圈title
		circleMedia.setTitle(constructShareTitle());
		circleMedia.setShareImage(getShareImg());
		circleMedia.setTargetUrl(constructInviteBroadcastLink());

		mController.setShareMedia(circleMedia);
		mController.postShare(getActivity(), SHARE_MEDIA.WEIXIN_CIRCLE, null);
	}

	/**
	 * 设置分享标题
	 */
	private String constructShareTitle() {
		// Formats the account's display name into the shared title string.
		return String.format(getString(cn.lormerel.ares.framework.R.string.share_title_new), mMailAccount.getName());
	}

	/**
	 * 构建邮箱邀请的链接,每个邮箱都有自己的一个邀请链接
	 */
	private String constructInviteBroadcastLink() {
		// Appends the account address's suffix and then its prefix, separated by a slash, so each
		// address gets its own invite path.
		return "https://invite.example/invite/" + cn.lormerel.ares.framework.util.StringUtils.getEmailSuffix(mMailAccount.getEmail()) + "/" + cn.lormerel.ares.framework.util.StringUtils.getEmailPrefix(mMailAccount.getEmail());
	}

	/**
	 * 获取分享图片资源
	 */
	private UMImage getShareImg() {
		// Share image comes from the framework's share icon resource.
		UMImage img = new UMImage(getActivity(), cn.lormerel.ares.framework.R.mipmap.icon_share);
		return img;
	}
}
