/*
 * Shows and edits one account's settings: avatar, nickname, the send-copy-to-self mail flag,
 * server settings and account deletion. decodeArguments resolves the account from its uuid
 * argument. initData then registers a listener with the account manager and starts a sync, and the
 * listener callbacks swap in the returned account and redraw on the UI thread. Avatar changes run
 * through onActivityResult: a camera shot or a picked still image goes to the system crop
 * activity, and the crop result is then uploaded, while a picked GIF is uploaded directly. The
 * listener is removed again in onDestroyView.
 */
package cn.lormerel.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.account.listener.AccountManagerListener;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.util.TimeUtils;
import cn.lormerel.ares.chat.util.ToastUtil;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.base.BaseFragment;
import cn.lormerel.ares.framework.file.FileApi;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.util.DialogHelper;
import cn.lormerel.ares.framework.util.ImageUtil;
import cn.lormerel.ares.framework.util.PathUtil;
import cn.lormerel.ares.framework.util.StringUtils;
import cn.lormerel.ares.framework.view.AvatarCircleView;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.ui.activity.ServerSettingActivity;
import cn.lormerel.photopicker.PhotoPick;
import cn.lormerel.photopicker.entity.Photo;
import cn.lormerel.ui.activity.EdittextActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lib_push.mi.MIPushManager;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.Date;
import java.util.List;

public class AccountSettingFragment extends BaseFragment {
	public static String EXTRA_ACCOUNT_UUID = "account_uuid";
	/**
	 * These are request codes, not result codes: each is passed to startActivityForResult and
	 * matched against requestCode in onActivityResult, for capture, picker and crop respectively.
	 */
	private static final int ACCOUNT_SET_PHOTO_RESULT_CODE 	= 0;
	private static final int ACCOUNT_SET_IMG_RESULT_CODE  	= 1;
	private static final int CROP_FROM_PHOTO				= 2;
	protected RelativeLayout mLayoutUserAvatar, mLayoutUserName, mLayoutSendMailToSelf, mLayoutServerSetting;
	protected TextView mUserName;
	protected AvatarCircleView mUserAvatar;
	protected CheckBox mCheckBoxSendMailToSelf;
	private MaterialDialog mUpdateAccountAvatarDialog;
	private  MaterialDialog.Builder mUpdateAccountAvatarBuilder;
	/**
	 * Static because the static actionTakePhoto sets it. It holds the capture target between
	 * launching the camera and the camera result, and is cleared after the crop starts. Unlike
	 * updateHeadImage, it is not written to the saved instance state.
	 */
	private static File cameraTargetFile;
	private AccountManager mAccountManager;
	private Account mAccount;
	/**
	 * A snapshot of the shown accounts taken in initData. Deletion uses it to count the remaining
	 * accounts and to pick a new default.
	 */
	private List<Account> mAccounts;
	private MailManager mMailManager;
	/**
	 * Absolute path of the crop output file. getUploadTempFile sets it when the crop intent is
	 * built, and the CROP_FROM_PHOTO result reads it. It is saved in the instance state so the
	 * path survives if the fragment is recreated while the crop activity is in front.
	 */
	private String updateHeadImage;
	private TextView mAccountDelTv;
	/**
	 * The default account's uuid, captured in initData before any deletion, so it can be restored
	 * as the default after deleting a different account.
	 */
	private String mDefaultAccountUuid;

	/**
	 * Every callback ignores accounts whose uuid differs from the shown one and runs its UI work
	 * through runOnUiThread.
	 */
	private AccountManagerListener mAccountManagerListener = new AccountManagerListener() {
		@Override
		public void syncUserInfoSuccess(Account account) {
			// This compares the stored uuid against the incoming account's uuid, like the other
			// callbacks.
			if(mAccount.getUuid().equals(account.getUuid())) {
				getActivity().runOnUiThread(() -> {
					mAccount = account;
					setAccountInfo2View();
				});
			}
		}

		@Override
		public void updateUserInfoSuccess(Account account) {
			if(mAccount.getUuid().equals(account.getUuid())) {
				getActivity().runOnUiThread(() -> {
					mAccount = account;
					setAccountInfo2View();
				});
			}
		}

		// Also dismisses the progress dialog that was opened before syncSetAccountAvatar.
		@Override
		public void updateUserAvatarSuccess(Account account) {
			if(mAccount.getUuid().equals(account.getUuid())) {
				getActivity().runOnUiThread(() -> {
					mAccount = account;
					setAccountInfo2View();
					hideUpdateAccountAvatarDialog();
					ToastUtil.showToast(getActivity(), getActivity().getString(R.string.save_success));
				});
			}
		}

		// On failure mAccount keeps its old value; the callback only closes the progress dialog
		// and shows a toast.
		@Override
		public void updateUserAvatarFail(Account account) {
			if(mAccount.getUuid().equals(account.getUuid())) {
				getActivity().runOnUiThread(() -> {
					hideUpdateAccountAvatarDialog();
					ToastUtil.showToast(getActivity(), getActivity().getString(R.string.save_fail));
				});
			}
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with addCallback in initData.
		mAccountManager.removeCallback(mAccountManagerListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the crop output path, so a crop result that arrives after recreation still
		// knows which file to upload.
		if (savedInstanceState != null) {
			updateHeadImage = savedInstanceState.getString("update_head_image");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("update_head_image", updateHeadImage);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_account_setting;
	}

	@Override
	public void decodeArguments() {
		if (getArguments() != null) {
			String accountUuid = getArguments().getString(EXTRA_ACCOUNT_UUID);
			// If no account matches the uuid, mAccount stays null and initData skips all of its
			// setup.
			mAccount = AccountManager.getInstance(getActivity()).getAccount(accountUuid);
		}
	}
	@Override
	public void initView(View view) {
		mLayoutUserAvatar = (RelativeLayout) view.findViewById(R.id.layout_setting_user_avatar);
		mLayoutUserName = (RelativeLayout) view.findViewById(R.id.layout_setting_user_name);
		mLayoutSendMailToSelf = (RelativeLayout) view.findViewById(R.id.layout_setting_send_mail_to_self);
		mLayoutServerSetting = (RelativeLayout) view.findViewById(R.id.layout_setting_server_setting);

		mCheckBoxSendMailToSelf = (CheckBox) view.findViewById(R.id.cb_send_mail_to_self);
		mUserAvatar = (AvatarCircleView) view.findViewById(R.id.img_account_avatar);
		mUserName = (TextView) view.findViewById(R.id.tv_account_name);
		mAccountDelTv = (TextView) view.findViewById(R.id.tv_account_del);
	}

	@Override
	public void initData() {
		if(mAccount != null) {
			// This must be set before setAccountInfo2View, which reads the mail account's bcc flag
			// through it.
			mMailManager = MailManager.getInstance(getActivity());
			setAccountInfo2View();
			mAccountManager = AccountManager.getInstance(getActivity());
			mAccountManager.addCallback(mAccountManagerListener);
			// Sync results come back through syncUserInfoSuccess, which refreshes the view.
			mAccountManager.syncAccountInfo(mAccount);
			mAccounts = mAccountManager.getShowAccounts();
			mDefaultAccountUuid = mAccountManager.getDefaultAccount().getUuid();
		}

	}

	private void setAccountInfo2View() {
		mUserAvatar.setUserAvatarUrl(mAccount.getEmail(), mAccount.getNickName(), mAccount.getAvatar());
		mUserName.setText(mAccount.getNickName());
		// The checkbox mirrors the stored isBccSelf flag of the matching mail account.
		mCheckBoxSendMailToSelf.setChecked(mMailManager.getAccount(mAccount).isBccSelf());
	}

	@Override
	public void setListener() {
		mLayoutUserAvatar.setOnClickListener(this);
		mLayoutUserName.setOnClickListener(this);
		mLayoutSendMailToSelf.setOnClickListener(this);
		mCheckBoxSendMailToSelf.setOnClickListener(this);
		mLayoutServerSetting.setOnClickListener(this);
		mUserAvatar.setOnClickListener(this);
		mAccountDelTv.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The avatar row and the avatar image both open the same source menu.
		case R.id.layout_setting_user_avatar:
		case R.id.img_account_avatar:
			showSelectAvatarDialog();
			break;
		case R.id.layout_setting_user_name:
			EdittextActivity.forwardContentEditActivity(getActivity(), mAccount.getUuid(), mAccount.getNickName(),
					EdittextActivity.ViewType.ACCOUNT_NAME);
			break;
		case R.id.layout_setting_send_mail_to_self:
			// There is no break, so this case falls through to the checkbox case, which saves the
			// new state. For example, if the box is unchecked, tapping the row checks it and then
			// setBccSelf(true) is saved. A direct checkbox click has already toggled itself, so
			// that case only saves.
			mCheckBoxSendMailToSelf.setChecked(mCheckBoxSendMailToSelf.isChecked()?false:true);
		case R.id.cb_send_mail_to_self:
			MailAccount mailAccount = mMailManager.getAccount(mAccount);
			mailAccount.setBccSelf(mCheckBoxSendMailToSelf.isChecked());
			mailAccount.save();
			break;
		case R.id.layout_setting_server_setting:
			ServerSettingActivity.actionServerSetting(getActivity(), mAccount.getUuid(), true);
			break;
		case R.id.tv_account_del:// 删除账号
			showDeleteAccountDialog();
			break;
		default:
			break;
		}
	}
	private void showSelectAvatarDialog() {
		CharSequence[] mItems = new CharSequence[]{getString(R.string.account_setting_avatar_photo), getString(R.string.account_setting_avatar_img)};
		DialogHelper.getInstance().showListMenuDialog(getActivity(), mItems, new MaterialDialog.ListCallback() {
			@Override
			public void onSelection(MaterialDialog dialog, View itemView,
									int position, CharSequence text) {
				// The choice is made by comparing the item text with the same string resources,
				// not by position.
				if(text.equals(getString(R.string.account_setting_avatar_photo))) {
					actionTakePhoto(AccountSettingFragment.this);
				} else if(text.equals(getString(R.string.account_setting_avatar_img))) {
					PhotoPick.trigerPhotoPicker(AccountSettingFragment.this, ACCOUNT_SET_IMG_RESULT_CODE,1);
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case ACCOUNT_SET_PHOTO_RESULT_CODE:
					// Crops the file that the camera wrote to, then clears the static target.
					startActionCrop(mAccount, cameraTargetFile);
					cameraTargetFile = null;
					break;
				case ACCOUNT_SET_IMG_RESULT_CODE:
					List<Photo> photoList = (List<Photo>) data.getSerializableExtra("SELECTED_PHOTOS");
					if(photoList != null && photoList.size() > 0) {
						// only the first selected photo is used
						for(Photo photo: photoList) {
							File file = new File(photo.getPath());
							// GIFs skip the crop step and are uploaded from their original path.
							// Other images go to the crop activity, whose output arrives later as
							// CROP_FROM_PHOTO.
							if(ImageUtil.isGIF(file)) {
								shouUpdateAccountAvatarDialog();
								mAccountManager.syncSetAccountAvatar(mAccount, file.getAbsolutePath(), false);
								break;
							} else {
								startActionCrop(mAccount, file);
							}
							// Both branches stop after the first photo.
							break;
						}
					}
					break;
				case CROP_FROM_PHOTO:
					shouUpdateAccountAvatarDialog();
					// Uploads the file at updateHeadImage, which was set when the crop intent was
					// built.
					mAccountManager.syncSetAccountAvatar(mAccount, updateHeadImage);
					break;
				default:
					break;
			}
		}
	}

	public static void actionTakePhoto(Fragment fragment) {
		// The file is named with the current millisecond time plus ".jpg", so repeated shots get
		// distinct names in the avatar photo directory.
		cameraTargetFile = new File(PathUtil.getInstance().getAccountAvatarPhotoDir(fragment.getActivity()), takePhotoFileName());
		// FileApi turns the file into a Uri that is handed to the camera app as its output target,
		// together with the read and write grant flags.
		Uri uri = FileApi.getInstance(fragment.getActivity()).getUri(cameraTargetFile);
		Intent intentTakePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intentTakePicture.addFlags(
				Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);// 对目标应用临时授权该Uri所代表的文件
		intentTakePicture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intentTakePicture.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		// Results are delivered to the fragment that was passed in, so its onActivityResult sees
		// ACCOUNT_SET_PHOTO_RESULT_CODE.
		fragment.startActivityForResult(intentTakePicture, ACCOUNT_SET_PHOTO_RESULT_CODE);
	}

	private static String takePhotoFileName() {
		return System.currentTimeMillis() + ".jpg";
	}

	private void shouUpdateAccountAvatarDialog() {
		mUpdateAccountAvatarBuilder = DialogHelper.getInstance()
				.getMaterialProgressDialogBuilder(getActivity(),
						getString(R.string.modify_avatar), true);
		// The dialog is kept so that hideUpdateAccountAvatarDialog, called from the avatar success
		// and fail callbacks, can dismiss it.
		mUpdateAccountAvatarDialog = mUpdateAccountAvatarBuilder.show();
		mUpdateAccountAvatarDialog.setCancelable(false);//设置progressdialog点击返回键仍然显示。
	}

	private void hideUpdateAccountAvatarDialog() {
		mUpdateAccountAvatarDialog.dismiss();
	}

	protected void startActionCrop(Account account, File inputfile) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.addFlags(
				Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);// 对目标应用临时授权该Uri所代表的文件
		// 申请临时访问权限
		intent.setDataAndType(PathUtil.getImageContentUri(mContext, inputfile), "image/*");
		// 返回数据
		intent.putExtra("output", getUploadTempFile(account));
		intent.putExtra("crop", "true");
		// 宽高比例1:1
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 裁剪图片的宽高
		intent.putExtra("outputX", 240);
		intent.putExtra("outputY", 240);
		// 支持缩放
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

		startActivityForResult(intent, CROP_FROM_PHOTO);
	}
	private Uri getUploadTempFile(Account account) {
		// Crop output goes into a directory keyed by the account's uuid.
		String imgTempPath = PathUtil.getInstance().getAccountAvatarFileDir(mContext, account.getUuid());
		String timeStamp = TimeUtils.DateFormatYYMMDDHHMMSS.format(new Date());
		// The name is "lormerel_crop_" followed by the formatted current time and ".jpeg".
		String cropFileName = "lormerel_crop_" + timeStamp + ".jpeg";
		File outputfile = new File(imgTempPath, cropFileName);
		updateHeadImage = outputfile.getAbsolutePath();
		// This returns a file-scheme Uri, unlike the camera path, which gets its Uri from FileApi.
		return Uri.fromFile(outputfile);
	}

	private void showDeleteAccountDialog() {
		String dialogTitle = getString(R.string.dialog_tips);
		String dialogMessage = getString(R.string.delete_this_account_dialog);
		String sureLabel = getString(R.string.sure);
		String cancleLabel = getString(R.string.dialog_cancel);

		// On confirm, the handler removes the account's mail data, unregisters its push
		// registrations, deletes the account, picks a new default and closes the screen. Cancel
		// only dismisses the dialog.
		DialogHelper.getInstance().showDialog(getActivity(), dialogTitle, dialogMessage, sureLabel, cancleLabel, (dialog, which) -> {
				MailManager.getInstance(mContext).delMail(mAccount.getEmail());
				//注销推送
			    ChatController.getInstance(mContext).deletePush(mAccount, "mipush", MIPushManager.getInstance(mContext).getRegId());
				ChatController.getInstance(mContext).deletePush(mAccount, "umpush", PushAgent.getInstance(mContext).getRegistrationId());
				// The Huawei registration is removed only when a token is stored.
				if(!StringUtils.isEmpty(GlobalPreferences.getHuaweiPushToken())){
					ChatController.getInstance(mContext).deletePush(mAccount, "hwpush", GlobalPreferences.getHuaweiPushToken());
				}
				mAccountManager.deleteAccount(mAccount);
				// This drops the account from the local snapshot, so the size check below counts
				// only the remaining accounts.
				mAccounts.remove(mAccount);
				// If the deleted account was the default, the first remaining account becomes the
				// default; otherwise the earlier default is restored by uuid. For example, with A
				// as the default and B remaining, deleting A makes B the default. With no accounts
				// left, the hidden account is made the default and the email selection action
				// runs.
				if(mAccounts.size() > 0) {
					if(mDefaultAccountUuid.equals(mAccount.getUuid())) {
						mAccountManager.setDefaultAccount(mAccounts.get(0));//设置第一个为默认账号
					} else {
						mAccountManager.setDefaultAccount(mDefaultAccountUuid);//上次设置的默认账号
					}
				}
				else {
					mAccountManager.initHideAccount2Default();
					BaseActionManager.getInstance().actionSelectEmailByClean(mContext);
				}
				dialog.dismiss();
				// The hosting activity is finished in both branches.
				getActivity().finish();
		}, (dialog, which) -> dialog.dismiss());
	}
}
