/*
 * Runs the mail compose screen: it toggles the attachment bar and editor toolbar, opens the
 * cc/bcc/contact popup, and starts pickers for photos, the camera, files, contacts and a phone
 * number. Each picker is launched with a request code, and onActivityResult routes the returned
 * data by that code. Attachments go to attachmentPresenter, and recipients and SMS-notify numbers
 * go to recipientPrensenter. The camera output path is kept in SharedPreferences between launching
 * the camera and getting its result. initPopupWindow must run before any popup is shown, because
 * it creates morePopupWindow, mMailFullInfoPopWin and mMsgNotifyTipPopWin.
 */
package cn.lormerel.ares.mail.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.file.FileApi;
import cn.lormerel.ares.framework.ui.activity.FilePickerActivity;
import cn.lormerel.ares.framework.util.DensityUtil;
import cn.lormerel.ares.framework.util.KeyboardUtils;
import cn.lormerel.ares.framework.util.Md5Utils;
import cn.lormerel.ares.framework.util.PathUtil;
import cn.lormerel.ares.framework.util.SystemTool;
import cn.lormerel.ares.framework.util.ToastUtil;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.ui.activity.compose.AttachmentPresenter;
import cn.lormerel.ares.mail.ui.activity.compose.RecipientPrensenter;
import cn.lormerel.filepicker.model.FilePickerParam;
import cn.lormerel.photopicker.PhotoPick;
import cn.lormerel.photopicker.entity.Photo;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

public class MailComposeActivity extends BaseSwipeBackActivity {
    private MailComposeRecipientViewController recipientViewController;
    private BaseContactManager baseContactManager;
    private AttachmentPresenter attachmentPresenter;

    private RecipientPrensenter recipientPrensenter;
    /**
     * Set when the camera is launched, and rebuilt in onActivityResult from the path saved in
     * SharedPreferences rather than trusted as still set.
     */
    private File cameraTargetFile;
    private AutoCompleteTextView toRecipientEditText;
    private AutoCompleteTextView ccRecipientEditText;
    private AutoCompleteTextView bccRecipientEditText;
    private EditText notifyRecipientEditText;
    private LinearLayout attachmentBar;
    private LinearLayout editorToolbar;
    private ImageView attachmentBarToggleBtn;
    private ImageView toRecipientPlusImageView;
    private PopupWindow morePopupWindow; // More Popup Window
    private LinearLayout popwinMoreCc;
    private LinearLayout popwinMoreBcc;
    private LinearLayout popwinMoreContact;
    private int morePopwinWidthDp = 80;// 上下文菜单的宽度
    /**
     * Both dp sizes are turned into pixels in initPopupWindow; the width also sets the popup's
     * horizontal offset in showToRecipientMorePopupWindow.
     */
    private int morePopwinHeightDp = 135;
    private MsgNotifyTipPopWin mMsgNotifyTipPopWin;

    private MailFullInfoPopWin mMailFullInfoPopWin;
    /**
     * Computed while the instance is being built, before onCreate, so dp2px reads display density
     * through LormeRelApplication instead of this activity; at density 2.0 the offset is -10 * 2 +
     * 0.5 = -19.5, cast to -19 px.
     */
    private final int mFullInfoPopWinXOffset = (int) dp2px(-10f);
    private final int mFullInfoPopWinYOffset = (int) dp2px(-10f);

    /**
     * Wrap-content popup holding the SMS-notify tip layout; it is created once in initPopupWindow
     * and reused.
     */
    class MsgNotifyTipPopWin extends PopupWindow {
        private View mContentView;

        public MsgNotifyTipPopWin() {
            super(MailComposeActivity.this);
            mContentView = getLayoutInflater().inflate(R.layout.popwin_msg_notify_tip, null);
            // A non-null background together with setFocusable(true) lets a touch outside the
            // popup or the back key dismiss it on older Android versions.
            setBackgroundDrawable(new BitmapDrawable());
            setContentView(mContentView);
            setFocusable(true);
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                }
            });
        }
    }

    /**
     * Opening the bar first hides the editor toolbar and the soft keyboard so the three do not
     * stack; closing only hides the bar.
     */
    private void toggleAttachmentBar() {
        if (attachmentBar.getVisibility() == View.VISIBLE) {
            attachmentBar.setVisibility(View.GONE);
        } else {
            hideEditorToolBar();
            SystemTool.hideKeyBoard(this);
            attachmentBar.setVisibility(View.VISIBLE);
            // Request code 101 is the one onActivityResult handles as a photo selection, so photos
            // picked from this tip come back as attachments.
            PhotoPick.showRecentPhotoTip(this, attachmentBarToggleBtn, 101, false, 0, 8);
        }
    }

    private void hideAttachmentBar() {
        attachmentBar.setVisibility(View.GONE);
    }

    /**
     * Posted through runOnUiThread so it can be called from any thread; showEditorToolBar works
     * the same way.
     */
    private void hideEditorToolBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                editorToolbar.setVisibility(View.GONE);
            }
        });
    }

    private void showEditorToolBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                editorToolbar.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // 1001 is the request code for the permission that precedes picking a phone number;
            // only a granted first result opens the picker, and a denial does nothing.
            case 1001:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivityForChoosePhone();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Opens the phone-number picker; the chosen row's URI returns under request code 204.
     */
    private void startActivityForChoosePhone() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, 204);
    }


    /**
     * commit() writes synchronously, so the path is stored before the camera activity starts and
     * outlives this activity instance if it is recreated.
     */
    public static void setCameraTargetFilePath(String targetFilePath) {
        SharedPreferences sharedPreferences = LormeRelApplication.getInstance().getSharedPreferences("shared_preferences_camera", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("shared_preferences_key_camera_target_file", targetFilePath);
        editor.commit();
    }

    /**
     * Returns an empty string when no path has been stored.
     */
    private static String getCameraTargetFilePath() {
        SharedPreferences sharedPreferences = LormeRelApplication.getInstance().getSharedPreferences("shared_preferences_camera", Context.MODE_PRIVATE);
        String targetFilePath = sharedPreferences.getString("shared_preferences_key_camera_target_file", "");
        return targetFilePath;
    }

    private void actionTakePhoto() {
        // The file name is the current epoch milliseconds plus .jpg, for example 1700000000000.jpg
        // inside the mail photo directory.
        cameraTargetFile = new File(takePhotoDir(), takePhotoFileName());
        setCameraTargetFilePath(cameraTargetFile.getAbsolutePath());
        Uri uri = FileApi.getInstance(this).getUri(cameraTargetFile);
        final Intent intentTakePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        // The camera app needs read and write grants on the content URI from FileApi to write the
        // picture into cameraTargetFile.
        intentTakePicture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intentTakePicture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intentTakePicture.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intentTakePicture, 102);
    }

    private String takePhotoDir() {
        return PathUtil.getInstance().getMailPhotoDir(this);
    }

    private String takePhotoFileName() {
        return System.currentTimeMillis() + ".jpg";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 101 picked photos, 102 camera, 103 file picker, 201/202/203 contacts for
        // To/Cc/Bcc, 204 phone number; every branch ignores results other than RESULT_OK.
        switch (requestCode) {
            case 101:
                if (resultCode == RESULT_OK) {
                    // The running attachment size is reset before each batch of URIs is added; the
                    // same happens for cases 102 and 103.
                    attachmentPresenter.resetTotalSize();
                    List<Photo> photoList = (List<Photo>) data.getSerializableExtra("SELECTED_PHOTOS");
                    if (photoList != null && photoList.size() > 0) {
                        for (Photo photo : photoList) {
                            Uri uri = Uri.parse("file://" + photo.getPath());
                            attachmentPresenter.addAttachment(uri);
                        }
                    }
                }
                break;
            case 102:
                if (resultCode == RESULT_OK) {
                    attachmentPresenter.resetTotalSize();
                    // The path is read back from preferences and then cleared to "", so a stale
                    // path cannot be reused by a later camera result.
                    String cameraTargetFilePath = getCameraTargetFilePath();
                    cameraTargetFile = new File(cameraTargetFilePath);
                    setCameraTargetFilePath("");
                    Uri uri = null;
                    // The picture is attached only if the camera actually wrote the file;
                    // otherwise nothing is added.
                    if (cameraTargetFile.exists()) {
                        uri = Uri.fromFile(cameraTargetFile);
                        attachmentPresenter.addAttachment(uri);
                    }
                }
                break;
            case 103:
                if (resultCode == RESULT_OK) {
                    attachmentPresenter.resetTotalSize();
                    String[] filePaths = data.getStringArrayExtra("file_chooses");
                    if (filePaths != null && filePaths.length > 0) {
                        for (String filePath : filePaths) {
                            Uri uri = Uri.parse("file://" + filePath);
                            attachmentPresenter.addAttachment(uri);
                        }
                    }
                }
                break;
            case 201:
                if (resultCode == RESULT_OK) {
                    // The contact picker receives the current To selection at launch (request
                    // 201), so it returns the full list; the selected set is cleared before
                    // re-adding so earlier addresses are not entered twice. Cases 202 and 203 do
                    // the same for Cc and Bcc.
                    String[] resultPickedEmails = data.getStringArrayExtra("result_selected_contact_email");
                    if (resultPickedEmails != null && resultPickedEmails.length > 0) {
                        //不可以添加多次
                        recipientViewController.getSelectedToRecipient().clear();
                        recipientPrensenter.addToRecipient(resultPickedEmails, true);
                    }
                }
                break;
            case 202:
                if (resultCode == RESULT_OK) {
                    String[] resultPickedEmails = data.getStringArrayExtra("result_selected_contact_email");
                    if (resultPickedEmails != null && resultPickedEmails.length > 0) {
                        //不可以添加多次
                        recipientViewController.getSelectedCcRecipient().clear();
                        recipientPrensenter.addCcRecipient(resultPickedEmails, true);
                    }
                }
                break;
            case 203:
                if (resultCode == RESULT_OK) {
                    String[] resultPickedEmails = data.getStringArrayExtra("result_selected_contact_email");
                    if (resultPickedEmails != null && resultPickedEmails.length > 0) {
                        //不可以添加多次
                        recipientViewController.getSelectedBccRecipient().clear();
                        recipientPrensenter.addBccRecipient(resultPickedEmails, true);
                    }
                }
                break;
            case 204://get a phone num
                if (resultCode == RESULT_OK) {
                    try {
                        Uri contactData = data.getData();
                        // The cursor is positioned on the first row of the picked contact before
                        // getContactPhone reads its columns.
                        Cursor cursor = managedQuery(contactData, null, null, null, null);
                        cursor.moveToFirst();
                        String num = getContactPhone(cursor);
                        // Only numbers accepted by isSendSmsSuitPhoneNum become notify recipients;
                        // otherwise a toast is shown and nothing is added.
                        if (cn.lormerel.ares.framework.util.StringUtils.isSendSmsSuitPhoneNum(num)) {
                            recipientPrensenter.addNotifyRecipient(num);
                        } else {
                            ToastUtil.toast(R.string.mc_mail_toast_not_pick_suitable_phone_number);
                        }
                    } catch (Exception e) {
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads HAS_PHONE_NUMBER from the picked row; when it is above zero, the row's _ID is looked
     * up again in the phone table to read NUMBER. The result is passed through fetchNumberChars,
     * and when there is no number that call receives "".
     */
    private String getContactPhone(Cursor cursor) {
        int phoneColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER);
        int phoneNum = cursor.getInt(phoneColumn);
        String result = "";
        if (phoneNum > 0) {
            int idColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
            String phoneId = cursor.getString(idColumn);
            // Queries the phone table for the single row whose _ID equals the picked row's id.
            Cursor phone = getContentResolver(). //
                    query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,//
                            null, //
                            ContactsContract.CommonDataKinds.Phone._ID + "=" + phoneId, //
                            null, //
                            null);

            if (phone.moveToFirst()) {
                int index = phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String phoneNumber = phone.getString(index);
                result = phoneNumber;
                if (phone != null && !phone.isClosed()) {
                    phone.close();
                }
            }
        }
        return cn.lormerel.ares.framework.util.StringUtils.fetchNumberChars(result);
    }

    // 初始化PopupWindow
    private void initPopupWindow() {
        View popupWinContentView = getLayoutInflater().inflate(R.layout.popupwindow_mail_compose, null);
        int width = DensityUtil.dip2px(MailComposeActivity.this, this.morePopwinWidthDp);
        int height = DensityUtil.dip2px(MailComposeActivity.this, this.morePopwinHeightDp);
        // The last argument makes the popup focusable, so together with the background set below,
        // an outside touch dismisses it.
        morePopupWindow = new PopupWindow(popupWinContentView, width, height, true);
        morePopupWindow.setBackgroundDrawable(new BitmapDrawable());
        morePopupWindow.setContentView(popupWinContentView);

        popwinMoreCc = (LinearLayout) popupWinContentView.findViewById(R.id.popwin_cc);
        popwinMoreBcc = (LinearLayout) popupWinContentView.findViewById(R.id.popwin_bcc);
        popwinMoreContact = (LinearLayout) popupWinContentView.findViewById(R.id.popwin_contact);

        popwinMoreCc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recipientViewController.showCcRecipientRow();
                morePopupWindow.dismiss();
            }
        });

        popwinMoreBcc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recipientViewController.showBccRecipientRow();
                morePopupWindow.dismiss();
            }
        });

        popwinMoreContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the keyboard, logs an analytics event and opens the contact picker with
                // request code 201, passing the emails already selected for To.
                KeyboardUtils.closeSoftKeyboard(v);
                MobclickAgent.onEvent(MailComposeActivity.this, "mail_compose_add_contact_to");
                baseContactManager.actionPickContact(MailComposeActivity.this,
                        201,
                        recipientViewController.getSelectedToRecipientEmail());
                morePopupWindow.dismiss();
            }
        });

        // 将填写的完整邮箱邮箱弹出层
        mMailFullInfoPopWin = new MailFullInfoPopWin();
        // 短信通知图标提示层
        mMsgNotifyTipPopWin = new MsgNotifyTipPopWin();
    }

    /**
     * 显示邮箱全称和填写输入简称悬层
     */
    public void showFullMailInfoPopwin(View anchorView, String email) {
        // Reads the anchor's on-screen position so the full-email popup can line up with its left
        // edge; mMailFullInfoPopWin must already have been created by initPopupWindow.
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);

        mMailFullInfoPopWin.setFullEmailInfo(email);
        mMailFullInfoPopWin.setAnchorViewLeft(location[0]);
        mMailFullInfoPopWin.showAsDropDown(anchorView, mFullInfoPopWinXOffset, mFullInfoPopWinYOffset);
    }

    public float dp2px(float dp) {
        final float scale = LormeRelApplication.getInstance().getResources().getDisplayMetrics().density;
        // Adds 0.5 so that a later int cast rounds positive values to the nearest pixel; for
        // example 10 dp at density 1.5 gives 15.5, which becomes 15.
        return dp * scale + 0.5f;
    }

    /**
     * 显示电子邮件更多功能目的：收件人添加抄送邮箱，密送邮箱，添加联系人邮箱
     */
    public void showToRecipientMorePopupWindow() {
        // 80 dp * 1/4 * 3 = 60 dp, converted to pixels and negated, so the 80 dp popup extends
        // mostly to the left of the plus icon instead of running off the right edge.
        int xOffSet = -DensityUtil.dip2px(MailComposeActivity.this, ((float) this.morePopwinWidthDp * 1.0f / 4.0f * 3.0f));
        morePopupWindow.showAsDropDown(toRecipientPlusImageView, xOffSet, 0);
    }

    /**
     * Launch the file picker activity.
     */
    protected void actionToFilePickerFragment() {
        FilePickerParam properties = new FilePickerParam();
        // Selection mode, selection type and root are the settings the picker receives; its chosen
        // paths come back under request code 103 as "file_chooses".
        properties.selection_mode = 1;
        properties.selection_type = 0;
        setDefaultCatalog(properties);
        Bundle bundle = new Bundle();
        bundle.putSerializable("filePickerParam", properties);
        FilePickerActivity.actionPickFile(MailComposeActivity.this, 103, bundle);
    }

    private void setDefaultCatalog(FilePickerParam properties) {
        String foffset = "";
        // foffset is always empty here, so the else branch runs and the root is always /sdcard.
        if (foffset.length() > 0 || !foffset.equals("")) {
            properties.root = new File(foffset);
        } else {
            properties.root = new File("/sdcard");
        }
    }

    private boolean examToRecipientRemainInput() {
        boolean flag = true;
        String inputStr = toRecipientEditText.getEditableText().toString();
        if (!StringUtils.isBlank(inputStr)) {
            if (cn.lormerel.ares.framework.util.StringUtils.isValidEmailAddress(inputStr)) {
                toRecipientEditText.setText("");
                recipientPrensenter.addToRecipient(inputStr);
                flag = true;
            } else {
                flag = false;
            }
        }
        return flag;
    }

    private boolean examCcRecipientRemainInput() {
        boolean flag = true;
        String inputStr = ccRecipientEditText.getEditableText().toString();
        if (!StringUtils.isBlank(inputStr)) {
            if (cn.lormerel.ares.framework.util.StringUtils.isValidEmailAddress(inputStr)) {
                ccRecipientEditText.setText("");
                recipientPrensenter.addCcRecipient(inputStr);
                flag = true;
            } else {
                flag = false;
            }
        }
        return flag;
    }

    private boolean examBccRecipientRemainInput() {
        boolean flag = true;
        String inputStr = bccRecipientEditText.getEditableText().toString();
        if (!StringUtils.isBlank(inputStr)) {
            if (cn.lormerel.ares.framework.util.StringUtils.isValidEmailAddress(inputStr)) {
                bccRecipientEditText.setText("");
                recipientPrensenter.addBccRecipient(inputStr);
                flag = true;
            } else {
                flag = false;
            }
        }
        return flag;
    }

    public boolean examNotifyRecipientRemainInput() {
        boolean flag = true;
        String inputStr = notifyRecipientEditText.getEditableText().toString();
        if (!StringUtils.isBlank(inputStr)) {
            if (cn.lormerel.ares.framework.util.StringUtils.isSendSmsSuitPhoneNum(inputStr)) {
                notifyRecipientEditText.setText("");
                recipientPrensenter.addNotifyRecipient(inputStr);
                flag = true;
            } else {
                flag = false;
            }
        }
        return flag;
    }

    private String constructAcceptInviteUrl(String accountEmail, String inviteEmail) {
        // Fills the invite-link template with the service host, the account email's suffix and
        // prefix, the invitee email, and an MD5 token computed over a fixed salt followed by both
        // emails, so the token changes with either address.
        return String.format(
                getString(R.string.invite_email_invite_link),
                "https://api.example",
                cn.lormerel.ares.framework.util.StringUtils.getEmailSuffix(accountEmail),
                cn.lormerel.ares.framework.util.StringUtils.getEmailPrefix(accountEmail),
                inviteEmail,
                Md5Utils.getMd5("INVITE_SALT_PLACEHOLDER" + accountEmail + inviteEmail));
    }
}
