/*
 * Holds the fields, request codes and listeners of the mail compose screen. The screen has
 * recipient rows for to, cc, bcc and notify, a subject field, three Summernote web views for the
 * body, the quoted mail and the signature, a formatting toolbar and an attachment bar. One shared
 * click listener checks which view was tapped and starts photo picking, camera capture, file
 * picking, contact picking or a contacts-permission request. The touch and focus listeners keep
 * the toolbar and attachment bar consistent: touching or focusing an editor hides the attachment
 * bar, and it shows the toolbar only when curFocusSummernoteWebview is set.
 */
package cn.lormerel.ares.mail.ui.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.ui.adapter.ContactSearchResultAdapter;
import cn.lormerel.ares.framework.ui.guide.component.MailComposeAddGuide;
import cn.lormerel.ares.framework.view.FlowLayout;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.core.MailProgressCallback;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailAttachment;
import cn.lormerel.ares.mail.ui.activity.compose.AttachmentPresenter;
import cn.lormerel.ares.mail.ui.activity.compose.RecipientPrensenter;
import cn.lormerel.ares.mail.ui.dialog.DialogApi;
import cn.lormerel.ares.mail.ui.view.SummernoteWebview;
import cn.lormerel.photopicker.PhotoPick;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Allows the user to write a new message.
 */
public class MailComposeActivity extends BaseSwipeBackActivity{
    private static final String TAG = MailComposeActivity.class.getSimpleName();

    /**
     * Passed to ActivityCompat.requestPermissions when the notify plus icon is tapped without
     * READ_CONTACTS granted; the framework reports the user's answer under this same code, so it
     * must differ from every other request code here.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1001;

    // Mail Send Type
    private enum SendType {
        Normal,
        Reply,
    }

    /**
     * The field quotedMailRelation starts as Hidden, so no quote state applies until something
     * assigns another value.
     */
    public enum QuotedMailRelation {
        Quoted,
        No_Quoted,
        Edit_Quoted_Mail,
        Hidden,
    }

    private static Gson sGson = new Gson();

    /**
     * Keys for compose parameters, paired by name with the m-prefixed fields below; each key must
     * stay distinct or one value would overwrite another.
     */
    private static final String EXTRA_ATT_PATH = "att_path";
    private static final String EXTRA_TYPE = "type";
    private static final String EXTRA_SIGNATURE = "signature";
    private static final String EXTRA_SUBJECT = "subject";
    private static final String EXTRA_CONTENT = "content";
    private static final String EXTRA_TO = "to";
    private static final String EXTRA_CC = "cc";
    private static final String EXTRA_BCC = "bcc";
    private static final String EXTRA_NOTIFY = "notify";
    private static final String EXTRA_MAIL_ID = "mail_id";
    private static final String EXTRA_QUOTED_MAIL_ID = "quoted_mail_id";
    private static final String EXTRA_QUOTED_MAIL_ATTACHMENT_ID = "quoted_mail_attachment_id";
    private static final String EXTRA_QUOTED_MAIL_RELATION = "quoted_mail_relation";
    private static final String EXTRA_EDITED_ORG_MAIL = "edited_org_mail";

    /**
     * Point sizes offered by the small, mid and big font buttons; fontSize starts at
     * FONT_SIZE_MID, which is 18.
     */
    private static final int FONT_SIZE_SMALL = 12;
    private static final int FONT_SIZE_MID = 18;
    private static final int FONT_SIZE_BIG = 30;

    /**
     * Colours as #RRGGBB hex strings; fontColor starts at FONT_COLOR_BLACK.
     */
    private static final String FONT_COLOR_BLACK = "#000000";
    private static final String FONT_COLOR_RED = "#EE0000";
    private static final String FONT_COLOR_BLUE = "#1E90FF";
    private static final String FONT_COLOR_GRAY = "#CFCFCF";

    // Characters that end a recipient input
    private static final String[] END_INPUT_SUFFIX = {",", ";", " ", "\n"};

    // Shared prefs name and key for the edit status
    private static final String SHARED_PREFERENCES_NAME = "shared_preferences_edit_status";
    /**
     * Read and written under the preferences file named just above; the camera target file uses a
     * separate file and key.
     */
    private static final String SHARED_PREFERENCES_KEY_NEED_RECOVER_STATUS = "shared_preferences_key_need_recover_status";

    // Shared prefs name and key for the camera target file
    private static final String SHARED_PREFERENCES_NAME_CAMERA = "shared_preferences_camera";
    private static final String SHARED_PREFERENCES_KEY_CAMERA_TARGET_FILE = "shared_preferences_key_camera_target_file";

    /**
     * textAlign starts at Start, so only centring needs the alignCenterCheckbox.
     */
    public enum TextAlign {
        Start, Center,
    }

    /**
     * listStyle starts at Unordered, not None.
     */
    public enum ListStyle {
        None, Unordered,
    }

    /**
     * boldState starts at Noarmal; the constant name is used as it stands.
     */
    public enum BoldState {
        Noarmal, Bold
    }

    /**
     * Attachment request codes 101 to 103 and contact request codes 201 to 204 don't overlap with
     * each other or with 1001, so each result can be traced to the action that started it.
     */
    private static final int REQUEST_ADD_ATTACHEMENT_PICK_PHOTO = 101;
    private static final int REQUEST_ADD_ATTACHEMENT_CAMERA = 102;
    private static final int REQUEST_ADD_ATTACHEMENT_FILE = 103;

    /**
     * The cc and bcc codes are sent by clickListener together with the addresses already selected
     * in that row.
     */
    private static final int REQUEST_PICK_CONTACT_TO = 201;
    private static final int REQUEST_PICK_CONTACT_CC = 202;
    private static final int REQUEST_PICK_CONTACT_BCC = 203;
    private static final int REQUEST_PICK_CONTACT_NOTIFY =204;

    /**
     * Negative dp offsets for the full-info popup; they are turned into pixels once, in the
     * mFullInfoPopWin offset fields.
     */
    private final static int FULL_INFO_POPWIN_X_OFFSET_DP = -10;
    private final static int FULL_INFO_POPWIN_Y_OFFSET_DP = -10;

    private LayoutInflater layoutInflater;

    // account
    private TextView accountEmailTextView;

    // recipients
    private TextView toRecipientTextView;
    private AutoCompleteTextView toRecipientEditText;
    private FlowLayout toRecipientFlowLayout;
    private ImageView toRecipientPlusImageView;
    private TextView ccRecipientTextView;
    private AutoCompleteTextView ccRecipientEditText;
    private FlowLayout ccRecipientFlowLayout;
    private ImageView ccRecipientPlusImageView;
    private LinearLayout ccRecipientRowLinearLayout;
    private TextView bccRecipientTextView;
    private AutoCompleteTextView bccRecipientEditText;
    private FlowLayout bccRecipientFlowLayout;
    private ImageView bccRecipientPlusImageView;
    private LinearLayout bccRecipientRowLinearLayout;
    private TextView notifyRecipientTextView;
    private EditText notifyRecipientEditText;
    private FlowLayout notifyRecipientFlowLayout;
    private ImageView notifyRecipientPlusImageView;
    private LinearLayout notifyRecipientRowLinearLayout;
    private ImageView showNotifyRowImageView;

    private View rootView;

    // subject
    private EditText subjectEditText;

    // attachment view
    private ImageView addAttachmentTakePhotoBtn;
    private ImageView addAttachmentPickPhotoBtn;
    private ImageView addAttachmentPickFileBtn;
    private ImageView attachmentBarToggleBtn;
    private LinearLayout attachmentBar;
    private LinearLayout attachmentContainer;
    private TextView attachmentCountTextView;

    // content editor
    private SummernoteWebview contentEditWebview;
    private SummernoteWebview quoteMailSummernoteWebView;
    private SummernoteWebview signatureWebview;
    /**
     * Both editor listeners show the formatting toolbar only while this is non-null, so leaving it
     * null keeps the toolbar hidden even when an editor gets focus.
     */
    private SummernoteWebview curFocusSummernoteWebview;
    private SummernoteWebview.RequestInterceptor requestInterceptor;

    //--Editor FormatBar
    private LinearLayout editorToolbar;         //簡易格式編輯工具列

    //BOLD
    private CheckBox boldCheckbox;
    /**
     * Public so code outside this class can read and set the current formatting state directly.
     */
    public BoldState boldState = BoldState.Noarmal;

    //LIST
    private CheckBox unorderListCheckbox;
    public ListStyle listStyle = ListStyle.Unordered;

    //ALIGN
    private CheckBox alignCenterCheckbox;
    public TextAlign textAlign = TextAlign.Start;

    //Font Size
    private RelativeLayout fontSizeLayout;
    public int fontSize = FONT_SIZE_MID;
    private RelativeLayout fontSizesWrapperLayout;
    private TextView smallFontBtn;
    private TextView midFontBtn;
    private TextView bigFontBtn;

    //Font Color
    private RelativeLayout fontColorLayout;
    public String fontColor = FONT_COLOR_BLACK;
    private LinearLayout fontColorsWrapperLayout;
    private View colorBlackBtn;
    private View colorRedBtn;
    private View colorBlueBtn;
    private View colorGrayBtn;

    /**
     * Popup size in dp, kept as fields rather than constants.
     */
    private PopupWindow morePopupWindow;
    private int morePopwinWidthDp = 80;
    private int morePopwinHeightDp = 135;

    private TextView sendTextView;

    // Per message flags and attributes
    private Mail.Type mType;
    private String mSubject;
    private String mContent;
    private String[] mTos;
    private String[] mCcs;
    private String[] mBccs;
    private String[] mNotify;
    private String[] mAttPaths;
    private String mSignature;
    private long mMailId;
    private long mQuotedMailId;
    /**
     * Separate from the normal and inline collections below; those split quoted attachments by
     * kind, and normal ones are keyed by Uri.
     */
    private List<MailAttachment> mQuotedMailAttachments = new ArrayList<MailAttachment>();
    // quoted normal attachment
    private HashMap<Uri, MailAttachment> mQuotedMailNormalAttachments = new HashMap<Uri, MailAttachment>();
    // quoted inline attachment
    private List<MailAttachment> mQuotedMailInlineAttachments = new ArrayList<MailAttachment>();
    // Attachments being downloaded, by id
    private Map<Long, MailProgressCallback> mDownloadingAttachments =
            Collections.synchronizedMap(new HashMap<Long, MailProgressCallback>());
    // Quote the origin mail's text or not
    private CheckBox quoteOrgMailCheckBox;
    // Edit orgin mail quote button
    private TextView editOrgMailTextView;
    private LinearLayout quoteActionWrapperLinearLayout;
    /**
     * Starts as Hidden; see QuotedMailRelation.
     */
    private QuotedMailRelation quotedMailRelation = QuotedMailRelation.Hidden;

    private SendType mSendType = SendType.Normal;
    /**
     * Starts false, so a compose opens as an ordinary mail unless this is set.
     */
    private boolean mSendMailForInvite = false;

    // The original message that is being reply,forward or draft
    private Mail mOrgMail;
    private Mail mQuotedMail;

    private Toolbar toolbar;

    private View mSelectedItemView;

    private MailManager mMailManager;
    private MailFullInfoPopWin mMailFullInfoPopWin;

    private LinearLayout popwinMoreCc;
    private LinearLayout popwinMoreBcc;
    private LinearLayout popwinMoreContact;

    private DialogApi mDialogApi;

    private MsgNotifyTipPopWin mMsgNotifyTipPopWin;

    private MailAccount mMailAccount;

    private File cameraTargetFile;

    /**
     * Evaluated during instance construction; the int cast truncates toward zero, so a result of
     * -20.7 becomes -20.
     */
    private final int mFullInfoPopWinXOffset = (int) dp2px(FULL_INFO_POPWIN_X_OFFSET_DP);
    private final int mFullInfoPopWinYOffset = (int) dp2px(FULL_INFO_POPWIN_Y_OFFSET_DP);

    private AttachmentPresenter attachmentPresenter;
    private MailComposeAddGuide mailComposeAddGuide;

    private BaseContactManager baseContactManager;

    private MailComposeRecipientViewController recipientViewController;
    private RecipientPrensenter recipientPrensenter;
    private ContactSearchResultAdapter searchResultAdapter;

    /**
     * One listener instance of each kind can be attached to many views, because none of them keeps
     * per-view state.
     */
    private EditorWebviewtOnTouchListener mEditorWebviewtOnTouchListener = new EditorWebviewtOnTouchListener();
    private EditorWebviewFocusListener mEditorWebviewFocusListener = new EditorWebviewFocusListener();
    private InputAreaClickListener mInputAreaClickListener = new InputAreaClickListener();
    private InputAreaFocusListener mInputAreaFocusListener = new InputAreaFocusListener();

    /**
     * Finds the tapped view by reference. The three attachment buttons are mutually exclusive
     * branches, while the four plus icons are checked one after another inside the final else.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each branch logs an analytics event before it acts, so the event is recorded even if
            // the action that follows fails.
            if (v == addAttachmentPickPhotoBtn) {
                MobclickAgent.onEvent(MailComposeActivity.this, "mail_compose_add_attachment_pick_photo");
                PhotoPick.trigerPhotoPicker(MailComposeActivity.this, REQUEST_ADD_ATTACHEMENT_PICK_PHOTO);
            } else if (v == addAttachmentTakePhotoBtn) {
                MobclickAgent.onEvent(MailComposeActivity.this, "mail_compose_add_attachment_capture_photo");
                actionTakePhoto();
            } else if (v == addAttachmentPickFileBtn) {
                MobclickAgent.onEvent(MailComposeActivity.this, "mail_compose_add_attachment_pick_file");
                actionToFilePickerFragment();
            } else {
                // The to row's plus icon opens a popup instead of starting the contact picker
                // directly, and it logs no event here.
                if (v == toRecipientPlusImageView) {
                    showToRecipientMorePopupWindow();
                }
                if (v == ccRecipientPlusImageView) {
                    MobclickAgent.onEvent(MailComposeActivity.this, "mail_compose_add_contact_cc");
                    // Request code 202 identifies the result as belonging to the cc row.
                    baseContactManager.actionPickContact(MailComposeActivity.this, REQUEST_PICK_CONTACT_CC,
                            recipientViewController.getSelectedCcRecipientEmail());
                }
                if (v == bccRecipientPlusImageView) {
                    MobclickAgent.onEvent(MailComposeActivity.this, "mail_compose_add_contact_bcc");
                    baseContactManager.actionPickContact(MailComposeActivity.this, REQUEST_PICK_CONTACT_BCC,
                            recipientViewController.getSelectedBccRecipientEmail());
                }
                if (v == notifyRecipientPlusImageView) {
                    // Picking a phone contact needs the contacts permission first
                    if (ContextCompat.checkSelfPermission(MailComposeActivity.this, Manifest.permission.READ_CONTACTS)
                            != PackageManager.PERMISSION_GRANTED) {
                        // The request is asynchronous; the phone picker is not started on this
                        // tap, so it has to be started again once permission is granted.
                        ActivityCompat.requestPermissions(MailComposeActivity.this,
                                new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
                    } else {
                        // Reached only when READ_CONTACTS is already granted.
                        startActivityForChoosePhone();
                    }
                }
            }
        }
    };

    /**
     * Any tap on an input area closes the attachment bar.
     */
    class InputAreaClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            hideAttachmentBar();
        }
    }

    /**
     * Only gaining focus closes the bar; losing focus changes nothing.
     */
    class InputAreaFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                hideAttachmentBar();
            }
        }

    }

    /**
     * Returns false every time, so the WebView still handles the touch itself for text selection,
     * caret placement and focus.
     */
    class EditorWebviewtOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // getActionMasked drops the pointer index, so ACTION_DOWN matches only the first
            // finger; later fingers arrive as ACTION_POINTER_DOWN and are ignored.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    /*
                     * 大附件面板隐藏时，点击对应WebView，显示编辑格式工具Bar
                     */
                    if (editorToolbar.getVisibility() == View.GONE && curFocusSummernoteWebview != null){
                        // Shows the toolbar only when it is fully GONE and an editor is tracked as
                        // focused; an INVISIBLE toolbar is left alone.
                        showEditorToolBar();
                    }
                    //触摸附件面板以外的区域时，隐藏大附件面板
                    if(attachmentBar.getVisibility() == View.VISIBLE) {
                        // Runs regardless of the toolbar branch, so one touch can both show the
                        // toolbar and close the attachment bar.
                        hideAttachmentBar();
                    }
                    break;
                default:break;
            }
            return false;
        }
    }

    /**
     * The instanceof check makes this listener do nothing when it is attached to a view other than
     * a SummernoteWebview.
     */
    class EditorWebviewFocusListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (v instanceof SummernoteWebview) {
                if (hasFocus) {
                    if (curFocusSummernoteWebview != null) {
                        // On focus gain the attachment bar is hidden whether or not the toolbar is
                        // shown.
                        showEditorToolBar();
                    }
                    //触摸EidtText以外的区域时，隐藏大附件面板
                    hideAttachmentBar();
                } else {
                    // Any editor losing focus hides the toolbar; when focus moves from one editor
                    // to another, the gaining editor can show it again.
                    hideEditorToolBar();
                }
            }
        }
    }

    /**
     * An inner class, so it uses the enclosing activity as its context and can only be created
     * while that activity exists.
     */
    class MsgNotifyTipPopWin extends PopupWindow {
        private View mContentView;

        @SuppressWarnings("deprecation")
        public MsgNotifyTipPopWin() {
            super(MailComposeActivity.this);

            // Inflated with a null parent, so the layout params of the root view are dropped; the
            // size is set explicitly to wrap content below.
            mContentView = getLayoutInflater().inflate(R.layout.popwin_msg_notify_tip, null);

            // A non-null background lets a touch outside the popup dismiss it on older Android
            // releases; the no-argument BitmapDrawable constructor is deprecated, which is why the
            // warning is suppressed.
            setBackgroundDrawable(new BitmapDrawable());

            setContentView(mContentView);

            // A focusable popup takes key events, so the back key dismisses it before the activity
            // sees the key.
            setFocusable(true);
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

            // The dismiss listener does nothing, so dismissing the popup has no side effects.
            setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                }
            });
        }
    }

}
