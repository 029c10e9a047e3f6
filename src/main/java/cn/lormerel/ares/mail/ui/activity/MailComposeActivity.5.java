/*
 * Builds a compose screen's state from the launching intent, any recovered edit state and the
 * current account: recipients, subject, body, signature, attachments and an optional quoted mail.
 * initData merges its sources in a fixed priority: mailto Uri data first, then standard share
 * extras, then the app's own extras, and each later source only fills fields that are still null
 * or empty. Recipients go to a RecipientPrensenter and the view controller, and attachments go to
 * an AttachmentPresenter. HTML is loaded into SummernoteWebview editors that share one interceptor
 * for cid: images. The quoted-mail relation decides which quote views are shown, and every change
 * of relation rebuilds mQuotedMailAttachments.
 */
package cn.lormerel.ares.mail.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.util.ToastUtil;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailAttachment;
import cn.lormerel.ares.mail.model.MailBean;
import cn.lormerel.ares.mail.model.MailFolder;
import cn.lormerel.ares.mail.ui.activity.compose.AttachmentPresenter;
import cn.lormerel.ares.mail.ui.activity.compose.RecipientPrensenter;
import cn.lormerel.ares.mail.ui.view.SummernoteWebview;
import cn.lormerel.ares.mail.util.HtmlConverter;
import cn.lormerel.ares.mail.util.MailToUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

/**
 * initData dereferences recipientPrensenter, attachmentPresenter, recipientViewController,
 * mMailManager and the view fields without null checks, so all of them must be assigned before it
 * runs.
 */
public class MailComposeActivity extends BaseSwipeBackActivity {

	private final static String TAG = MailComposeActivity.class.getSimpleName();

	/** 要回复或转发的邮件 */
	private long mQuotedMailId;
	/** 邮件ID */
	private long mMailId;
	/** 编辑时，附件路径 */
	private String[] mAttPaths;
	/** 主题 */
	private String mSubject;
	/** 收件人 */
	private String[] mTos;
	/** 抄送人 */
	private String[] mCcs;
	/** 密送人 */
	private String[] mBccs;
	/** 通知阅读人 */
	private String[] mNotify;
	/** 内容 */
	private String mContent;
	/** 签名 */
	private String mSignature;
	/*** 要回复或转发的邮件 */
	private Mail mQuotedMail;
	/** 邮件来源：回复，转发等 */
	private Mail.Type mType;
	/** 当前账号 */
	private MailAccount mMailAccount;
	/** 邮件管理者 */
	private MailManager mMailManager;
	/** 邮件发送类型：普通，回复 */
	private SendType mSendType = SendType.Normal;
	/** 主题是否发送邀请 */
	private boolean mSendMailForInvite = false;

	/**
	 * 引用的原文邮件附件
	 */
	private List<MailAttachment> mQuotedMailAttachments = new ArrayList<>();
	private HashMap<Uri, MailAttachment> mQuotedMailNormalAttachments = new HashMap<>();
	/**
	 * Attachments flagged inline are kept apart from the normal ones, so they are never handed to
	 * attachmentPresenter, yet rebuildQuotedAttachment always adds them back.
	 */
	private List<MailAttachment> mQuotedMailInlineAttachments = new ArrayList<>();
	/** 原文邮件关系，默认为无关系：隐藏 */
	public static enum QuotedMailRelation {
		// 引用原文
		Quoted,
		// 不引用原文
		No_Quoted,
		// 编辑原文
		Edit_Quoted_Mail,
		// 隐藏
		Hidden
	}

	/**
	 * Starts as Hidden. initData sets it from the mail type and then from a saved relation, and
	 * quotedMail, notQuotedMail and editQuotedMail change it afterwards.
	 */
	private QuotedMailRelation quotedMailRelation = QuotedMailRelation.Hidden;

	/**
	 * initData sets this to Reply whenever any To address arrives, whatever the mail type.
	 */
	private enum SendType {
		// 普通邮件
		Normal,
		// 回复邮件(收件人已经填上，需要直接跳到正文)
		Reply
	}

	private RecipientPrensenter recipientPrensenter;
	private CheckBox quoteOrgMailCheckBox;
	private EditText notifyRecipientEditText;
	private AutoCompleteTextView toRecipientEditText;
	private SummernoteWebview contentEditWebview;
	private EditText subjectEditText;
	private SummernoteWebview signatureWebview;
	private LinearLayout quoteActionWrapperLinearLayout;
	private TextView editOrgMailTextView;
	private SummernoteWebview quoteMailSummernoteWebView;
	private SummernoteWebview.RequestInterceptor requestInterceptor;

	private AttachmentPresenter attachmentPresenter;

	private MailComposeRecipientViewController recipientViewController;

	/**
	 * 修改通知阅读输入框的提示
	 */
	private void updateNotifyRecipientInputHint() {
		// Posted to the UI thread so callers on other threads can use it; the hint shows only
		// while no notify recipient is selected.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (recipientViewController.getSelectedNotifyRecipient().size() > 0) {
					notifyRecipientEditText.setHint("");
				} else {
					notifyRecipientEditText.setHint(getString(R.string.mc_pls_input_telephone_number));
				}
			}
		});
	}
	
	/**
	 * 初始化引用数据
	 */
	private void initData(Bundle savedInstanceState) {
		Intent intent;
		// A fresh start reads the launching intent. After recreation an empty Intent is used, so
		// only the bundle from recoverEditStatus fills it and the original extras are not applied
		// twice.
		if (savedInstanceState == null) {
			intent = getIntent();
		} else {
			intent = new Intent();
		}
		Bundle editBundle = recoverEditStatus();
		// putExtras overwrites keys with the same name, so recovered edit values win over the
		// launch values.
		if (editBundle != null) {
			intent.putExtras(editBundle);
		}

		String action = intent.getAction();
		// Only VIEW and SENDTO are checked for a mailto: Uri; its fields take priority because
		// every later step fills only fields that are still empty.
		if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SENDTO.equals(action)) {
			Uri data = intent.getData();
			if (data != null && MailToUtil.isMailTo(data)) {
				MailToUtil mailTo = MailToUtil.parse(data);
				mTos = mailTo.getTos();
				mCcs = mailTo.getCcs();
				mBccs = mailTo.getBccs();
				mSubject = mailTo.getSubject();
				mContent = mailTo.getBody();
			}
		}

		/*
		 * 通过第三方应用调用时获取
		 */
		if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)
				|| Intent.ACTION_SENDTO.equals(action) || Intent.ACTION_VIEW.equals(action)) {
			// Share extras fill only what the mailto Uri left empty; for example, mailto:a@b plus
			// EXTRA_SUBJECT "Hi" keeps To from the Uri and takes the subject from the extra.
			if (mTos == null || mTos.length == 0) {
				mTos = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
			}
			if (mCcs == null || mCcs.length == 0) {
				mCcs = intent.getStringArrayExtra(Intent.EXTRA_CC);
			}
			if (mBccs == null || mBccs.length == 0) {
				mBccs = intent.getStringArrayExtra(Intent.EXTRA_BCC);
			}
			if (mSubject == null || mSubject.length() == 0) {
				mSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
			}
			if (mContent == null || mContent.length() == 0) {
				mContent = intent.getStringExtra(Intent.EXTRA_TEXT);
			}
			// 获取消息类型
			String type = intent.getType();
			// 发送单个附件
			if (Intent.ACTION_SEND.equals(action)) {
				Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				// file: Uris that resolve inside this app's data directory are skipped, so a share
				// never attaches this app's own data files.
				if (stream != null && !isPrivateFileUri(stream)) {
					attachmentPresenter.addAttachment(stream, type);
				}
			}
			// 发送多个附件
			else {
				// SEND_MULTIPLE, SENDTO and VIEW all take this branch; when the list extra is
				// absent, nothing is added.
				List<Parcelable> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				if (list != null) {
					for (Parcelable p : list) {
						Uri stream = (Uri) p;
						if (stream != null && !isPrivateFileUri(stream)) {
							attachmentPresenter.addAttachment(stream, type);
						}
					}
				}
			}
		}
		// 草稿箱邮件模式
		mMailId = intent.getLongExtra("mail_id", -1);
		mType = Mail.Type.getTypeByValue(intent.getIntExtra("type", 0));
		
		// The app's own "to" extra is read only when no earlier source supplied To addresses.
		if (mTos == null || mTos.length == 0) {
			mTos = intent.getStringArrayExtra("to");
		}
		if (mTos != null && mTos.length > 0) {
			recipientPrensenter.addToRecipient(mTos, false);
			mSendType = SendType.Reply;
		}
		if (mCcs == null || mCcs.length == 0) {
			mCcs = intent.getStringArrayExtra("cc");
		}
		if (mCcs != null && mCcs.length > 0) {
			recipientPrensenter.addCcRecipient(mCcs, false);
			recipientViewController.showCcRecipientRow();
		}
		if (mBccs == null || mBccs.length == 0) {
			mBccs = intent.getStringArrayExtra("bcc");
		}
		MailAccount mailAccount = mMailManager.getCurrentAccount();
		// When the account Bccs itself, its address is appended unless an exact-string match is
		// already present, so it appears once; for example, Bcc [x@y] with account a@b becomes
		// [x@y, a@b].
		if (mailAccount.isBccSelf()) { // 密送给自己
			List<String> bccList = new ArrayList<String>();
			if (mBccs != null && mBccs.length > 0) {
				for (String bcc : mBccs) {
					bccList.add(bcc);
				}
			}
			String email = mailAccount.getEmail();
			if (!bccList.contains(email)) {
				bccList.add(email);
			}
			mBccs = bccList.toArray(new String[] {});
		}
		if (mBccs != null && mBccs.length > 0) {
			recipientPrensenter.addBccRecipient(mBccs, false);
			recipientViewController.showBccRecipientRow();
		}
		// Notify recipients come only from the "notify" extra, never from mailto or share data.
		mNotify = intent.getStringArrayExtra("notify");
		if (mNotify != null && mNotify.length > 0) {
			recipientPrensenter.addNotifyRecipient(mNotify);
			recipientViewController.showNotifyRecipient();
		}
		
		// The invite flag is set only when the subject comes from the "subject" extra and exactly
		// equals the localized invite subject; a subject from mailto or EXTRA_SUBJECT never sets
		// it.
		if (mSubject == null || mSubject.length() == 0) {
			mSubject = intent.getStringExtra("subject");
			// 是否发送邀请邮件
			if (!StringUtils.isEmpty(mSubject)
					&& StringUtils.equals(getString(R.string.invite_email_subject), mSubject)) {
				mSendMailForInvite = true;
			}
		}
		subjectEditText.setText(mSubject);
		
		if (mContent == null || mContent.length() == 0) {
			mContent = intent.getStringExtra("content");
		}
		// Paths inside the app data directory are skipped unless att_path came in the recovered
		// edit bundle. A path to a missing file produces a toast instead of an attachment.
		mAttPaths = intent.getStringArrayExtra("att_path");
		boolean savedAttPaths = editBundle != null && editBundle.containsKey("att_path");
		if (mAttPaths != null && mAttPaths.length > 0) {
			for (String path : mAttPaths) {
				File file = new File(path);
				if (!savedAttPaths && isPrivateDataFile(file)) {
					continue;
				}
				if (file.exists()) {
					attachmentPresenter.addAttachment(Uri.fromFile(file));
				} else {
					ToastUtil.toast(R.string.mc_error_file_not_exist);
				}
			}
		}
		// Reply, reply-all and forward quote the original by default; every other type hides the
		// quote area.
		switch (mType) {
			case REPLY:
			case REPLY_ALL:
			case FORWARD:
				quotedMailRelation = QuotedMailRelation.Quoted;
				break;
			default:
				quotedMailRelation = QuotedMailRelation.Hidden;
				break;
		}

		// A relation stored in the extras overrides that default, which restores a choice such as
		// Edit_Quoted_Mail.
		QuotedMailRelation _relation = (QuotedMailRelation) intent.getSerializableExtra("quoted_mail_relation");
		if (_relation != null) {
			quotedMailRelation = _relation;
		}
		// Only Quoted checks the box, so No_Quoted and Edit_Quoted_Mail both show it unchecked.
		quoteOrgMailCheckBox.setChecked(quotedMailRelation == QuotedMailRelation.Quoted);
		
		mQuotedMailId = intent.getLongExtra("quoted_mail_id", -1);
		final Mail _mail;
		// A quoted mail id takes precedence over a draft id. Only one of the two mails is loaded,
		// and it is kept in _mail for the image interceptor.
		if (mQuotedMailId != -1) {
			Mail mailMeta = new MailBean();
			mailMeta.setId(mQuotedMailId);
			// 获取正式引用邮件
			try {
				MailFolder currentFolder = mMailManager.getCurrentFolder();
				// getMail fills mailMeta in place. A failure is only logged, which leaves a bean
				// that carries just the id.
				mMailManager.getMail(mMailAccount, currentFolder, mailMeta);
			} catch (Exception e) {
				Log.e(TAG, "MailManager.getMail() failed", e);
			}
			// The quoted mail is used only if it has been downloaded; otherwise a toast is shown,
			// and quotedMailData below stays empty.
			if (mailMeta != null && mailMeta.isDownloaded()) {
				mQuotedMail = mailMeta;
			} else {
				ToastUtil.toast(R.string.mc_mail_compose_quoted_mail_not_found);
			}
			_mail = mailMeta;
		} else {
			Mail mailMeta = null;
			if (mMailId != -1) {
				mailMeta = new MailBean();
				mailMeta.setId(mMailId);
				// 获取草稿邮件
				try {
					MailFolder currentFolder = mMailManager.getCurrentFolder();
					mMailManager.getMail(mMailAccount, currentFolder, mailMeta);
				} catch (Exception e) {
					Log.e(TAG, "MailManager.getMail() failed", e);
				}
			}
			_mail = mailMeta;
		}
		// 将 cid: 图片请求替换为本地附件文件
		requestInterceptor = new SummernoteWebview.RequestInterceptor() {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				if (url.startsWith("cid:")) {
					String cid = url.substring("cid:".length());
					try {
						WebResourceResponse response = null;
						for(MailAttachment att : _mail.getAttachments()) {
							if(cid.equals(att.getCid())) {
								Activity activity = MailComposeActivity.this;
								if(activity != null) {
									MailFolder folder = mMailManager.getFolder(mailAccount, _mail);
									MailAttachment downloaded = mMailManager.getAttachment(
											mMailAccount, 
											folder, 
											_mail, 
											att, 
											null);
									response = new WebResourceResponse(
											"image/*", 
											null, 
											new FileInputStream(new File(downloaded.getPath())));
								}
								break;
							}
						}
						return response;
					} catch (Exception e) {
						// Any failure while fetching or opening the file is logged, and the
						// request falls through to return null.
						Log.e("xxx", "shouldInterceptRequest() failed", e);
					}
				}
				return null;
			}
		};

		// Only the attachment ids listed in the extra are taken from the quoted mail, in the
		// extra's order; ids not found in the mail are ignored.
		mQuotedMailAttachments = new ArrayList<>();
		long[] _quotedAtts = intent.getLongArrayExtra("quoted_mail_attachment_id");
		if (mQuotedMail != null && _quotedAtts != null && _quotedAtts.length > 0) {
			for (long attachemntId : _quotedAtts) {
				for (MailAttachment attachment : mQuotedMail.getAttachments()) {
					if (attachment.getId() == attachemntId) {
						mQuotedMailAttachments.add(attachment);
						break;
					}
				}
			}
		}

		// Inline attachments stay out of the visible list, while the normal ones are handed to
		// attachmentPresenter so they appear as regular attachments.
		mQuotedMailInlineAttachments = filterInlineAttachment(mQuotedMailAttachments);
		mQuotedMailNormalAttachments = filterNormalAttachment(mQuotedMailAttachments);

		for (MailAttachment mailAttachment : mQuotedMailNormalAttachments.values()) {
			attachmentPresenter.addAttachment(mailAttachment);
		}

		// 设置编辑内容
		if (StringUtils.isNotEmpty(mContent)) {
			contentEditWebview.setHTML(mContent, true, requestInterceptor);
		}
		// 设置签名
		mSignature = intent.getStringExtra("signature");
		// The signature falls back in this order: the intent extra, the account signature, the
		// global signature, and finally the default HTML resource. Each step runs only while the
		// previous one left the signature empty.
		if (StringUtils.isNotEmpty(mSignature)) {
			signatureWebview.setHTML(mSignature, true, requestInterceptor);
		} else {
			if (mSignature == null || mSignature.length() == 0) {
				mSignature = HtmlConverter.textToHtmlSimple(mailAccount.getSignature());
				signatureWebview.setHTML(mSignature, true, requestInterceptor);
			}
			if (mSignature == null || mSignature.length() == 0) {
				mSignature = HtmlConverter.textToHtmlSimple(GlobalPreferences.getMailGlobalSign());
				signatureWebview.setHTML(mSignature, true, requestInterceptor);
			}
			if (mSignature == null || mSignature.length() == 0) {
				mSignature = LormeRelApplication.getInstance().getString(R.string.mc_mail_compose_default_signature_html);
				signatureWebview.setHTML(mSignature, true, requestInterceptor);
			}
		}
		signatureWebview.enable();
		signatureWebview.setMailComposeActivity(this);

		String quotedMailData = "";
		if (mQuotedMail != null) {
			// The quote is the generated header followed by the mail HTML after removeHref. Any
			// notifynums="..." attribute is then stripped; for example, <pre notifynums="123">
			// becomes <pre >.
			quotedMailData = HtmlConverter.getQuotedMailHtmlHeader(this, mQuotedMail) + removeHref(mQuotedMail.getHtml());
			String preTagNotifyAttrReg = "notifynums=\"(\\S*)\"";
			quotedMailData = quotedMailData.replaceAll(preTagNotifyAttrReg, "");
		}
		// Edit_Quoted_Mail reuses the user's earlier edited quote from the extras instead of
		// rebuilding it from the mail, and loads it as editable.
		String editedQuotedMailData = intent.getStringExtra("edited_org_mail");

		// Each case loads the quote view and then calls the matching mode method, which also
		// rebuilds mQuotedMailAttachments. Hidden only hides the action row and leaves that list
		// as built above.
		switch (quotedMailRelation) {
			case Quoted:
				quoteMailSummernoteWebView.setHTML(quotedMailData, false, requestInterceptor);
				quotedMail();
				break;
			case No_Quoted:
				quoteMailSummernoteWebView.setHTML(quotedMailData, false, requestInterceptor);
				notQuotedMail();
				break;
			case Edit_Quoted_Mail:
				quoteMailSummernoteWebView.setHTML(editedQuotedMailData, true, requestInterceptor);
				editQuotedMail();
				break;
			case Hidden:
				quoteActionWrapperLinearLayout.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Returns true only for a file: Uri whose path lies inside the app data directory; content:
	 * and other schemes always return false.
	 */
	private boolean isPrivateFileUri(Uri uri) {
		return "file".equalsIgnoreCase(uri.getScheme()) && uri.getPath() != null
				&& isPrivateDataFile(new File(uri.getPath()));
	}

	/**
	 * Canonical paths resolve ".." and symlinks before the comparison, so dataDir/../x is judged
	 * outside. Appending File.separator keeps a sibling such as dataDir2 from matching the prefix.
	 * If a path cannot be resolved, the file is treated as private.
	 */
	private boolean isPrivateDataFile(File file) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Null or empty html is returned unchanged. Otherwise, two exact anchor tags, matched as
	 * regular expressions, lose their href, so the label stays but the link is dropped.
	 */
	private String removeHref(String html) {
		if (TextUtils.isEmpty(html)) {
			return html;
		}
		return html.contains("href") ? html.replaceAll("<a href=\"http://mailapp.example\">信使</a>", "<a>信使</a>").replaceAll("<a href=\"http://mailapp.example\">PostTalk</a>", "<a>PostTalk</a>") : html;
	}

	/**
	 * 引用原文
	 */
	private void quotedMail() {
		// Shows the action row, the edit link and the read-only quote view, then refills the
		// quoted attachment list.
		quotedMailRelation = QuotedMailRelation.Quoted;
		quoteActionWrapperLinearLayout.setVisibility(View.VISIBLE);
		editOrgMailTextView.setVisibility(View.VISIBLE);
		quoteMailSummernoteWebView.setVisibility(View.VISIBLE);
		quoteMailSummernoteWebView.disable();
		rebuildQuotedAttachment();
	}

	/**
	 * 不引用原文
	 */
	private void notQuotedMail() {
		// Keeps the action row visible so quoting can be switched back on, but hides the quote
		// view and its edit link; quoted attachments are still rebuilt in full.
		quotedMailRelation = QuotedMailRelation.No_Quoted;
		quoteActionWrapperLinearLayout.setVisibility(View.VISIBLE);
		editOrgMailTextView.setVisibility(View.GONE);
		quoteMailSummernoteWebView.setVisibility(View.GONE);
		quoteMailSummernoteWebView.disable();
		rebuildQuotedAttachment();
	}

	/**
	 * 编辑引用原文
	 */
	private void editQuotedMail() {
		// Hides the action row and makes the quote view editable.
		quotedMailRelation = QuotedMailRelation.Edit_Quoted_Mail;
		quoteActionWrapperLinearLayout.setVisibility(View.GONE);
		quoteMailSummernoteWebView.setVisibility(View.VISIBLE);
		quoteMailSummernoteWebView.enable();
		rebuildQuotedAttachment();
	}

	/**
	 * 删除引用邮件的普通附件
	 */
	private void removeQuotedNormalAttachment(Uri uri) {
		mQuotedMailNormalAttachments.remove(uri);
		rebuildQuotedAttachment();
	}

	/**
	 * 重新构造引用邮件附件
	 */
	private void rebuildQuotedAttachment() {
		// Refills the same list object rather than replacing it. Normal attachments come first, in
		// HashMap iteration order, followed by the inline ones.
		mQuotedMailAttachments.clear();
		mQuotedMailAttachments.addAll(mQuotedMailNormalAttachments.values());
		mQuotedMailAttachments.addAll(mQuotedMailInlineAttachments);
	}

	private HashMap<Uri, MailAttachment> filterNormalAttachment(List<MailAttachment> attachments) {
		HashMap<Uri, MailAttachment> normalAttachments = new HashMap<Uri, MailAttachment>();
		if (attachments != null) {
			for (MailAttachment attachment : attachments) {
				// A second attachment with the same id maps to the same Uri key and overwrites the
				// earlier entry.
				if (!attachment.isInline()) {
					normalAttachments.put(Uri.parse("quoted_attachment://" + attachment.getId()), attachment);
				}
			}
		}
		return normalAttachments;
	}

	private List<MailAttachment> filterInlineAttachment(List<MailAttachment> attachments) {
		List<MailAttachment> inlineAttachments = new ArrayList<MailAttachment>();
		if (attachments != null) {
			for (MailAttachment attachment : attachments) {
				if (attachment.isInline()) {
					inlineAttachments.add(attachment);
				}
			}
		}
		return inlineAttachments;
	}

	private void adjustFocuse() {
		// new Handler() binds to the calling thread's Looper, so this method must run on a thread
		// that has one.
		Handler handler = new Handler();
		// After 500 ms, focus moves to the body editor if a To recipient is already selected, and
		// to the To field otherwise.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (recipientViewController.getSelectedToRecipient().size() > 0) {
					recipientViewController.clearAllRecipientFocus();
					contentEditWebview.requestFocus();
				} else {
					toRecipientEditText.requestFocus();
				}
			}
		}, 500);
	}

}
