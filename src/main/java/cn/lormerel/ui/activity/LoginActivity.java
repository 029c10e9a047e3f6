/*
 * Drives the sign-in screen set up by AccountLoginActivity, choosing between a workspace login and
 * a mail login and routing the outcome. actionLogin either runs an OAuth flow directly for the
 * "gmail.com" choice or starts this screen for a result; initView reads the extras and initData
 * builds the shared progress dialog. The login and reLogin overrides record the account in
 * mAccount, show the progress dialog, and end either in loginSuccess or in a failure dialog.
 * loginSuccess hands the account to LoginHelper, opens MainActivity and finishes. A failed mail
 * login can open ServerSettingActivity, whose result retries the login with the entered IMAP/SMTP
 * settings.
 */
package cn.lormerel.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.lormerel.LoginHelper;
import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.account.http.callback.GetWorkspaceParamsCallback;
import cn.lormerel.ares.account.http.callback.VerifyEisCallback;
import cn.lormerel.ares.account.ui.activity.AccountLoginActivity;
import cn.lormerel.ares.auth.AuthApi;
import cn.lormerel.ares.auth.AuthCallback;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.util.TimeUtils;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.image.StringUtil;
import cn.lormerel.ares.framework.util.DialogHelper;
import cn.lormerel.ares.framework.util.StringUtils;
import cn.lormerel.ares.framework.util.ToastUtil;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailAccountBean;
import cn.lormerel.ares.mail.ui.activity.ServerSettingActivity;
import cn.lormerel.chat.keyboard.util.KeyboardUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

public class LoginActivity extends AccountLoginActivity {

	private static String SELECT_EMAIL = "select_email";
	private static String EXTRA_EMAIL = "email";
	/**
	 * Request code for ServerSettingActivity; onActivityResult matches it before retrying with the
	 * returned settings.
	 */
	private static int REQUEST_CONDE_SERVER_SETTING = 1001;
	/**
	 * Public request code under which actionLogin starts this screen, so the caller can tell this
	 * result apart in its own onActivityResult.
	 */
	public static final int REQUEST_CODE_FROM_RELOGIN = 1002;

	private Account mAccount;// 当前正在登录的账号
	private MailManager mMailManager;

	/**
	 * Single non-cancelable progress dialog built once in initData; success and failure paths
	 * dismiss it, so login, reLogin and onActivityResult rely on initData having run first.
	 */
	private MaterialDialog mMaterialProgressDialog;
	private MaterialDialog.Builder mMaterialProgressDialogBuilder;
	private ChatController mChatController;

	/**
	 * Shorthand with no prefilled email, so initView treats the screen as a fresh login rather
	 * than a re-login.
	 */
	public static void actionLogin(Activity context, String selectEmail) {
		actionLogin(context, selectEmail, null);
	}

	/**
	 * Picks the sign-in route from selectEmail: the "gmail.com" value skips this screen and
	 * authorizes through AuthApi, while any other value, null included, opens LoginActivity for a
	 * result and passes the email to prefill.
	 */
	public static void actionLogin(Activity context, String selectEmail, String email) {
		if ("gmail.com".equals(selectEmail)) {
			AuthApi.getInstance(context).auth(context, new AuthCallback() {
				@Override
				public void onSuccess(String email, String refreshToken, String code) {
					// The OAuth result must carry a valid email; otherwise a toast is shown and
					// the user goes back to the provider picker.
					if (StringUtils.isEmail(email)) {
						Account account = new Account(LormeRelApplication.getInstance(), email);
						// The refresh token is stored as the password and the code as the auth
						// code, since the IMAP and SMTP settings below use XOAUTH2 authentication.
						account.setPassword(refreshToken);
						account.setAuthCode(code);
						MailAccount mailAccount = new MailAccountBean(account);
						mailAccount.setImap("oauth-gateway.example", email, 9001, MailAccount.Security.SSL, MailAccount.AuthType.XOAUTH2);
						mailAccount.setSmtp("oauth-gateway.example", email, 9002, MailAccount.Security.SSL, MailAccount.AuthType.XOAUTH2);
						mailAccount.setFolders("INBOX", "\u5f85\u53d1\u9001", null, null, null, null);
						// Registers the account and opens MainActivity right away, with no
						// progress dialog and no EIS verification, unlike the mail path.
						LoginHelper.accountLoginSuccess(mailAccount, account);
						MainActivity.actionMain(context, true);
					} else {
						ToastUtil.toast(R.string.ac_login_authorization_no_email);
						SelectEmailActivity.actionSelectEmail(context);
					}
				}

				@Override
				public void onFailure(String msg) {
					ToastUtil.toast(R.string.ac_login_authorization_incompleted);
					SelectEmailActivity.actionSelectEmail(context);
				}
			});
		} else {
			// Any other choice opens this screen through startActivityForResult with
			// REQUEST_CODE_FROM_RELOGIN; initView reads both extras back.
			Intent i = new Intent(context, LoginActivity.class);
			i.putExtra(SELECT_EMAIL, selectEmail);
			i.putExtra(EXTRA_EMAIL, email);
			context.startActivityForResult(i, REQUEST_CODE_FROM_RELOGIN);
		}
	}

	@Override
	public void initView() {
		super.initView();
		// mJoinType is the provider value chosen earlier; null is allowed and only skips the
		// provider-specific UI below.
		mJoinType = getIntent().getStringExtra(SELECT_EMAIL);
		mOutEmail = getIntent().getStringExtra(EXTRA_EMAIL);
		// A non-empty email extra means a re-login: the field is prefilled, and isRelogin makes
		// workspaceLogin set RESULT_OK for the caller.
		if (!StringUtil.isEmpty(mOutEmail)) {
			mEmailView.setText(mOutEmail);
			isRelogin = true;
		}
		initTitleView(mJoinType);
		initSelectEmailAutoCompleteTvData(mJoinType);

		// For "qq.com" the auth-based flow is switched off and the plain form shown; for
		// "netease.com" an extra link opens the dedicated login screen.
		if (mJoinType != null && mJoinType.equals("qq.com")) {
			mQQAuthLogin = false;
			showNormalLoginUI();
		} else if (mJoinType != null && mJoinType.equals("netease.com")) {
			mNeteaseAuthTextView.setVisibility(View.VISIBLE);
			mNeteaseAuthTextView.setOnClickListener(v -> {
				String email = mEmailView.getEditableText().toString();
				// The link first rejects an email that already has a stored account, then requires
				// isNeteaseMail to accept it before leaving this screen.
				if (mAccountManager.isAccountExist(email)) {
					Toast.makeText(LoginActivity.this, getString(R.string.ac_logined), Toast.LENGTH_LONG).show();
				} else if (isNeteaseMail(email)) {
					gotoNeteaseMailLogin(email);
				} else {
					ToastUtil.toast(R.string.netease_login_plz_input_right_netease_email);
				}
			});
		}
	}

	@Override
	public void initData() {
		super.initData();

		mMailManager = MailManager.getInstance(this);
		// The dialog is built from the fetched builder; being non-cancelable keeps the user here
		// until a callback dismisses it.
		mMaterialProgressDialogBuilder = DialogHelper.getInstance().getMaterialProgressDialogBuilder(this, getString(R.string.logining), true);
		mChatController = ChatController.getInstance(this);
		mMaterialProgressDialog = mMaterialProgressDialogBuilder.build();
		mMaterialProgressDialog.setCancelable(false);

	}

	@Override
	public void login(Account newAccount, int loginType) {
		// mAccount is set before any callback runs, since loginSuccess and the server-setting
		// retry both read it.
		mAccount = newAccount;
		mChatController.checkUserAuth(null);
		mMaterialProgressDialog.show();

		// Any loginType other than WORKSPACE_LOGIN is treated as a mail login.
		if (loginType == WORKSPACE_LOGIN) {
			workspaceLogin(mAccount);
		} else {
			mailLogin(mAccount);
		}
	}

	@Override
	public void reLogin(Account newAccount, int loginType) {
		mAccount = newAccount;
		// On re-login only the workspace type starts a request; for any other type this method
		// just stores the account.
		if (loginType == WORKSPACE_LOGIN) {
			mMaterialProgressDialog.show();
			workspaceLogin(mAccount);
		}
	}

	/**
	 * 工作空间登录
	 *
	 * @param newAccount
	 */
	private void workspaceLogin(Account newAccount) {
		// 工作空间 agent 登陆
		newAccount.setMailUser(false);
		// Marks the account as non-mail, then asks AccountManager for workspace parameters; the
		// callback replaces mAccount with the account it returns, so loginSuccess saves that
		// returned instance.
		AccountManager.getInstance(this).getWorkspaceParams(newAccount, new GetWorkspaceParamsCallback() {
			@Override
			public void onSuccess(Account account) {
				mAccount = account;
				// loginSuccess() dismisses the dialog and calls finish(), so the branch below sets
				// the activity result for a re-login caller before it runs.
				if (isRelogin) {
					if (mMaterialProgressDialog != null) {
						mMaterialProgressDialog.dismiss();
					}
					// Looks the account up by the prefilled email, not by the returned account;
					// for example, a re-login whose email has no stored account gets no RESULT_OK,
					// and in either case loginSuccess still runs after this block.
					Account account1 = AccountManager.getInstance(LoginActivity.this).getAccountByEmail(mOutEmail);
					// RESULT_OK is set only if the re-logged email resolves to a stored
					// account.
					if (null != account1) {
						setResult(RESULT_OK, new Intent());
						finish();
					}
				}
				loginSuccess();
			}

			@Override
			public void onFailed(Account account, int code, String errorMsg) {
				// A workspace failure always ends in the dialog whose positive button opens login
				// help.
				mMaterialProgressDialog.dismiss();
				showLoginFaliedDialog(code, errorMsg);
			}
		});
	}

	/**
	 * Builds the workspace failure dialog from the shared dialog_login layout: a fixed main tip,
	 * the provider tip hidden, the server's errorMsg in the log line, and get-help and cancel
	 * buttons.
	 */
	private void showLoginFaliedDialog(int code, String errorMsg) {
		View contentView = getLayoutInflater().inflate(R.layout.dialog_login, null);
		TextView mainTip = contentView.findViewById(R.id.main_tip_tv);
		TextView neteaseTip = contentView.findViewById(R.id.netease_tip_tv);
		TextView errorLog = contentView.findViewById(R.id.error_log_tv);

		String dialogTitle = getString(R.string.dialog_login_failed_title);
		String sureLabel = getString(R.string.dialog_login_failed_get_help);
		String cancleLabel = getString(R.string.dialog_cancel);
		mainTip.setText(getString(R.string.login_35oa_crm_failed));
		neteaseTip.setVisibility(View.GONE);
		errorLog.setText(errorMsg);
		DialogHelper.getInstance().getCustomViewDialog(this, contentView, dialogTitle, sureLabel, cancleLabel,
				(dialog, which) -> loginHelp(), (dialog, which) -> dialog.dismiss()).show();
	}

	/**
	 * 邮件登陆
	 *
	 * @param newAccount
	 */
	private void mailLogin(Account newAccount) {
		// MailManager drives the mail login through three hooks: one to fill in server settings,
		// plus a failure outcome and a success outcome.
		mMailManager.login(newAccount, new MailManager.LoginProcessController() {

			@Override
			public void onLoginFail(MailAccount mailAccountLoginTemp) {
				if (mMaterialProgressDialog != null) {
					mMaterialProgressDialog.dismiss();
				}
				loginFail(mailAccountLoginTemp);
			}

			@Override
			public void onLoginSuccess(MailAccount mailAccount) {
				// A mail login is not complete until verifyEis passes, so the progress dialog
				// stays up here and is dismissed later by loginSuccess or the verification failure
				// paths.
				verifyEis(mailAccount, newAccount);

			}

			@Override
			public void setImapSmtpSetting(MailAccount mailAccountLoginTemp) {
				// The first attempt takes server settings from LoginHelper; the retry in
				// onActivityResult supplies user-entered ones instead.
				LoginHelper.fetchServerSetting(mailAccountLoginTemp);
			}
		});
	}

	/**
	 * Second check after a mail login succeeds: only verifyPass completes the login, while
	 * forbidLogin and onError dismiss the progress dialog and show a help-only dialog.
	 */
	private void verifyEis(MailAccount mailAccount, Account account) {
		AccountManager.getInstance(LoginActivity.this).verifyEis(account, new VerifyEisCallback() {
			@Override
			public void verifyPass() {
				loginSuccess(mailAccount);

			}

			@Override
			public void forbidLogin(String errorTip) {
				if (mMaterialProgressDialog != null) {
					mMaterialProgressDialog.dismiss();
				}
				// A null or empty tip from the server falls back to the generic forbidden-login
				// message.
				String s = TextUtils.isEmpty(errorTip) ? LoginActivity.this.getApplicationContext().getString(R.string.account_forbid_login) : errorTip;
				showDialog(s);
			}

			@Override
			public void onError() {
				if (mMaterialProgressDialog != null) {
					mMaterialProgressDialog.dismiss();
				}
				showDialog(LoginActivity.this.getApplicationContext().getString(R.string.verify_permission_error));
			}
		});
	}

	/**
	 * Workspace path: there is no MailAccount, so null is passed on to LoginHelper.
	 */
	private void loginSuccess() {
		loginSuccess(null);
	}

	/**
	 * Marks mAccount authenticated before handing it to LoginHelper, then opens MainActivity; the
	 * dialog is dismissed before finish() so it is not left attached to a finishing activity.
	 */
	private void loginSuccess(MailAccount mailAccountLoginTemp) {
		mAccount.setAuthenticated(true);
		LoginHelper.accountLoginSuccess(mailAccountLoginTemp, mAccount);
		MainActivity.actionMain(LoginActivity.this, true);
		Log.i("LormeRel", "loginSuccessTime == > " + TimeUtils.DateFormatYMDHMSSSS.format(new Date(System.currentTimeMillis())));
		if (mMaterialProgressDialog != null) {
			mMaterialProgressDialog.dismiss();
		}
		finish();
	}



	/**
	 * Dismisses the dialog, then picks one of two failure dialogs by the failed email; both are
	 * built inside runOnUiThread so they are shown on the UI thread whatever thread delivered the
	 * callback.
	 */
	private void loginFail(MailAccount mailAccountLoginTemp) {
		mMaterialProgressDialog.dismiss();
		String email = mailAccountLoginTemp.getEmail();
		// Addresses that neither isQQMail nor isNeteaseMail accepts are offered manual IMAP/SMTP
		// settings, which start ServerSettingActivity.
		if (!isQQMail(email)
				&& !isNeteaseMail(email)) {
			runOnUiThread(() -> {
				View contentView = getLayoutInflater().inflate(R.layout.dialog_login, null);
				TextView mainTip = contentView.findViewById(R.id.main_tip_tv);
				TextView neteaseTip = contentView.findViewById(R.id.netease_tip_tv);
				TextView errorLog = contentView.findViewById(R.id.error_log_tv);
				mainTip.setText(mMailManager.getCurrentLoginMainTip());
				neteaseTip.setVisibility(View.GONE);
				errorLog.setText(mMailManager.getCurrentValidateError());
				MaterialDialog dialog = new MaterialDialog.Builder(this)
						.title(getString(R.string.dialog_login_failed_title))
						.customView(contentView, true)
						.positiveText(getString(R.string.dialog_login_failed_imap_smtp_settings))
						.onPositive((dialog1, which) -> customServerSetting(mailAccountLoginTemp))
						.negativeText(getString(R.string.dialog_login_failed_get_help))
						.onNegative((dialog1, which) -> loginHelp())
						.build();
				dialog.setCancelable(true);
				dialog.show();
			});
		} else {
			runOnUiThread(() -> {
				View contentView = getLayoutInflater().inflate(R.layout.dialog_login, null);
				TextView mainTip = contentView.findViewById(R.id.main_tip_tv);
				TextView neteaseTip = contentView.findViewById(R.id.netease_tip_tv);
				TextView errorLog = contentView.findViewById(R.id.error_log_tv);
				mainTip.setText(mMailManager.getCurrentLoginMainTip());
				// Only addresses accepted by isNeteaseMail show the extra tip; the others hide it.
				if (isNeteaseMail(email)) {
					neteaseTip.setText(R.string.dialog_login_failed_netease_tip);
				} else {
					neteaseTip.setVisibility(View.GONE);
				}
				errorLog.setText(mMailManager.getCurrentValidateError());
				MaterialDialog dialog = new MaterialDialog.Builder(this)
						.title(getString(R.string.dialog_login_failed_title))
						.customView(contentView, true)
						.positiveText(getString(R.string.dialog_login_failed_get_auth_code))
						.onPositive((dialog1, which) -> {
							// Opens the login screen matching the address's provider so the user
							// can obtain an auth code.
							if (isQQMail(email)) {
								gotoQQMailLogin(email);
							} else if (isNeteaseMail(email)) {
								gotoNeteaseMailLogin(email);
							} else {
								dialog1.dismiss();
							}
						})
						.negativeText(getString(R.string.dialog_login_failed_get_help))
						.onNegative((dialog12, which) -> loginHelp())
						.build();
				dialog.setCancelable(true);
				dialog.show();
			});
		}
	}

	/**
	 * Help-only dialog used by the EIS checks: no positive button, and the error log line is
	 * hidden.
	 */
	private void showDialog(String mainTipStr) {
		View contentView = getLayoutInflater().inflate(R.layout.dialog_login, null);
		TextView mainTip = contentView.findViewById(R.id.main_tip_tv);
		TextView neteaseTip = contentView.findViewById(R.id.netease_tip_tv);
		TextView errorLog = contentView.findViewById(R.id.error_log_tv);
		mainTip.setText(mainTipStr);
		neteaseTip.setVisibility(View.GONE);
		errorLog.setVisibility(View.GONE);
		MaterialDialog dialog = new MaterialDialog.Builder(this)
				.title(getString(R.string.dialog_login_failed_title))
				.customView(contentView, true)
				.negativeText(getString(R.string.dialog_login_failed_get_help))
				.onNegative((dialog1, which) -> loginHelp())
				.build();
		dialog.setCancelable(true);
		dialog.show();
	}

	@Override
	public void loginHelp() {
		MobclickAgent.onEvent(this, "login_help");
		KeyboardUtils.closeSoftKeyboard(this);
		String loginFailedEmail = mEmailView.getText().toString();
		LoginHelper.loginHelper(this,loginFailedEmail);
	}

	@Override
	protected void gotoQQMailLogin(String qq) {
		Intent intent = new Intent(this, QQLoginNormalActivity.class);
		intent.putExtra("intent_key_qq", qq);
		startActivity(intent);
	}

	private void gotoNeteaseMailLogin(String email) {
		Intent intent = new Intent(this, NetEaseLoginActivity.class);
		intent.putExtra("intent_key_email", email);
		startActivity(intent);
	}

	/**
	 * Copies each server setting of the failed account into extras, so the settings screen starts
	 * from the values that just failed; its result returns under REQUEST_CONDE_SERVER_SETTING.
	 */
	private void customServerSetting(MailAccount mailAccount) {
		Intent intent = new Intent(this, ServerSettingActivity.class);
		intent.setAction(ServerSettingActivity.INTENT_ACTION_LOGIN_SERVER_SETTING);
		intent.putExtra(ServerSettingActivity.EXTRA_ARG_KEY_EMAIL, mailAccount.getEmail());
		intent.putExtra(ServerSettingActivity.EXTRA_ARG_KEY_ACCOUNT, mailAccount.getImapUser());
		intent.putExtra(ServerSettingActivity.EXTRA_ARG_KEY_PASSWORD, mailAccount.getPassword());
		intent.putExtra(ServerSettingActivity.EXTRA_ARG_KEY_IMAP_HOST, mailAccount.getImapServer());
		intent.putExtra(ServerSettingActivity.EXTRA_ARG_KEY_IMAP_PORT, mailAccount.getImapPort());
		intent.putExtra(ServerSettingActivity.EXTRA_ARG_KEY_IMAP_SECURITY, mailAccount.getImapSecurity().getValue());
		intent.putExtra(ServerSettingActivity.EXTRA_ARG_KEY_IMAP_AUTH_TYPE, mailAccount.getImapAuthType().getValue());
		intent.putExtra(ServerSettingActivity.EXTRA_ARG_KEY_SMTP_HOST, mailAccount.getSmtpServer());
		intent.putExtra(ServerSettingActivity.EXTRA_ARG_KEY_SMTP_PORT, mailAccount.getSmtpPort());
		intent.putExtra(ServerSettingActivity.EXTRA_ARG_KEY_SMTP_SECURITY, mailAccount.getSmtpSecurity().getValue());
		intent.putExtra(ServerSettingActivity.EXTRA_ARG_KEY_SMTP_AUTH_TYPE, mailAccount.getSmtpAuthType().getValue());
		startActivityForResult(intent, REQUEST_CONDE_SERVER_SETTING);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

		// Only an OK result from the server-setting screen that carries data triggers a retry; any
		// other result is ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CONDE_SERVER_SETTING) {
				if (data != null) {
					String imapHost = data.getStringExtra(ServerSettingActivity.EXTRA_KEY_IMAP_HOST);
					String imapUser = data.getStringExtra(ServerSettingActivity.EXTRA_KEY_IMAP_USERNAME);
					String imapPassword = data.getStringExtra(ServerSettingActivity.EXTRA_KEY_IMAP_PASSWORD);
					// Defaults apply when an extra is missing: IMAP port 993, SMTP port 465,
					// security 2 and auth type 0, with security and auth values decoded by
					// parseValue below.
					int imapPort = data.getIntExtra(ServerSettingActivity.EXTRA_KEY_IMAP_PORT, 993);
					int imapSecurity = data.getIntExtra(ServerSettingActivity.EXTRA_KEY_IMAP_SECURITY, 2);
					int imapAuthType = data.getIntExtra(ServerSettingActivity.EXTRA_KEY_IMAP_AUTH_TYPE, 0);

					String smtpHost = data.getStringExtra(ServerSettingActivity.EXTRA_KEY_SMTP_HOST);
					String smtpUser = data.getStringExtra(ServerSettingActivity.EXTRA_KEY_SMTP_USERNAME);
					String smtpPassword = data.getStringExtra(ServerSettingActivity.EXTRA_KEY_SMTP_PASSWORD);
					int smtpPort = data.getIntExtra(ServerSettingActivity.EXTRA_KEY_SMTP_PORT, 465);
					int smtpSecurity = data.getIntExtra(ServerSettingActivity.EXTRA_KEY_SMTP_SECURITY, 2);
					int smtpAuthType = data.getIntExtra(ServerSettingActivity.EXTRA_KEY_SMTP_AUTH_TYPE, 0);

					mMaterialProgressDialog.show();

					// Retries with the same mAccount, but this controller fills the server
					// settings from the returned extras instead of calling
					// LoginHelper.fetchServerSetting.
					mMailManager.login(mAccount, new MailManager.LoginProcessController() {
						@Override
						public void onLoginFail(MailAccount mailAccountLoginTemp) {
							// loginFail dismisses the progress dialog itself.
							loginFail(mailAccountLoginTemp);
						}

						@Override
						public void onLoginSuccess(MailAccount mailAccountLoginTemp) {
							verifyEis(mailAccountLoginTemp, mAccount);
						}

						@Override
						public void setImapSmtpSetting(MailAccount mailAccountLoginTemp) {
							mailAccountLoginTemp.setImap(imapHost, imapUser, imapPort,
									MailAccount.Security.parseValue(imapSecurity),
									MailAccount.AuthType.parseValue(imapAuthType));
							mailAccountLoginTemp.setSmtp(smtpHost, smtpUser, smtpPort,
									MailAccount.Security.parseValue(smtpSecurity),
									MailAccount.AuthType.parseValue(smtpAuthType));
							// One password serves both servers: the IMAP one unless it is blank
							// (null, empty or whitespace only), otherwise the SMTP one.
							mailAccountLoginTemp.setPassword(
									!org.apache.commons.lang3.StringUtils.isBlank(imapPassword) ? imapPassword : smtpPassword);
						}
					});
				}
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Prefilled email from the EXTRA_EMAIL extra; non-empty marks a re-login, and onBackPressed
	 * uses it to choose where to go.
	 */
	private String mOutEmail;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
		// A fresh login returns to the provider picker on back; a re-login only closes this
		// screen.
		if (StringUtil.isEmpty(mOutEmail)) {
			SelectEmailActivity.actionSelectEmail(this);
		}
	}

}
