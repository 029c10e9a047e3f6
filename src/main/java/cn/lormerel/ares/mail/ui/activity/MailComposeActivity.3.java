/*
 * Runs the mail compose screen. onCreate picks an account, falling back to the default account or
 * sending the user to account selection, and checks that the account can send mail. It then wires
 * the recipient and attachment presenters, fills the views and, after a delay, snapshots a freshly
 * built draft into mOrgMail. Leaving by back press or swipe goes through shouldNotifySaveDraft,
 * which compares a newly built draft with that snapshot and either finishes or offers to save to
 * the Drafts folder. The Summernote editors push their formatting state into
 * updateSummernoteButtonsState, which is mirrored onto the toolbar checkboxes on the UI thread.
 */
package cn.lormerel.ares.mail.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.util.SystemTool;
import cn.lormerel.ares.framework.util.ToastUtil;
import cn.lormerel.ares.framework.view.swipeback.SwipeBackLayout;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.core.MailProgressCallback;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailAccountBean;
import cn.lormerel.ares.mail.model.MailBean;
import cn.lormerel.ares.mail.model.MailFolder;
import cn.lormerel.ares.mail.ui.activity.compose.AttachmentPresenter;
import cn.lormerel.ares.mail.ui.activity.compose.RecipientPrensenter;
import cn.lormerel.ares.mail.ui.dialog.DialogApi;
import cn.lormerel.ares.mail.ui.view.SummernoteWebview;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;

public class MailComposeActivity extends BaseSwipeBackActivity {
	private MailManager mMailManager;
	private LayoutInflater layoutInflater;

	/******************* SUMMERNOTE PLACE *********************/
	private LinearLayout fontColorsWrapperLayout;
	private RelativeLayout fontSizesWrapperLayout;
	private RelativeLayout fontSizeLayout;
	private RelativeLayout fontColorLayout;
	private CheckBox boldCheckbox;
	private CheckBox alignCenterCheckbox;
	private CheckBox unorderListCheckbox;

	/**
	 * Current toolbar formatting state, overwritten on every updateSummernoteButtonsState call;
	 * the color and size defaults are the same fallbacks used by updateFontColor and
	 * updateFontSize.
	 */
	public BoldState boldState = BoldState.Noarmal;
	public ListStyle listStyle = ListStyle.Unordered;
	public TextAlign textAlign = TextAlign.Start;
	public String fontColor = "#000000";
	public int fontSize = 18;
	/**************** SUMMERNOTE PLACE END *********************/
	private Map<Long, MailProgressCallback> mDownloadingAttachments = Collections.synchronizedMap(new HashMap<Long, MailProgressCallback>());
	private BaseContactManager baseContactManager;
	private long mMailId;
	private MailAccount mMailAccount;
	private DialogApi mDialogApi;
	private Mail mOrgMail;// The original mail, used to tell whether the draft was modified.
	/**
	 * While true, shouldNotifySaveDraft always answers that no save is needed, so leaving never
	 * shows the draft dialog.
	 */
	private boolean mSendMailForInvite = false;
	private AttachmentPresenter attachmentPresenter;
	private RecipientPrensenter recipientPrensenter;
	private MailComposeRecipientViewController recipientViewController;
	private SummernoteWebview curFocusSummernoteWebview;
	/**
	 * Sentinel meaning "no mail id"; used as the default for ids read back from preferences and to
	 * skip deleting an outbox copy on save.
	 */
	private static final long INVALID_MAIL_ID = -1l;

	/**************************************************************************
	 * LIFE CYCLE
	 ***********************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutInflater = getLayoutInflater();
		setContentView(R.layout.activity_mail_compose);
		mMailManager = MailManager.getInstance(this);
		mMailAccount = mMailManager.getCurrentAccount();
		// With no current account, the default account is adopted; a missing or hidden default
		// sends the user to account selection, and the return stops all further setup.
		if (null == mMailAccount){
			Account defaultAccount = AccountManager.getInstance(this).getDefaultAccount();
			if (null == defaultAccount || defaultAccount.isHideAccount()){
				BaseActionManager.getInstance().actionSelectEmailActivity(this);
				finish();
				return;
			}else {
				mMailAccount = mMailManager.getAccount(defaultAccount);
				// The adopted account becomes current with its outbox as current folder, which the
				// save path in onBackPressed later checks.
				mMailManager.setCurrentAccount(mMailAccount);
				MailFolder folder;
				folder = mMailManager.getDefaultFolder(mMailAccount, MailFolder.Type.OUTBOX);
				mMailManager.setCurrentFolder(folder);
			}
		}
		// Without mail ability the activity finishes at once and none of the presenters or views
		// below are set up.
		if (((MailAccountBean) mMailAccount).getBaseAccount().getMailAbility() == false) {
			ToastUtil.toast(R.string.no_mail_ability_hint);
			finish();
		} else {
			mDialogApi = DialogApi.getInstance(this) ;
			baseContactManager = BaseContactManager.getInstance();
			recipientViewController = new MailComposeRecipientViewController();
			recipientPrensenter = new RecipientPrensenter( recipientViewController, this);
			attachmentPresenter = new AttachmentPresenter(this,attachementViewController,getLoaderManager());

			// Swipe back, views and data are set up before focus is adjusted, so focus lands on
			// views that already hold the loaded content.
			setSwipeBack();
			initView();
			initData(savedInstanceState);
			adjustFocuse();

			// Before a swipe may close the screen, the draft check runs; if a save is needed the
			// back press dialog is shown and the swipe is undone, otherwise the swipe finishes the
			// activity.
			setFinishIndicator(new SwipeBackLayout.SwipeFinishIndicator(){
				// True while the asynchronous draft check is pending, reported to the swipe layout
				// through isJudging.
				boolean isJudgingFinish = false;

				@Override
				public void judgeFinish(final SwipeBackLayout.DoOnSwipeFinish actionFinish,
						final SwipeBackLayout.DoOnSwipeNotFinish actionNotFinish) {
					isJudgingFinish = true;
					shouldNotifySaveDraft(new ShouldSaveDraftCallback(){
						@Override
						public void shouldSaveDraft(boolean shouldSave) {
							if (shouldSave) {
								onBackPressed();
								actionNotFinish.doOnSwipeNotFinish();
							} else {
								actionFinish.doOnSwipeFinish();
							}
							isJudgingFinish = false;
						}
					});
				}

				@Override
				public boolean isJudging() {
					return isJudgingFinish;
				}
			});

			markOrgMailState();
		}
	}

	/**
	 * This function is used for compare the current mail state with a new
	 * constructed draft.
	 */
	private void markOrgMailState() {
		// The snapshot is taken 3000 ms later so the loaded data is in place; until then, or if
		// create throws (the exception is swallowed), mOrgMail stays null.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				try {
					create(null,new CreateMailCallback(){
						@Override
						public void OnCreateMailFinish(Mail createdMail) {
							mOrgMail = createdMail;
						}
					});
				} catch (Exception e) {}
			}
		}, 3000L);
	}

	/**
	 * Rebuilds the intent-style extras from the "shared_preferences_edit_status" file, opened in
	 * private mode (0); returns null unless the need-recover flag is set, and ids default to
	 * INVALID_MAIL_ID.
	 */
	private Bundle recoverEditStatus() {
		SharedPreferences sharedPreferences = getSharedPreferences("shared_preferences_edit_status", 0);
		Bundle bundle = null;
		if (sharedPreferences.getBoolean("shared_preferences_key_need_recover_status", false)) {
			MobclickAgent.onEvent(LormeRelApplication.getInstance(), "mail_edit_recovery");
			bundle = new Bundle();
			bundle.putLong("mail_id", sharedPreferences.getLong("mail_id", INVALID_MAIL_ID));
			bundle.putInt("type", sharedPreferences.getInt("type", 0));
			bundle.putStringArray("to", stringSetToArray(sharedPreferences.getStringSet("to", null)));
			bundle.putStringArray("cc", stringSetToArray(sharedPreferences.getStringSet("cc", null)));
			bundle.putStringArray("bcc", stringSetToArray(sharedPreferences.getStringSet("bcc", null)));
			bundle.putStringArray("notify", stringSetToArray(sharedPreferences.getStringSet("notify", null)));
			bundle.putString("subject", sharedPreferences.getString("subject", ""));
			bundle.putString("content", sharedPreferences.getString("content", ""));
			bundle.putString("signature", sharedPreferences.getString("signature", ""));
			bundle.putStringArray("att_path",
				stringSetToArray(sharedPreferences.getStringSet("att_path", null)));
			bundle.putLong("quoted_mail_id",
				sharedPreferences.getLong("quoted_mail_id", INVALID_MAIL_ID));
			bundle.putLongArray("quoted_mail_attachment_id",
				stringSetToLongArray(sharedPreferences.getStringSet("quoted_mail_attachment_id", null)));
			bundle.putString("edited_org_mail", sharedPreferences.getString("edited_org_mail", null));
            // The relation is stored as an enum ordinal, so reordering QuotedMailRelation changes
            // what is restored and a stored ordinal past the end throws; the default is Hidden.
            bundle.putSerializable("quoted_mail_relation", QuotedMailRelation.values()[sharedPreferences.getInt("quoted_mail_relation", QuotedMailRelation.Hidden.ordinal())]);
		}
		return bundle;
	}

	/**
	 * Null or empty input gives null, not an empty array; element order follows the set's
	 * iteration order, e.g. {"12","7"} may give [7, 12], and a non-numeric entry throws
	 * NumberFormatException.
	 */
	public long[] stringSetToLongArray(Set<String> strSet) {
		if (strSet == null || strSet.size() == 0) {
			return null;
		} else {
			long[] longArray = new long[strSet.size()];
			int i = 0;
			for (String str : strSet) {
				longArray[i] = Long.parseLong(str);
				i++;
			}
			return longArray;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Edit status is written every time the screen leaves the foreground, so it can be
		// recovered later.
		saveEditStatus();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		retainEditStatusFinish();//before start a new mail compose activity, don't forget to finish the old one.
		// The new intent is started as a separate compose activity instead of being applied to
		// this one.
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelRemainAttachmentDownloadingTask();
	}

	interface ShouldSaveDraftCallback {
		void shouldSaveDraft(boolean shouldSave);
	}

	/**
	 * Answers asynchronously whether leaving should offer a draft save; invalid leftover input in
	 * any recipient field counts as yes so the dialog can point the user at it.
	 */
	private void shouldNotifySaveDraft(final ShouldSaveDraftCallback shouldSaveDraftCallback){
		if (mSendMailForInvite){
			shouldSaveDraftCallback.shouldSaveDraft(false);
			return;
		}
		//if some address has been input, allow the user to check it.
		if (!examToRecipientRemainInput()){
			shouldSaveDraftCallback.shouldSaveDraft(true);
			return;
		}
		if (!examCcRecipientRemainInput()){
			shouldSaveDraftCallback.shouldSaveDraft(true);
			return;
		}
		if (!examBccRecipientRemainInput()){
			shouldSaveDraftCallback.shouldSaveDraft(true);
			return;
		}
		if (!examNotifyRecipientRemainInput()){
			shouldSaveDraftCallback.shouldSaveDraft(true);
			return;
		}
		create(null, new CreateMailCallback(){
			@Override
			public void OnCreateMailFinish(Mail mail) {
				boolean isModified = false;
				Mail curMail = mail;
				// A pending edit status recovery also counts as modified, so a recovered draft is
				// offered for saving even if it matches the snapshot.
				isModified = isMailModified(mOrgMail, curMail)||shouldRecoverEditStatus();
				shouldSaveDraftCallback.shouldSaveDraft(isModified);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The keyboard is hidden before the dialog appears over the editor.
		SystemTool.hideKeyBoard(this);
		shouldNotifySaveDraft(new ShouldSaveDraftCallback(){
			@Override
			public void shouldSaveDraft(boolean shouldSave) {
				if (shouldSave){
					MaterialDialog dialog;
					dialog = mDialogApi.getDialog(
						-1, R.string.mc_mail_compose_save_draft_dialog_content,
						R.string.mc_mail_compose_save_draft_dialog_positive, new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								// The recipient fields are checked again on confirm; the first
								// invalid one gets a toast and focus, and nothing is saved.
								if (!examToRecipientRemainInput()){
									ToastUtil.toast(R.string.mc_mail_toast_input_right_email_address_to);
									recipientViewController.focusToRecipient();
									return;
								}
								if (!examCcRecipientRemainInput()){
									ToastUtil.toast(R.string.mc_mail_toast_input_right_email_address_cc);
									recipientViewController.focusCcRecipient();
									return;
								}
								if (!examBccRecipientRemainInput()){
									ToastUtil.toast(R.string.mc_mail_toast_input_right_email_address_bcc);
									recipientViewController.focusBccRecipient();
									return;
								}
								if (!examNotifyRecipientRemainInput()){
									ToastUtil.toast(R.string.mc_error_invalid_telephone_number);
									recipientViewController.focusNotifyRecipient();
									return;
								}

								create(null, new CreateMailCallback(){
									@Override
									public void OnCreateMailFinish(Mail createdMail) {
										try {
											Mail mail = createdMail;
											// The draft is saved to the Drafts folder first, and
											// only then is the current folder adjusted.
											save(mMailManager.getDefaultFolder(mMailAccount, MailFolder.Type.DRAFT), mail);
											MailFolder folder = mMailManager.getCurrentFolder();
											// With no current folder the inbox becomes current;
											// when the current folder is the outbox and this mail
											// has an id, the outbox copy with mMailId is deleted
											// after the save.
											if (null == folder) {
												folder = mMailManager.getDefaultFolder(mMailAccount, MailFolder.Type.INBOX);
												mMailManager.setCurrentFolder(folder);
											} else if (folder.getType() == MailFolder.Type.OUTBOX && mMailId != INVALID_MAIL_ID) {
												Mail draft = new MailBean();
												draft.setId(mMailId);
												mMailManager.onDelete(mMailAccount, folder, Collections.singletonList(draft));
											}
											finish();
											ToastUtil.toast(R.string.mc_mail_compose_save_draft_success);
										} catch (LormeRelException e) {
											ToastUtil.toast(R.string.mc_mail_compose_save_draft_failed);
										}
									}
								});
							}
						}, R.string.mc_mail_compose_save_draft_dialog_negative, new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								// The negative button discards the changes and closes without
								// saving.
								finish();
							}
						}, true);
					dialog.show();
				}else{
					// Nothing to save, so the screen closes without asking.
					finish();
				}
			}
		});
	}

	private void cancelRemainAttachmentDownloadingTask() {
		// Runs on its own thread; the map lock is held while iterating its values, which a
		// synchronized map needs for iteration. Entries are only flagged, never removed.
		new Thread() {
			@Override
			public void run() {
				synchronized (mDownloadingAttachments) {
					Collection<MailProgressCallback> downloadingAttachmentCallbacks = mDownloadingAttachments.values();
					for (MailProgressCallback callback : downloadingAttachmentCallbacks) {
						callback.setCanceled(true);
					}
				}
			}
		}.start();
	}

	/**
	 * Resets the toolbar to its base layout: formatting buttons shown, font size and color pickers
	 * hidden.
	 */
	private void defaultSummernoteVisibility(){
		fontSizeLayout.setVisibility(View.VISIBLE);
		fontColorLayout.setVisibility(View.VISIBLE);
		boldCheckbox.setVisibility(View.VISIBLE);
		alignCenterCheckbox.setVisibility(View.VISIBLE);
		unorderListCheckbox.setVisibility(View.VISIBLE);
		fontSizesWrapperLayout.setVisibility(View.GONE);
		fontColorsWrapperLayout.setVisibility(View.GONE);
	}

	public void updateSummernoteButtonsView(){
		// Checkbox updates are posted to the UI thread, so this may be called from any thread.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				boldCheckbox.setChecked(boldState == BoldState.Bold);
				alignCenterCheckbox.setChecked(textAlign == TextAlign.Center);
				unorderListCheckbox.setChecked(listStyle == ListStyle.Unordered);
			}
		});
	}

	/**
	 * Parses a form like "rgb(255, 0, 16)": takes the text between the first "(" and first ")",
	 * splits on commas and turns each of the first three parts into two hex digits, giving
	 * "#ff0010". Missing parentheses, fewer than three parts or non-numeric parts fall back to
	 * "#000000"; values over 255 are not clamped.
	 */
	private void updateFontColor(String argFontColor) {
		try {
			String[] colors = argFontColor.substring(argFontColor.indexOf("(") + 1, argFontColor.indexOf(")")).split(",");
			String rValue = Integer.toHexString(Integer.valueOf(colors[0].trim()));
			if (rValue.length() < 2) {
				rValue = "0" + rValue;
			}
			String gValue = Integer.toHexString(Integer.valueOf(colors[1].trim()));
			if (gValue.length() < 2) {
				gValue = "0" + gValue;
			}
			String bValue = Integer.toHexString(Integer.valueOf(colors[2].trim()));
			if (bValue.length() < 2) {
				bValue = "0" + bValue;
			}
			fontColor = "#" + rValue + gValue + bValue;
		} catch (Exception e) {
			fontColor = "#000000";
		}

	}

	/**
	 * A null or non-integer string, such as "18px", falls back to 18.
	 */
	private void updateFontSize(String argFontSize) {
		try {
			fontSize = Integer.valueOf(argFontSize);
		} catch (Exception e) {
			fontSize = 18;
		}

	}

	/**
	 * The fontSize and fontColor parameters shadow the fields; the helper methods write the
	 * fields. focusSummernoteWebview must be non-null because hasFocus is called on it.
	 */
	public void updateSummernoteButtonsState(final SummernoteWebview focusSummernoteWebview, final String bold_str,
			final String textAlign_str, final String listStyle_str, final String fontSize, final String fontColor) {
		updateFontSize(fontSize);
		updateFontColor(fontColor);

		// Any value other than the known keywords, including null, falls back to Noarmal, None or
		// Start.
		if (StringUtils.equals(bold_str, "bold")) {
			boldState = BoldState.Bold;
		} else if (StringUtils.equals(bold_str, "normal")) {
			boldState = BoldState.Noarmal;
		} else {
			boldState = BoldState.Noarmal;
		}
		if (StringUtils.equals(listStyle_str, "unordered")) {
			listStyle = ListStyle.Unordered;
		} else if (StringUtils.equals(listStyle_str, "none")) {
			listStyle = ListStyle.None;
		} else {
			listStyle = ListStyle.None;
		}
		if (StringUtils.equals(textAlign_str, "center")) {
			textAlign = TextAlign.Center;
		} else if (StringUtils.equals(textAlign_str, "start")) {
			textAlign = TextAlign.Start;
		} else {
			textAlign = TextAlign.Start;
		}

		curFocusSummernoteWebview = focusSummernoteWebview;
		// The editor toolbar is shown only when the reporting editor actually has focus; the
		// checkboxes are refreshed either way.
		if (curFocusSummernoteWebview.hasFocus()) {
			showEditorToolBar();
		}
		updateSummernoteButtonsView();
	}

	/**
	 * Receives the mail built by create; the save check and the save dialog continue only inside
	 * this callback.
	 */
	interface CreateMailCallback{
		void OnCreateMailFinish(Mail mail);
	}

	public enum TextAlign {
		Start, Center
	}

	public enum ListStyle {
		None, Unordered
	}

	public enum BoldState {
		Noarmal, Bold
	}

    /**
     * Stored in preferences by ordinal, so the order of these constants must stay fixed.
     */
    public enum QuotedMailRelation{
        Quoted,
        No_Quoted,
        /** The user is editing the quoted mail directly */
        Edit_Quoted_Mail,
        Hidden
    }


}
