/*
 * Holds the fields, request codes and listeners of the mail compose screen. The screen has
 * recipient rows for to, cc, bcc and notify, a subject field, three Summernote web views for the
 * body, the quoted mail and the signature, a formatting toolbar and an attachment bar. One shared
 * click listener checks which view was tapped and starts photo picking, camera capture, file
 * picking, contact picking or a contacts-permission request. The touch and focus listeners keep
 * the toolbar and attachment bar consistent: touching or focusing an editor hides the attachment
 * bar, and it shows the toolbar only when curFocusSummernoteWebview is set.
 *
 * Builds the Intent that opens the mail compose screen, and holds the controller that draws that
 * screen's attachment rows. One static entry point takes fields the caller already has. The other
 * derives them from an existing Mail on a background thread: it loads the mail if needed, parses a
 * JSON draft extra, pulls notify numbers from marked HTML and turns attachments into a forward.
 * Both routes go through generateIntent and start the activity only if the extras bundle is not
 * too large. The controller keys row views by attachment URI and tracks running quoted-attachment
 * downloads by attachment id, so a second click on a row can cancel its download.
 *
 * Runs the mail compose screen. onCreate picks an account, falling back to the default account or
 * sending the user to account selection, and checks that the account can send mail. It then wires
 * the recipient and attachment presenters, fills the views and, after a delay, snapshots a freshly
 * built draft into mOrgMail. Leaving by back press or swipe goes through shouldNotifySaveDraft,
 * which compares a newly built draft with that snapshot and either finishes or offers to save to
 * the Drafts folder. The Summernote editors push their formatting state into
 * updateSummernoteButtonsState, which is mirrored onto the toolbar checkboxes on the UI thread.
 *
 * Builds the mail compose screen for one account: recipient rows (To, Cc, Bcc and a notification
 * row), a subject field, rich-text editors for the body, signature and quoted original, an
 * attachment bar, and a formatting toolbar. initView looks up every view and attaches its
 * listeners, and that wiring is how the parts cooperate. Recipient input is split two ways: picked
 * or typed addresses go to recipientPrensenter, while focus, deletion and row visibility go to
 * recipientViewController. Every toolbar command goes to whichever editor
 * curFocusSummernoteWebview points at. The public enum fields hold the toolbar's button state.
 *
 * Builds a compose screen's state from the launching intent, any recovered edit state and the
 * current account: recipients, subject, body, signature, attachments and an optional quoted mail.
 * initData merges its sources in a fixed priority: mailto Uri data first, then standard share
 * extras, then the app's own extras, and each later source only fills fields that are still null
 * or empty. Recipients go to a RecipientPrensenter and the view controller, and attachments go to
 * an AttachmentPresenter. HTML is loaded into SummernoteWebview editors that share one interceptor
 * for cid: images. The quoted-mail relation decides which quote views are shown, and every change
 * of relation rebuilds mQuotedMailAttachments.
 *
 * Runs the mail compose screen: it toggles the attachment bar and editor toolbar, opens the
 * cc/bcc/contact popup, and starts pickers for photos, the camera, files, contacts and a phone
 * number. Each picker is launched with a request code, and onActivityResult routes the returned
 * data by that code. Attachments go to attachmentPresenter, and recipients and SMS-notify numbers
 * go to recipientPrensenter. The camera output path is kept in SharedPreferences between launching
 * the camera and getting its result. initPopupWindow must run before any popup is shown, because
 * it creates morePopupWindow, mMailFullInfoPopWin and mMsgNotifyTipPopWin.
 *
 * Builds, saves and sends a mail from the compose screen. create() collects recipients and subject
 * synchronously, then reads the body, signature and (when a quote is kept) quoted HTML from their
 * web views in nested callbacks, so each step runs only after the one before returns. It joins
 * them into one HTML body, records editor state in a MailDraftExtra serialized to JSON, and hands
 * the result of MailManager.createMail to a callback. saveEditStatus() stores the same editor
 * state in SharedPreferences unless finish() has marked a normal end, and
 * shouldRecoverEditStatus() reads that flag back. send() validates the recipients and subject
 * before starting creation.
 *
 * Composes and sends a mail. Two kinds of input field turn typed text into selected entries:
 * recipient fields take email addresses and the notify field takes SMS phone numbers. Each send
 * path builds a mail through create, saves it to the outbox, deletes the draft being edited and
 * passes the mail to MailManager.sendMail. On an ordinary send, a progress callback shows a timed
 * ramp up to 50 and then the real progress. When the send ends, the callback either raises contact
 * weights and sends notify SMS, or records the failure and posts a MailSendResult. The invite path
 * creates one mail for each selected To contact and also sends invitations.
 *
 * Handles the mail compose screen: recipient chips for To, Cc and Bcc, a list of phone numbers for
 * message notification, a one-time guide popup, and a text digest used to tell whether a draft
 * changed. The inner controller keeps each recipient list in step with a FlowLayout of chip views,
 * where every row holds its input view as the last child and chips are inserted just before it.
 * The list index and the child index of a chip therefore match, and the remove methods depend on
 * that. All rows share one mSelectedItemView, which records the chip the user last tapped.
 *
 * Runs the mail compose screen: a rich-text editor with its toolbar, an attachment bar, and four
 * recipient rows (To, Cc, Bcc and notify numbers). Focus, click and touch listeners keep the bars
 * in step, hiding the attachment bar when any input is used and showing the editor toolbar only
 * while an editor webview is in use. MailComposeRecipientViewController switches each recipient
 * row between an editing state and a collapsed one-line summary. MailFullInfoPopWin shows a tapped
 * recipient chip's full address, with its arrow aimed at the chip. It shares mSelectedItemView
 * with the activity, and reads the chip's ViewTagSelectContactItemArg tag to remove or open that
 * recipient.
 */
package cn.lormerel.ares.mail.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;
import cn.lormerel.ares.framework.contact.BaseContact;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.file.FileApi;
import cn.lormerel.ares.framework.mail.event.MailSendResult;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.ui.activity.FilePickerActivity;
import cn.lormerel.ares.framework.ui.adapter.ContactSearchResultAdapter;
import cn.lormerel.ares.framework.ui.guide.component.MailComposeAddGuide;
import cn.lormerel.ares.framework.util.DensityUtil;
import cn.lormerel.ares.framework.util.DialogHelper;
import cn.lormerel.ares.framework.util.KeyboardUtils;
import cn.lormerel.ares.framework.util.Md5Utils;
import cn.lormerel.ares.framework.util.NetworkUtils;
import cn.lormerel.ares.framework.util.PathUtil;
import cn.lormerel.ares.framework.util.SystemTool;
import cn.lormerel.ares.framework.util.ToastUtil;
import cn.lormerel.ares.framework.view.FlowLayout;
import cn.lormerel.ares.framework.view.swipeback.SwipeBackLayout;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.core.MailProgressCallback;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailAccountBean;
import cn.lormerel.ares.mail.model.MailAddress;
import cn.lormerel.ares.mail.model.MailAddressBean;
import cn.lormerel.ares.mail.model.MailAttachment;
import cn.lormerel.ares.mail.model.MailBean;
import cn.lormerel.ares.mail.model.MailFolder;
import cn.lormerel.ares.mail.ui.activity.compose.Attachment;
import cn.lormerel.ares.mail.ui.activity.compose.AttachmentPresenter;
import cn.lormerel.ares.mail.ui.activity.compose.RecipientPrensenter;
import cn.lormerel.ares.mail.ui.dialog.DialogApi;
import cn.lormerel.ares.mail.ui.view.SummernoteWebview;
import cn.lormerel.ares.mail.util.AttachmentUtil;
import cn.lormerel.ares.mail.util.HtmlConverter;
import cn.lormerel.ares.mail.util.MailHelper;
import cn.lormerel.ares.mail.util.MailToUtil;
import cn.lormerel.ares.mail.util.SizeFormatter;
import cn.lormerel.filepicker.model.FilePickerParam;
import cn.lormerel.photopicker.PhotoPick;
import cn.lormerel.photopicker.entity.Photo;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Allows the user to write a new message.
 *
 * initData dereferences recipientPrensenter, attachmentPresenter, recipientViewController,
 * mMailManager and the view fields without null checks, so all of them must be assigned before it
 * runs.
 *
 * 信件撰写
 *
 * Holds the compose state that both send paths read: the account and its manager, the quoted mail
 * for replies, and the id of the draft being edited.
 *
 * 撰写页面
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
    /**
     * initData sets this to Reply whenever any To address arrives, whatever the mail type.
     */
    private enum SendType {
        // 普通邮件
        Normal,
        // 回复邮件(收件人已经填上，需要直接跳到正文)
        Reply,
    }

    /** 原文邮件关系，默认为无关系：隐藏 */
    /**
     * The field quotedMailRelation starts as Hidden, so no quote state applies until something
     * assigns another value.
     *
     * Tells how a quoted original mail relates to the draft. Only Edit_Quoted_Mail makes
     * actionStart also pass the edited original content.
     *
     * Stored in preferences by ordinal, so the order of these constants must stay fixed.
     *
     * Its ordinal is persisted as "quoted_mail_relation", so reordering the constants changes what
     * a saved value means.
     */
    public enum QuotedMailRelation {
        // 引用原文
        /**
         * 存在引用的信件
         */
        Quoted,
        // 不引用原文
        /**
         * 没有引用的信件
         */
        No_Quoted,
        // 编辑原文
        /**
         * 存在引用的信件，并且对引用信件做了编辑
         */
        /** The user is editing the quoted mail directly */
        Edit_Quoted_Mail,
        // 隐藏
        /**
         * 页面初始化阶段信件的引用状态
         */
        Hidden,
    }

    /**
     * Shared by the static actionStart(Activity, Mail) to parse a mail's extra JSON into
     * MailDraftExtra; it is used from the background thread that method starts.
     *
     * One shared Gson instance turns the MailDraftExtra into the JSON extra string passed to
     * createMail.
     */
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
    /**
     * A recipient typed into a field is taken as complete once the text ends with one of these
     * separators.
     */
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
     *
     * Alignment shown by the center button: Center when it is checked, Start otherwise, since the
     * button can only switch between centered and left.
     */
    public enum TextAlign {
        Start, Center,
    }

    /**
     * listStyle starts at Unordered, not None.
     *
     * Whether the unordered-list button is on; only two states exist, so any other list type
     * cannot be shown by this toolbar.
     */
    public enum ListStyle {
        None, Unordered,
    }

    /**
     * boldState starts at Noarmal; the constant name is used as it stands.
     *
     * Bold button state; Noarmal is the unchecked value.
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
    /**
     * Summary label for the To row; clearToRecipientFocus shows it in place of the chip layout.
     */
    private TextView toRecipientTextView;
    /**
     * Input for a To address, committed by clearToRecipientFocus when its text is a valid email
     * address.
     */
    private AutoCompleteTextView toRecipientEditText;
    /**
     * Holds To chips followed by the input row as the last child; chips are always inserted at
     * getChildCount() - 1.
     */
    private FlowLayout toRecipientFlowLayout;
    private ImageView toRecipientPlusImageView;
    private TextView ccRecipientTextView;
    private AutoCompleteTextView ccRecipientEditText;
    private FlowLayout ccRecipientFlowLayout;
    private ImageView ccRecipientPlusImageView;
    private LinearLayout ccRecipientRowLinearLayout;
    private TextView bccRecipientTextView;
    private AutoCompleteTextView bccRecipientEditText;
    /**
     * Holds Bcc chips with the same last-child layout rule as the To and Cc rows.
     */
    private FlowLayout bccRecipientFlowLayout;
    private ImageView bccRecipientPlusImageView;
    private LinearLayout bccRecipientRowLinearLayout;
    private TextView notifyRecipientTextView;
    private EditText notifyRecipientEditText;
    /**
     * Holds one chip per entry in notifyRecipient, in the same order, before a trailing input
     * child.
     */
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
     *
     * Target of every bold, align, list, size and color command. initView never assigns it, so it
     * has to be set before any toolbar button is tapped.
     *
     * The listeners treat a non-null value as a sign that some editor webview has held focus, and
     * show the editor toolbar only then.
     */
    private SummernoteWebview curFocusSummernoteWebview;
    private SummernoteWebview.RequestInterceptor requestInterceptor;

    /******************* SUMMERNOTE PLACE *********************/
    //--Editor FormatBar
    private LinearLayout editorToolbar;         //簡易格式編輯工具列

    //BOLD
    /**
     * The three toggle buttons on the formatting toolbar; they are hidden while the size or color
     * picker is open.
     */
    private CheckBox boldCheckbox;
    /**
     * Public so code outside this class can read and set the current formatting state directly.
     *
     * Current toolbar formatting state, overwritten on every updateSummernoteButtonsState call;
     * the color and size defaults are the same fallbacks used by updateFontColor and
     * updateFontSize.
     *
     * Toolbar state written by the checkbox handlers before each editor command, and read by
     * updateSummernoteButtonsView when it redraws the buttons; the defaults are not bold,
     * unordered list and start alignment.
     */
    public BoldState boldState = BoldState.Noarmal;

    //LIST
    private CheckBox unorderListCheckbox;
    public ListStyle listStyle = ListStyle.Unordered;

    //ALIGN
    private CheckBox alignCenterCheckbox;
    public TextAlign textAlign = TextAlign.Start;

    //Font Size
    /**
     * Each picker has a layout that opens it and a wrapper that holds its choices; a wrapper's
     * visibility tells whether that picker is open.
     */
    private RelativeLayout fontSizeLayout;
    /**
     * Starting size in the editor's units, the same value the middle size button applies.
     */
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
    /**************** SUMMERNOTE PLACE END *********************/

    /**
     * Popup size in dp, kept as fields rather than constants.
     */
    private PopupWindow morePopupWindow; // More Popup Window
    private int morePopwinWidthDp = 80;// 上下文菜单的宽度
    /**
     * Both dp sizes are turned into pixels in initPopupWindow; the width also sets the popup's
     * horizontal offset in showToRecipientMorePopupWindow.
     */
    private int morePopwinHeightDp = 135;

    private TextView sendTextView;

    // Per message flags and attributes
    /** 邮件来源：回复，转发等 */
    /**
     * saveEditStatus calls getValue() on this, so it must be set before the editor state is saved.
     */
    private Mail.Type mType;
    /** 主题 */
    private String mSubject;
    /** 内容 */
    private String mContent;
    /** 收件人 */
    private String[] mTos;
    /** 抄送人 */
    private String[] mCcs;
    /** 密送人 */
    private String[] mBccs;
    /** 通知阅读人 */
    private String[] mNotify;
    /** 编辑时，附件路径 */
    private String[] mAttPaths;
    /** 签名 */
    private String mSignature;
    /** 邮件ID */
    /**
     * Passed to createMail and stored both in the draft extra and under "mail_id" in the saved
     * edit state.
     *
     * Id of the draft being edited. The value -1 is checked before deleting from the draft folder,
     * so -1 means no draft is removed.
     */
    private long mMailId;
    /** 要回复或转发的邮件 */
    /**
     * Saved under "quoted_mail_id" by saveEditStatus, while create() takes the quoted id from
     * mQuotedMail.getId() instead.
     *
     * Copied into the failure MailSendResult so that listeners can relate the failed send to the
     * mail being answered.
     */
    private long mQuotedMailId;
    /**
     * Separate from the normal and inline collections below; those split quoted attachments by
     * kind, and normal ones are keyed by Uri.
     *
     * 引用的原文邮件附件
     *
     * Starts as an empty list, so create() can size its id array and pass the list to createMail
     * without a null check.
     */
    private List<MailAttachment> mQuotedMailAttachments = new ArrayList<MailAttachment>();
    // quoted normal attachment
    /**
     * Maps the URI of a quoted attachment's row to its MailAttachment; the row click handler looks
     * the attachment up here to open or download it.
     */
    private HashMap<Uri, MailAttachment> mQuotedMailNormalAttachments = new HashMap<Uri, MailAttachment>();
    // quoted inline attachment
    /**
     * Attachments flagged inline are kept apart from the normal ones, so they are never handed to
     * attachmentPresenter, yet rebuildQuotedAttachment always adds them back.
     */
    private List<MailAttachment> mQuotedMailInlineAttachments = new ArrayList<MailAttachment>();
    // Attachments being downloaded, by id
    /**
     * An id is present only while its download is running; the click handler, onProgress,
     * onSuccess and onFailure all read or remove entries here.
     */
    private Map<Long, MailProgressCallback> mDownloadingAttachments =
            Collections.synchronizedMap(new HashMap<Long, MailProgressCallback>());
    // Quote the origin mail's text or not
    private CheckBox quoteOrgMailCheckBox;
    // Edit orgin mail quote button
    private TextView editOrgMailTextView;
    private LinearLayout quoteActionWrapperLinearLayout;
    /**
     * Starts as Hidden; see QuotedMailRelation.
     *
     * Starts as Hidden. initData sets it from the mail type and then from a saved relation, and
     * quotedMail, notQuotedMail and editQuotedMail change it afterwards.
     *
     * Starts as Hidden, and create() fetches quoted HTML only for Quoted or Edit_Quoted_Mail, so
     * the initial state adds no quote.
     */
    private QuotedMailRelation quotedMailRelation = QuotedMailRelation.Hidden;

    /** 邮件发送类型：普通，回复 */
    /**
     * Read only when weighting To addresses in updateContactsOnSendMail. The shown code keeps it
     * at Normal.
     */
    private SendType mSendType = SendType.Normal;
    /** 主题是否发送邀请 */
    /**
     * Starts false, so a compose opens as an ordinary mail unless this is set.
     *
     * While true, shouldNotifySaveDraft always answers that no save is needed, so leaving never
     * shows the draft dialog.
     *
     * Selects the invite send path at the end of send() when the subject is not blank.
     */
    private boolean mSendMailForInvite = false;

    // The original message that is being reply,forward or draft
    private Mail mOrgMail;// The original mail, used to tell whether the draft was modified.
    /*** 要回复或转发的邮件 */
    /**
     * The mail whose attachments are quoted; it is passed to openAttachment and loadAttachment for
     * every quoted-attachment action.
     */
    private Mail mQuotedMail;

    private Toolbar toolbar;

    /**
     * While a view is held here, a recipient field that loses focus keeps its row's focus state
     * instead of clearing it.
     *
     * The chip last tapped in any row, or null; focus loss and delete on a notify chip reset it,
     * and click handlers on all rows overwrite it.
     *
     * The chip the full-info popup refers to. Its tag holds a ViewTagSelectContactItemArg. The
     * popup's listeners read it, and it is set to null on every dismiss.
     */
    private View mSelectedItemView;

    /** 邮件管理者 */
    private MailManager mMailManager;
    private MailFullInfoPopWin mMailFullInfoPopWin;

    private LinearLayout popwinMoreCc;
    private LinearLayout popwinMoreBcc;
    private LinearLayout popwinMoreContact;

    private DialogApi mDialogApi;

    private MsgNotifyTipPopWin mMsgNotifyTipPopWin;

    /** 当前账号 */
    /**
     * Must be set before initView runs, because initView reads its email for the header and for
     * the contact search adapter.
     */
    private MailAccount mMailAccount;

    /**
     * Set when the camera is launched, and rebuilt in onActivityResult from the path saved in
     * SharedPreferences rather than trusted as still set.
     */
    private File cameraTargetFile;

    /**
     * Evaluated during instance construction; the int cast truncates toward zero, so a result of
     * -20.7 becomes -20.
     *
     * Computed while the instance is being built, before onCreate, so dp2px reads display density
     * through LormeRelApplication instead of this activity; at density 2.0 the offset is -10 * 2 +
     * 0.5 = -19.5, cast to -19 px.
     */
    private final int mFullInfoPopWinXOffset = (int) dp2px(FULL_INFO_POPWIN_X_OFFSET_DP);
    private final int mFullInfoPopWinYOffset = (int) dp2px(FULL_INFO_POPWIN_Y_OFFSET_DP);

    private AttachmentPresenter attachmentPresenter;
    private MailComposeAddGuide mailComposeAddGuide;

    private BaseContactManager baseContactManager;

    /**
     * Handles how recipient rows look and take focus: showing the notification row, clearing or
     * moving focus, and removing chips by index.
     */
    private MailComposeRecipientViewController recipientViewController;
    /**
     * Receives new addresses for To, Cc and Bcc, whether picked from the dropdown or typed.
     *
     * Held separately from the controller's own presenter field; the controller only uses the one
     * passed to its setter.
     *
     * The controller declares its own field of the same name, so the controller's methods use that
     * one, not this.
     */
    private RecipientPrensenter recipientPrensenter;
    /**
     * One adapter serves the To, Cc and Bcc dropdowns; each row's item listener reads the chosen
     * contact from this adapter by position.
     */
    private ContactSearchResultAdapter searchResultAdapter;

    /**
     * One listener instance of each kind can be attached to many views, because none of them keeps
     * per-view state.
     *
     * Single instances shared by all three editors and by the subject and recipient inputs, so
     * each handler gets the touched or focused view as an argument and must work from that.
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
     *
     * A tap on an input that already has focus fires no focus change, so the click also hides the
     * bar.
     */
    class InputAreaClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            hideAttachmentBar();
        }
    }

    /**
     * Only gaining focus closes the bar; losing focus changes nothing.
     *
     * Acts only when focus is gained; losing focus leaves the attachment bar as it is.
     */
    class InputAreaFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // 输入框获取焦点隐藏附件栏
            if (hasFocus) {
                hideAttachmentBar();
            }
        }

    }

    /**
     * Returns false every time, so the WebView still handles the touch itself for text selection,
     * caret placement and focus.
     *
     * Reacts only to ACTION_DOWN, so a drag or lift does not toggle the bars again.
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
                    // 如果编辑器的toolbar是隐藏的，并且有的子WebView获得过焦点，
                    // 显示编辑器的toolbar
                    if (editorToolbar.getVisibility() == View.GONE && curFocusSummernoteWebview != null){
                        // Shows the toolbar only when it is fully GONE and an editor is tracked as
                        // focused; an INVISIBLE toolbar is left alone.
                        showEditorToolBar();
                    }
                    //触摸附件面板以外的区域时，隐藏大附件面板
                    // The visibility check skips the hide call when the bar is already hidden.
                    if(attachmentBar.getVisibility() == View.VISIBLE) {
                        // Runs regardless of the toolbar branch, so one touch can both show the
                        // toolbar and close the attachment bar.
                        hideAttachmentBar();
                    }
                    break;
                default:break;
            }
            // Returning false leaves the event unconsumed, so the webview still gets the touch for
            // cursor placement and scrolling.
            return false;
        }
    }

    /**
     * The instanceof check makes this listener do nothing when it is attached to a view other than
     * a SummernoteWebview.
     *
     * Ignores any view that is not a SummernoteWebview. On gaining focus the attachment bar is
     * always hidden, but the toolbar appears only if curFocusSummernoteWebview is set. Losing
     * focus always hides the toolbar.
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
     *
     * Wrap-content popup holding the SMS-notify tip layout; it is created once in initPopupWindow
     * and reused.
     *
     * A focusable, wrap-content popup showing a fixed tip layout. Its dismiss listener does
     * nothing.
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
            // A non-null background together with setFocusable(true) lets a touch outside the
            // popup or the back key dismiss it on older Android versions.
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

    /**
     * 标记撰写是否正常结束，正常结束时清除保存的编辑状态，否则保存编辑状态
     */
    private boolean normalFinished = false;

    /**
     * If SystemTool.isBundleTooLarge rejects the extras, only a toast is shown and the compose
     * screen is not opened.
     */
    public static void actionStart(Activity from, long mailId, Mail.Type type, String[] tos, String[] ccs,
                                   String[] bccs, String subject, String content, String signature,
                                   String[] attPaths, long quotedMailId, long[] quotedMailAttachmentIds) {

        Intent intent = generateIntent(from, mailId, type, tos, ccs, bccs, subject,
                content, signature, attPaths, quotedMailId, quotedMailAttachmentIds);
        if (SystemTool.isBundleTooLarge(intent.getExtras())) {
            ToastUtil.toast(R.string.mc_mail_compose_too_large_data_in_bundle);
        } else {
            from.startActivity(intent);
        }
    }

    /**
     * Runs on a new thread because loading the mail and parsing its HTML can block. A local mail
     * reopens as a draft under its own id, and any other mail opens as a new mail with id -1.
     */
    public static void actionStart(final Activity context, final Mail mail) {
        new Thread() {
            public void run() {
                if (!(mail.isLocal() || mail.isDownloaded())) {
                    MailManager mailManager = MailManager.getInstance(context);
                    // load mail first
                    try {
                        // Fills the mail in place only when it is neither local nor downloaded. On
                        // failure a toast is shown and the method goes on with whatever the mail
                        // already holds.
                        mailManager.getMail(mailManager.getCurrentAccount(), mailManager.getCurrentFolder(), mail);
                    } catch (LormeRelException e) {
                        e.printStackTrace();
                        ToastUtil.toast( R.string.mc_error_load_mail_failed);
                    }
                }
                MailDraftExtra mailDraftExtra = null;
                String mailExtra = mail.getExtra();
                // A mail whose extra differs from Mail.DEFAULT_EXTRA carries draft state as JSON.
                // When it is parsed, it supplies the type, content, signature, attachment paths,
                // quoted-mail data and notify numbers.
                if (mailExtra != Mail.DEFAULT_EXTRA) {
                    mailDraftExtra = sGson.fromJson(mailExtra, MailDraftExtra.class);
                }
                // if this mail is a local mail, it will regard as a draft, and user can edit it as draft
                // else, a mail will regard as forward mail, user can edit as a creating new mail
                long mailId = mail.isLocal() ? mail.getId() : -1;
                Mail.Type type = mailDraftExtra == null ? Mail.Type.NORMAL : mailDraftExtra.type;
                String[] tos = collectEmails(mail.getTo());
                String[] ccs = collectEmails(mail.getCc());
                String[] bccs = collectEmails(mail.getBcc());
                String subject = mail.getSubject();
                String content = (mailDraftExtra == null ? null : mailDraftExtra.content);

                // Takes notify numbers from the first element with class k9mail whose notifynums
                // attribute is not blank; later matching elements are ignored.
                String k9PreTagClassName = "k9mail";
                String notifyNumAttr = "notifynums";
                String[] notifyNums = null;
                String html = mail.getHtml();
                if (!StringUtils.isBlank(html)) {
                    Document doc = Jsoup.parse(html);
                    Elements elements = doc.getElementsByClass(k9PreTagClassName);
                    for (int i = 0; i < elements.size(); i++) {
                        Element element = elements.get(i);
                        String numbers = element.attr(notifyNumAttr);
                        if (!StringUtils.isBlank(numbers)) {
                            notifyNums = splitNotifyNums(numbers);
                            break;
                        }
                    }
                }


                // Notify numbers stored in the draft extra replace any found in the HTML.
                if (mailDraftExtra != null && mailDraftExtra.notifyNums != null) {
                    notifyNums = mailDraftExtra.notifyNums;
                }

                // Without a draft extra, content falls back to the HTML and then to the plain
                // text. For example, an empty HTML body and plain text "Hi" give content "Hi".
                if (mailDraftExtra == null && (content == null || content.length() == 0)) {
                    if (html != null && html.length() > 0) {
                        content = html;
                    }
                }
                if (mailDraftExtra == null && (content == null || content.length() == 0)) {
                    content = mail.getPlain();
                }
                // With no draft extra the signature is a single space rather than null.
                String signature = mailDraftExtra == null ? " " : mailDraftExtra.signature;

                String[] attPaths = mailDraftExtra == null ? null : mailDraftExtra.attPaths;
                long quotedMailId = mailDraftExtra == null ? -1 : mailDraftExtra.quotedMailId;
                long[] quotedMailAttachmentIds = mailDraftExtra == null ? null : mailDraftExtra.quotedAttIds;
                // Without a draft extra, a mail with attachments becomes a forward. quotedMailId
                // becomes this mail's id, every attachment id is listed, and the type becomes
                // FORWARD_FILE. For attachments with ids 7 and 9, quotedMailAttachmentIds is {7,
                // 9}.
                if (mailDraftExtra == null && mail.getAttachments() != null) {
                    List<MailAttachment> attachments = new ArrayList<>();
                    for (MailAttachment attachment : mail.getAttachments()) {
                        attachments.add(attachment);
                    }
                    if (attachments.size() > 0) {       //这里是转发邮件
                        quotedMailId = mail.getId();
                        quotedMailAttachmentIds = new long[attachments.size()];
                        for (int i = 0; i < attachments.size(); i++) {
                            quotedMailAttachmentIds[i] = attachments.get(i).getId();
                        }
                        type = Mail.Type.FORWARD_FILE;      //代表转发邮件
                    }
                }

                Intent intent = generateIntent(context, mailId, type, tos, ccs, bccs, subject,
                        content, signature, attPaths, quotedMailId, quotedMailAttachmentIds);

                // The quoted relation goes into the Intent only when the draft extra has one. The
                // edited original content is added only for Edit_Quoted_Mail.
                if (mailDraftExtra != null) {
                    if (mailDraftExtra.quotedRelation != null) {
                        intent.putExtra("quoted_mail_relation", mailDraftExtra.quotedRelation);
                        if (mailDraftExtra.quotedRelation == QuotedMailRelation.Edit_Quoted_Mail) {
                            intent.putExtra("edited_org_mail", mailDraftExtra.quotedMailContent);
                        }
                    }
                }
                if (notifyNums != null) {
                    intent.putExtra("notify", notifyNums);
                }
                // Uses the same size guard as the other actionStart, after the notify and relation
                // extras have been added.
                if (SystemTool.isBundleTooLarge(intent.getExtras())) {
                    ToastUtil.toast(R.string.mc_mail_compose_too_large_data_in_bundle);
                } else {
                    context.startActivity(intent);
                }
            }
        }.start();

    }

    /**
     * Returns null for null or blank input. StringUtils.split treats adjacent commas as one
     * separator, and each item is trimmed, so "10, 20" gives {"10", "20"}.
     */
    private static String[] splitNotifyNums(String nums) {
        if (!StringUtils.isBlank(nums)) {
            String[] rawNums = StringUtils.split(nums, ",");
            String[] result = new String[rawNums.length];
            for (int i = 0; i < rawNums.length; i++) {
                result[i] = StringUtils.trim(rawNums[i]);
            }
            return result;
        }

        return null;
    }

    /**
     * mail_id, type, subject, content, signature and quoted_mail_id are always put, even when null
     * or -1. The array extras are put only when non-empty, so the receiver sees a missing key
     * instead of an empty array. type must not be null, because getValue is called on it.
     */
    private static Intent generateIntent(Activity from, long mailId, Mail.Type type, String[] tos, String[] ccs,
                                         String[] bccs, String subject, String content, String signature,
                                         String[] attPaths, long quotedMailId, long[] quotedMailAttachmentIds) {
        Intent intent = new Intent(from, MailComposeActivity.class);
        intent.putExtra("mail_id", mailId);
        intent.putExtra("type", type.getValue());
        if (tos != null && tos.length > 0) {
            intent.putExtra("to", tos);
        }
        if (ccs != null && ccs.length > 0) {
            intent.putExtra("cc", ccs);
        }
        if (bccs != null && bccs.length > 0) {
            intent.putExtra("bcc", bccs);
        }
        intent.putExtra("subject", subject);
        intent.putExtra("content", content);
        intent.putExtra("signature", signature);
        if (attPaths != null && attPaths.length > 0) {
            intent.putExtra("att_path", attPaths);
        }
        intent.putExtra("quoted_mail_id", quotedMailId);

        if (quotedMailAttachmentIds != null && quotedMailAttachmentIds.length > 0) {
            intent.putExtra("quoted_mail_attachment_id", quotedMailAttachmentIds);
        }
        return intent;
    }

    /**
     * Returns null, not an empty array, for a null or empty list, so generateIntent leaves the key
     * out. Only the bare address is kept, without any display name.
     */
    private static String[] collectEmails(List<MailAddress> addrs) {
        if (addrs == null || addrs.size() == 0) {
            return null;
        }

        String[] emails = new String[addrs.size()];
        for (int i = 0; i < emails.length; i++) {
            emails[i] = addrs.get(i).getAddress();
        }
        return emails;
    }

    /**
     * Gson fills these public fields from the mail's extra JSON by field name, so renaming a field
     * stops it from being read out of stored drafts.
     *
     * Filled in by create() and serialized with Gson as the draft extra; notifyNums stays null
     * when nobody is to be notified, and quotedMailId is -1 when there is no quoted mail.
     *
     * Draft fields beyond the header rows. Ids are longs, and several notify numbers, quoted
     * attachment ids and attachment paths can be carried in arrays.
     */
    private class MailDraftExtra {

        public Mail.Type type;

        public long mailId;

        public String content;

        public String signature;

        public String[] attPaths;

        public QuotedMailRelation quotedRelation;

        public long quotedMailId;

        public long[] quotedAttIds;

        public String quotedMailContent;

        public String[] notifyNums;


    }

    /**
     * AttachmentPresenter drives this controller. The attachmentViews map, keyed by URI, is the
     * only link between an Attachment and its row, so add, update and remove must all use the same
     * URI.
     */
    AttachmentPresenter.MailComposeAttachementViewController attachementViewController = new AttachmentPresenter.MailComposeAttachementViewController() {
        private HashMap<Uri, View> attachmentViews = new HashMap<>();

        @Override
        public void addAttachmentView(final Attachment attachment) {
            View view = getLayoutInflater().inflate(R.layout.item_attachment_mail_compose,
                    attachmentContainer, false);
            // The view must be in the map before updateAttachmentView runs, because that method
            // looks it up by URI and does nothing when it is absent.
            attachmentViews.put(attachment.uri, view);
            updateAttachmentView(attachment);
            attachmentContainer.addView(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The presenter previews the user's own attachments. Quoted attachments are
                    // opened through MailManager once downloaded, or are downloaded on click.
                    if (!attachment.isQuotedAttachment()) {
                        attachmentPresenter.previewAttachment(attachment.uri);
                    } else {
                        final MailAttachment mailAttachment = (MailAttachment) mQuotedMailNormalAttachments.get(attachment.uri);
                        if (mailAttachment.isDownloaded()) {
                            mMailManager.openAttachment(MailComposeActivity.this, mMailManager.getCurrentAccount(), mMailManager.getCurrentFolder(), mQuotedMail, mailAttachment, null);
                        } else {
                            final View progressView = view.findViewById(R.id.progressBar);
                            if (mDownloadingAttachments.containsKey(mailAttachment.getId())) {
                                // a second click cancels the running download
                                MailProgressCallback callback = mDownloadingAttachments.remove(mailAttachment.getId());
                                // The removed callback can be null if the download finished
                                // between the check and the remove. Cancelling only sets a flag on
                                // the callback, and the progress bar is hidden at once.
                                if (callback != null) {
                                    callback.setCanceled(true);
                                }
                                progressView.setVisibility(View.GONE);
                            } else {
                                MailProgressCallback<MailAttachment> callback = new MailProgressCallback<MailAttachment>() {
                                    @Override
                                    public void onProgress(int progress) {
                                        MailComposeActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The bar is shown only while the id is still in the
                                                // map, so a progress report that arrives after a
                                                // cancel leaves it hidden.
                                                if (mDownloadingAttachments.containsKey(mailAttachment.getId())) {
                                                    progressView.setVisibility(View.VISIBLE);
                                                } else {
                                                    progressView.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSuccess(MailAttachment result) {
                                        MailComposeActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Clearing the entry means a later click no longer
                                                // counts as a cancel; after hiding the bar, the
                                                // downloaded attachment is opened at once.
                                                mDownloadingAttachments.remove(mailAttachment.getId());
                                                progressView.setVisibility(View.GONE);
                                                mMailManager.openAttachment(MailComposeActivity.this, mMailManager.getCurrentAccount(), mMailManager.getCurrentFolder(), mQuotedMail, mailAttachment, null);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure(String errCode, String errMsg) {
                                        MailComposeActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A failed download is only cleared, with no
                                                // message, so the next click starts a new download.
                                                mDownloadingAttachments.remove(mailAttachment.getId());
                                                progressView.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                };
                                // The callback is registered before loadAttachment is called, so
                                // the entry exists whenever a progress or result callback checks
                                // for it.
                                mDownloadingAttachments.put(mailAttachment.getId(), callback);
                                mMailManager.loadAttachment(mMailManager.getCurrentAccount(), mMailManager.getCurrentFolder(), mQuotedMail, mailAttachment, callback);
                            }
                        }
                    }
                }
            });

        }

        @Override
        public void removeAttachmentView(final Attachment attachment) {
            // The count hint is read from attachmentViews, so the map entry must be removed before
            // updateAttachmentCountHint runs. The quoted attachment for this URI is dropped as
            // well.
            View view = attachmentViews.get(attachment.uri);
            attachmentContainer.removeView(view);
            attachmentViews.remove(attachment.uri);
            removeQuotedNormalAttachment(attachment.uri);
            updateAttachmentCountHint();
        }

        @Override
        public void updateAttachmentView(final Attachment attachment) {
            View view = attachmentViews.get(attachment.uri);
            if (view != null) {
                // Any state other than URI_ONLY counts as loaded. The name, the formatted size and
                // an icon chosen by file name are then shown. Glide loads an image thumbnail only
                // for attachments that are not quoted, and quoted images keep the icon.
                boolean loadComplete = (attachment.state != Attachment.LoadingState.URI_ONLY);

                TextView nameTextView = view.findViewById(R.id.attachment_name_tv);
                TextView sizeTextView = view.findViewById(R.id.attachment_size_tv);
                View progressView = view.findViewById(R.id.progressBar);
                ImageView deleteImageView = view.findViewById(R.id.attachment_delete_iv);
                ImageView contentView = view.findViewById(R.id.attachment_content_iv);
                if (loadComplete) {
                    progressView.setVisibility(View.GONE);
                    nameTextView.setText(attachment.name);
                    sizeTextView.setText(SizeFormatter.formatSize(MailComposeActivity.this, attachment.size));

                    contentView.setImageResource(AttachmentUtil.getFileIconResIdByName(attachment.name));
                    if (AttachmentUtil.isImage(attachment.name) && !attachment.isQuotedAttachment()) {
                        Glide.with(MailComposeActivity.this).load(attachment.uri).into(contentView);
                    }
                } else {
                    progressView.setVisibility(View.VISIBLE);
                    nameTextView.setText(R.string.mc_mail_attachment_loading);
                    sizeTextView.setText("");
                    contentView.setImageResource(AttachmentUtil.unknownFileIcon);
                }
                // The delete listener is set again on every update. Removal goes through the
                // presenter by URI rather than taking the view out here.
                deleteImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        attachmentPresenter.removeAttachment(attachment.uri);
                    }
                });
                updateAttachmentCountHint();
            }

        }

        // Counts every row in attachmentViews, including rows still loading. Zero rows show empty
        // text rather than "0".
        private void updateAttachmentCountHint() {
            int attachmentVisibleCount = attachmentViews.size();
            if (attachmentVisibleCount > 0) {
                attachmentCountTextView.setText(attachmentVisibleCount + "");
            } else {
                attachmentCountTextView.setText("");
            }
        }

    };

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
											if (mail == null) {
												ToastUtil.toast(R.string.mc_mail_compose_save_draft_failed);
												return;
											}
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
	 *
	 * Receives the created mail, or null when createMail threw, because create() swallows that
	 * exception.
	 *
	 * Lets create report the mail it built, so the send steps run once the mail exists.
	 *
	 * Receives the Mail once it has been built.
	 */
	interface CreateMailCallback{
		void OnCreateMailFinish(Mail mail);
	}

    /**
     * Callback contract handed to initRecipientEditText for each recipient row: onInputComplete
     * receives the finished text of an address the user typed, and onDelete receives the index of
     * the chip to remove from that row.
     *
     * Supplied by each recipient field's caller: onInputComplete receives a valid address and
     * onDelete receives the index of the entry to remove.
     *
     * Callbacks from a recipient input: a delete at a position, and text the user has finished
     * typing.
     */
    interface RecipientEditTextAction{
        void onInputComplete(String text);
        void onDelete(int selectedItemInd);
    }

    /**
     * Looks up views and attaches listeners in one pass. Listeners may refer to fields assigned
     * later in this method, because they read those fields only when a tap or focus change
     * happens, after initView has returned.
     */
    private void initView() {
        rootView = findViewById(R.id.root_view);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        accountEmailTextView = (TextView) findViewById(R.id.account_mail_tv);
        // Reads mMailAccount, so the account must be loaded before this method is called.
        accountEmailTextView.setText(mMailAccount.getEmail());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        sendTextView = (TextView) findViewById(R.id.send_tv);
        sendTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is turned off only for the length of the send() call on this thread
                // and is turned back on as soon as send() returns.
                sendTextView.setEnabled(false);
                send();
                sendTextView.setEnabled(true);
            }
        });


        subjectEditText = (EditText) findViewById(R.id.subject_et);

        signatureWebview = (SummernoteWebview) findViewById(R.id.signature_wv);

        editorToolbar = (LinearLayout) findViewById(R.id.summernote_btn_wrapper);
        fontSizeLayout = (RelativeLayout) findViewById(R.id.font_size_rl);
        fontColorLayout = (RelativeLayout) findViewById(R.id.font_color_rl);
        boldCheckbox = (CheckBox) findViewById(R.id.bold_cb);
        alignCenterCheckbox = (CheckBox) findViewById(R.id.aligncenter_cb);
        unorderListCheckbox = (CheckBox) findViewById(R.id.unorderlist_cb);

        // The body editor and the quote editor get a reference to this activity; the signature
        // editor does not.
        contentEditWebview = (SummernoteWebview) findViewById(R.id.mail_content_view);
        contentEditWebview.setMailComposeActivity(this);

        fontSizeLayout = (RelativeLayout) findViewById(R.id.font_size_rl);
        fontSizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The size button toggles its picker. If the picker is open,
                // defaultSummernoteVisibility puts the toolbar back; if not, the picker opens and
                // every other control is hidden except this button, which stays so it can be
                // tapped to close the picker.
                if (fontSizesWrapperLayout.getVisibility() == View.VISIBLE) {
                    defaultSummernoteVisibility();
                } else {
                    fontSizesWrapperLayout.setVisibility(View.VISIBLE);
                    fontColorLayout.setVisibility(View.GONE);
                    boldCheckbox.setVisibility(View.GONE);
                    alignCenterCheckbox.setVisibility(View.GONE);
                    unorderListCheckbox.setVisibility(View.GONE);
                }
            }
        });

        fontColorLayout = (RelativeLayout) findViewById(R.id.font_color_rl);
        fontColorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the size button: while the color picker is open, the size button
                // and the three checkboxes are hidden, and tapping this button again restores
                // them.
                if (fontColorsWrapperLayout.getVisibility() == View.VISIBLE) {
                    defaultSummernoteVisibility();
                } else {
                    fontColorsWrapperLayout.setVisibility(View.VISIBLE);
                    fontSizeLayout.setVisibility(View.GONE);
                    boldCheckbox.setVisibility(View.GONE);
                    alignCenterCheckbox.setVisibility(View.GONE);
                    unorderListCheckbox.setVisibility(View.GONE);
                }
            }
        });

        // These toggles use click listeners, not checked-change listeners, so a programmatic
        // setChecked, as updateSummernoteButtonsView may do, never sends the editor another
        // command.
        boldCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = boldCheckbox.isChecked();
                if (isChecked) {
                    boldState = BoldState.Bold;
                } else {
                    boldState = BoldState.Noarmal;
                }
                // Sent the same way in both branches, so the editor flips bold on its own.
                // boldState only mirrors the checkbox, and the two can disagree if the editor's
                // selection was already bold.
                curFocusSummernoteWebview.bold();
                updateSummernoteButtonsView();
            }
        });
        alignCenterCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = alignCenterCheckbox.isChecked();
                if (isChecked) {
                    textAlign = TextAlign.Center;
                    // Unlike bold, alignment is set outright: checked centers the text and
                    // unchecked left-aligns it, so a repeated tap cannot leave the editor out of
                    // step.
                    curFocusSummernoteWebview.textAlignCenter();
                } else {
                    textAlign = TextAlign.Start;
                    curFocusSummernoteWebview.textAlignLeft();
                }
                updateSummernoteButtonsView();
            }
        });
        unorderListCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = unorderListCheckbox.isChecked();
                if (isChecked) {
                    listStyle = ListStyle.Unordered;
                } else {
                    listStyle = ListStyle.None;
                }
                // Sent the same way whether the box was just checked or unchecked, so the editor
                // toggles the list itself. listStyle records only the checkbox value.
                curFocusSummernoteWebview.insertUnorderedList();
                updateSummernoteButtonsView();
            }
        });


        // Assigned only after the size and color button listeners read it, which works because
        // they read it only when tapped.
        fontSizesWrapperLayout = (RelativeLayout) findViewById(R.id.font_size_select_rl);
        smallFontBtn = (TextView) findViewById(R.id.small_font_btn);
        smallFontBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each size choice sends a fixed value, 12, 18 or 30, to the focused editor and
                // then closes the picker through defaultSummernoteVisibility.
                curFocusSummernoteWebview.fontSize(12);
                defaultSummernoteVisibility();
            }
        });
        midFontBtn = (TextView) findViewById(R.id.mid_font_btn);
        midFontBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curFocusSummernoteWebview.fontSize(18);
                defaultSummernoteVisibility();
            }
        });
        bigFontBtn = (TextView) findViewById(R.id.big_font_btn);
        bigFontBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curFocusSummernoteWebview.fontSize(30);
                defaultSummernoteVisibility();
            }
        });

        fontColorsWrapperLayout = (LinearLayout) findViewById(R.id.font_color_select_rl);
        colorBlackBtn = findViewById(R.id.color_black_btn);
        colorBlackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each color choice sends a CSS hex color string to the focused editor and closes
                // the picker, like the size choices.
                curFocusSummernoteWebview.foreColor("#000000");
                defaultSummernoteVisibility();
            }
        });
        colorBlueBtn = findViewById(R.id.color_blue_btn);
        colorBlueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curFocusSummernoteWebview.foreColor("#1E90FF");
                defaultSummernoteVisibility();
            }
        });
        colorRedBtn = findViewById(R.id.color_red_btn);
        colorRedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curFocusSummernoteWebview.foreColor("#EE0000");
                defaultSummernoteVisibility();
            }
        });
        colorGrayBtn = findViewById(R.id.color_gray_btn);
        colorGrayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curFocusSummernoteWebview.foreColor("#CFCFCF");
                defaultSummernoteVisibility();
            }
        });


        // The Cc, Bcc and notification rows are kept as whole layouts so the view controller can
        // show or hide each row.
        ccRecipientRowLinearLayout = (LinearLayout) findViewById(R.id.cc_recipient_ll);
        bccRecipientRowLinearLayout = (LinearLayout) findViewById(R.id.bcc_recipient_ll);
        notifyRecipientRowLinearLayout = (LinearLayout) findViewById(R.id.msg_notification_recipient_ll);

        toRecipientTextView = (TextView) findViewById(R.id.to_recipient_tv);
        ccRecipientTextView = (TextView) findViewById(R.id.cc_recipient_tv);
        bccRecipientTextView = (TextView) findViewById(R.id.bcc_recipient_tv);
        notifyRecipientTextView = (TextView) findViewById(R.id.msg_notification_recipient_tv);

        toRecipientPlusImageView = (ImageView) findViewById(R.id.to_recipient_plus_iv);
        ccRecipientPlusImageView = (ImageView) findViewById(R.id.cc_recipient_plus_iv);
        bccRecipientPlusImageView = (ImageView) findViewById(R.id.bcc_recipient_plus_iv);
        notifyRecipientPlusImageView = (ImageView) findViewById(R.id.msg_notification_recipient_plus_iv);
        showNotifyRowImageView = (ImageView) findViewById(R.id.msg_notification_iv);


        toRecipientFlowLayout = (FlowLayout) findViewById(R.id.to_recipient_flowlayout);
        ccRecipientFlowLayout = (FlowLayout) findViewById(R.id.cc_recipient_flowlayout);
        bccRecipientFlowLayout = (FlowLayout) findViewById(R.id.bcc_recipient_flowlayout);
        notifyRecipientFlowLayout = (FlowLayout) findViewById(R.id.msg_notification_recipient_flowlayout);

        toRecipientEditText = (AutoCompleteTextView) findViewById(R.id.to_recipient_et);
        ccRecipientEditText = (AutoCompleteTextView) findViewById(R.id.cc_recipient_et);
        bccRecipientEditText = (AutoCompleteTextView) findViewById(R.id.bcc_recipient_et);
        notifyRecipientEditText = (EditText) findViewById(R.id.msg_notification_recipient_et);

        // A tap anywhere in a row's chip area focuses that row's input and opens the keyboard, so
        // the user can start typing without hitting the small field.
        toRecipientFlowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toRecipientEditText.requestFocus();
                SystemTool.showKeyboard(MailComposeActivity.this,toRecipientEditText);
            }
        });
        ccRecipientFlowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ccRecipientEditText.requestFocus();
                SystemTool.showKeyboard(MailComposeActivity.this,ccRecipientEditText);
            }
        });
        bccRecipientFlowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bccRecipientEditText.requestFocus();
                SystemTool.showKeyboard(MailComposeActivity.this,bccRecipientEditText);
            }
        });
        notifyRecipientFlowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyRecipientEditText.requestFocus();
                SystemTool.showKeyboard(MailComposeActivity.this,notifyRecipientEditText);
            }
        });


        // Opens the notification row once. The icon hides itself, and nothing in initView shows it
        // again.
        showNotifyRowImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotifyRowImageView.setVisibility(View.GONE);
                recipientViewController.showNotifyRecipient();
            }
        });

        // Built with the account's own email, which the adapter receives alongside the context
        // when it is constructed.
        searchResultAdapter = new ContactSearchResultAdapter(this, mMailAccount.getEmail());

        toRecipientEditText.setAdapter(searchResultAdapter);
        // The To dropdown is anchored to the To wrapper; Cc and Bcc are anchored to their whole
        // row layouts.
        toRecipientEditText.setDropDownAnchor(R.id.to_wrapper_ll);
        toRecipientEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read back by position from the shared adapter and cast to
                // BaseContact, so the adapter's items must be BaseContact objects.
                BaseContact contact = (BaseContact) searchResultAdapter.getItem(position);
                recipientPrensenter.addToRecipient(contact.getEmail());
            }
        });
        // The same click handler serves the To, Cc and Bcc inputs and the subject field.
        toRecipientEditText.setOnClickListener(mInputAreaClickListener);

        ccRecipientEditText.setAdapter(searchResultAdapter);
        ccRecipientEditText.setDropDownAnchor(R.id.cc_recipient_ll);
        ccRecipientEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BaseContact contact = (BaseContact) searchResultAdapter.getItem(position);
                recipientPrensenter.addCcRecipient(contact.getEmail());
            }
        });
        ccRecipientEditText.setOnClickListener(mInputAreaClickListener);

        bccRecipientEditText.setAdapter(searchResultAdapter);
        bccRecipientEditText.setDropDownAnchor(R.id.bcc_recipient_ll);
        bccRecipientEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BaseContact contact = (BaseContact) searchResultAdapter.getItem(position);
                recipientPrensenter.addBccRecipient(contact.getEmail());
            }
        });
        bccRecipientEditText.setOnClickListener(mInputAreaClickListener);

        toRecipientEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus opens the keyboard and closes the attachment bar, so the bar and
                // the keyboard are never open together from this field. The Cc, Bcc and
                // notification handlers below follow the same pattern.
                if (hasFocus && v == toRecipientEditText) {
                    SystemTool.showKeyboard(MailComposeActivity.this, toRecipientEditText);
                    hideAttachmentBar();
                }

                if (v == toRecipientEditText && !hasFocus) {
                    // Losing focus clears the row's focus state only when no recipient item is
                    // selected; otherwise selecting a chip, which takes focus away from the input,
                    // would undo its own selection.
                    if (mSelectedItemView == null) {
                        recipientViewController.clearToRecipientFocus();
                    }
                }
            }
        });

        ccRecipientEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && v == ccRecipientEditText) {
                    SystemTool.showKeyboard(MailComposeActivity.this, ccRecipientEditText);
                    hideAttachmentBar();
                }

                if (v == ccRecipientEditText && !hasFocus) {
                    if (mSelectedItemView == null) {
                        recipientViewController.clearCcRecipientFocus();
                    }
                }
            }
        });

        bccRecipientEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && v == bccRecipientEditText) {
                    SystemTool.showKeyboard(MailComposeActivity.this, bccRecipientEditText);
                    hideAttachmentBar();
                }

                if (v == bccRecipientEditText && !hasFocus) {
                    if (mSelectedItemView == null) {
                        recipientViewController.clearBccRecipientFocus();
                    }
                }
            }
        });

        notifyRecipientEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The hint is updated before the keyboard opens, so the new hint is already shown
                // when the field appears focused.
                if (hasFocus && v == notifyRecipientEditText) {
                    updateNotifyRecipientInputHint();
                    SystemTool.showKeyboard(MailComposeActivity.this, notifyRecipientEditText);
                    hideAttachmentBar();
                }

                if (v == notifyRecipientEditText && !hasFocus) {
                    if (mSelectedItemView == null) {
                        recipientViewController.clearNotifyRecipientFocus();
                    }
                }
            }
        });

        // Tapping a row label asks the view controller to focus that row instead of focusing the
        // input here.
        toRecipientTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recipientViewController.focusToRecipient();
            }
        });

        ccRecipientTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recipientViewController.focusCcRecipient();
            }
        });
        bccRecipientTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recipientViewController.focusBccRecipient();
            }
        });
        notifyRecipientTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recipientViewController.focusNotifyRecipient();
            }
        });

        // The four plus icons and the three attachment buttons all share clickListener, which
        // receives the tapped view and has only that to tell them apart.
        toRecipientPlusImageView.setOnClickListener(clickListener);
        ccRecipientPlusImageView.setOnClickListener(clickListener);
        bccRecipientPlusImageView.setOnClickListener(clickListener);
        notifyRecipientPlusImageView.setOnClickListener(clickListener);

        attachmentContainer = (LinearLayout) findViewById(R.id.attachment_container_layout);
        addAttachmentPickPhotoBtn = (ImageView) findViewById(R.id.add_attachment_pick_photo_iv);
        addAttachmentTakePhotoBtn = (ImageView) findViewById(R.id.add_attachment_take_photo_iv);
        addAttachmentPickFileBtn = (ImageView) findViewById(R.id.add_attachment_pick_file_iv);




        attachmentBar = (LinearLayout) findViewById(R.id.attachment_bar);
        attachmentBarToggleBtn = (ImageView) findViewById(R.id.attachment_toggle_btn);
        attachmentCountTextView = (TextView) findViewById(R.id.attachment_count_tv);

        attachmentBarToggleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records a Umeng analytics event each time the bar is toggled, opened or closed,
                // before the toggle happens.
                MobclickAgent.onEvent(MailComposeActivity.this,"mail_compose_add_attachment");
                toggleAttachmentBar();
            }
        });

        addAttachmentPickPhotoBtn.setOnClickListener(clickListener);
        addAttachmentPickFileBtn.setOnClickListener(clickListener);
        addAttachmentTakePhotoBtn.setOnClickListener(clickListener);





        // Typed addresses follow the same path as dropdown picks, through the presenter, while
        // deletions by index go straight to the view controller that owns the chips.
        initRecipientEditText(toRecipientEditText, toRecipientFlowLayout, new RecipientEditTextAction() {
            @Override
            public void onInputComplete(String s) {
                recipientPrensenter.addToRecipient(s);
            }

            @Override
            public void onDelete(int i) {
                recipientViewController.removeToRecipientAt(i);
            }
        });
        initRecipientEditText(ccRecipientEditText, ccRecipientFlowLayout, new RecipientEditTextAction() {
            @Override
            public void onInputComplete(String s) {
                recipientPrensenter.addCcRecipient(s);
            }

            @Override
            public void onDelete(int i) {
                recipientViewController.removeCcRecipientAt(i);
            }
        });
        initRecipientEditText(bccRecipientEditText, bccRecipientFlowLayout, new RecipientEditTextAction() {
            @Override
            public void onInputComplete(String s) {
                recipientPrensenter.addBccRecipient(s);
            }

            @Override
            public void onDelete(int i) {
                recipientViewController.removeBccRecipientAt(i);
            }
        });

        // The notification row has a plain EditText with no contact adapter, so it is set up by
        // its own method with no action callbacks.
        initNotifyRecipientEditText(notifyRecipientEditText, notifyRecipientFlowLayout);


        quoteActionWrapperLinearLayout = (LinearLayout) findViewById(R.id.quote_action_wrapper);
        quoteOrgMailCheckBox = (CheckBox) findViewById(R.id.quote_org_mail_cb);
        editOrgMailTextView = (TextView) findViewById(R.id.edit_org_mail_tv);
        quoteMailSummernoteWebView = (SummernoteWebview) findViewById(R.id.org_msg_wv);
        quoteMailSummernoteWebView.setMailComposeActivity(this);

        // A checked-change listener fires on programmatic setChecked calls too, so code that sets
        // this box also runs quotedMail or notQuotedMail.
        quoteOrgMailCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    quotedMail();
                } else {
                    notQuotedMail();
                }
            }
        });
        editOrgMailTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the quoted original for editing; this is separate from the checkbox that
                // decides whether it is quoted at all.
                editQuotedMail();
            }
        });

        // The subject field shares the input click and focus handlers with the recipient inputs,
        // not the editor ones.
        subjectEditText.setOnClickListener(mInputAreaClickListener);
        subjectEditText.setOnFocusChangeListener(mInputAreaFocusListener);

        // Body, signature and quote editors share one focus listener and one touch listener, which
        // need the event's view to know which editor is active.
        contentEditWebview.setOnFocusChangeListener(mEditorWebviewFocusListener);
        contentEditWebview.setOnTouchListener(mEditorWebviewtOnTouchListener);

        signatureWebview.setOnFocusChangeListener(mEditorWebviewFocusListener);
        signatureWebview.setOnTouchListener(mEditorWebviewtOnTouchListener);

        quoteMailSummernoteWebView.setOnFocusChangeListener(mEditorWebviewFocusListener);
        quoteMailSummernoteWebView.setOnTouchListener(mEditorWebviewtOnTouchListener);

        // Runs last, after every view field above has been assigned.
        initPopupWindow();
    }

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

    /**
     * When inviteMail is non-empty it becomes the only To address, using the address as its
     * display name too, while Cc and Bcc still come from the recipient controller.
     */
    private void create(String inviteMail, CreateMailCallback createMailCallback) {
        final MailDraftExtra mailDraftExtra = new MailDraftExtra();

        //获取收件人
        List<MailAddress> to = new ArrayList<>();
        if (StringUtils.isNotEmpty(inviteMail)) {
            to.add(new MailAddressBean(inviteMail, inviteMail));
        } else {
            for (BaseContact baseContact : recipientViewController.getSelectedToRecipient()) {
                to.add(new MailAddressBean(baseContact.getDisplayName(), baseContact.getEmail()));
            }
        }

        //获取抄送人
        List<MailAddress> cc = new ArrayList<>();
        for (BaseContact baseContact : recipientViewController.getSelectedCcRecipient()) {
            cc.add(new MailAddressBean(baseContact.getDisplayName(), baseContact.getEmail()));
        }

        //获取密送人
        List<MailAddress> bcc = new ArrayList<>();
        for (BaseContact baseContact : recipientViewController.getSelectedBccRecipient()) {
            bcc.add(new MailAddressBean(baseContact.getDisplayName(), baseContact.getEmail()));
        }

        //获取提醒人
        String[] notifyNumsArray = recipientViewController.getSelectedNotifyRecipientPhoneNumber();
        // Leaves notifyNums null rather than storing an empty array.
        if (ArrayUtils.isNotEmpty(notifyNumsArray)) {
            mailDraftExtra.notifyNums = notifyNumsArray;
        }

        String subject = subjectEditText.getText().toString();

        // getHTML answers through a callback, so everything that needs the body runs inside it;
        // the signature and quote reads are nested in turn, fixing the order body, signature,
        // quote.
        contentEditWebview.getHTML(new SummernoteWebview.HTMLContentCallback() {
            @Override
            public void onGetHTMLContent(String content) {
                final StringBuilder htmlBuilder = new StringBuilder(content);

                //记录邮件正文富文本
                mailDraftExtra.content = htmlBuilder.toString();

                //如果是邀请邮件，需要替换连接占位字符串
                if (StringUtils.isNotEmpty(inviteMail)) {
                    String rawInviteMailContent = htmlBuilder.toString();
                    htmlBuilder.delete(0, htmlBuilder.length());
                    // StringUtils.replace swaps every occurrence of the placeholder for the
                    // accept-invite URL built from the account's email and the invited address.
                    htmlBuilder.append(StringUtils.replace(rawInviteMailContent, "${invite_link}", constructAcceptInviteUrl(mMailAccount.getEmail(), inviteMail)));
                }

                signatureWebview.getHTML(new SummernoteWebview.HTMLContentCallback() {
                    @Override
                    public void onGetHTMLContent(String content) {

                        //记录签名档富文本
                        String signatureHTML = content;
                        mailDraftExtra.signature = signatureHTML;
                        // A null or empty signature adds nothing; otherwise it follows two breaks,
                        // e.g. "<p>Hi</p>" with "<p>Sig</p>" becomes
                        // "<p>Hi</p><br/><br/><p>Sig</p>".
                        if (signatureHTML != null && signatureHTML.length() > 0) {
                            htmlBuilder.append("<br/><br/>" + signatureHTML);
                        }

                        //记录引用编辑记录
                        mailDraftExtra.quotedRelation = quotedMailRelation;

                        // No_Quoted and Hidden skip the quote read entirely, leaving
                        // quotedMailContent null in the draft extra.
                        if (quotedMailRelation == QuotedMailRelation.Edit_Quoted_Mail || quotedMailRelation == QuotedMailRelation.Quoted) {
                            quoteMailSummernoteWebView.getHTML(new SummernoteWebview.HTMLContentCallback() {
                                @Override
                                public void onGetHTMLContent(String content) {
                                    //记录原始邮件富文本
                                    String quotedMailHTML = content;
                                    mailDraftExtra.quotedMailContent = quotedMailHTML;
                                    // The quote is appended after the signature, so the body order
                                    // is content, signature, quote.
                                    if (quotedMailHTML != null && quotedMailHTML.length() > 0) {
                                        htmlBuilder.append("<br/><br/>" + quotedMailHTML);
                                    }


                                    String tagClassName = "k9mail";
                                    String tagAttributeName = "notifynums";
                                    String notifyNums = buildNotifyNums();
                                    // A blank result from buildNotifyNums skips the marker div and
                                    // leaves the HTML exactly as built so far.
                                    if (!StringUtils.isBlank(notifyNums)) {
                                        //如果存在附加的提醒人，在内容最后加一个特定格式的文本，以传输附加的提醒人
                                        htmlBuilder.append("<div class='" + tagClassName + "'><p>&nbsp<br/>&nbsp</p></div>");
                                        // Jsoup parses the whole body and sets the attribute on
                                        // every element with class "k9mail", including any already
                                        // present in the content or quote, not only the div just
                                        // appended.
                                        Document document = Jsoup.parse(htmlBuilder.toString());
                                        Elements elements = document.getElementsByClass(tagClassName);
                                        for (int i = 0; i < elements.size(); i++) {
                                            Element element = elements.get(i);
                                            element.attr(tagAttributeName, notifyNums);
                                        }
                                        htmlBuilder.delete(0, htmlBuilder.length());
                                        // The serialized Jsoup document replaces the builder's
                                        // text, so from here the body is a full html/head/body
                                        // document.
                                        htmlBuilder.append(document.toString());
                                    }

                                    List<Attachment> attachmentList = attachmentPresenter.createAttachmentList();
                                    List<File> attachmentFiles = new ArrayList<>();
                                    if (attachmentList != null && attachmentList.size() > 0) {
                                        for (Attachment attachment : attachmentList) {
                                            // Each attachment becomes a File built from the path
                                            // part of its uri.
                                            attachmentFiles.add(new File(attachment.uri.getPath()));
                                        }
                                    }
                                    mailDraftExtra.mailId = mMailId;
                                    mailDraftExtra.type = mType;
                                    // Sized from the file list, so it is an empty array, not null,
                                    // when there are no attachments.
                                    mailDraftExtra.attPaths = new String[attachmentFiles.size()];
                                    for (int i = 0; i < attachmentFiles.size(); i++) {
                                        mailDraftExtra.attPaths[i] = attachmentFiles.get(i).getPath();
                                    }
                                    // -1 marks that no quoted mail is attached.
                                    mailDraftExtra.quotedMailId = mQuotedMail != null ? mQuotedMail.getId() : -1;
                                    mailDraftExtra.quotedAttIds = new long[mQuotedMailAttachments.size()];
                                    for (int i = 0; i < mQuotedMailAttachments.size(); i++) {
                                        mailDraftExtra.quotedAttIds[i] = mQuotedMailAttachments.get(i).getId();
                                    }

                                    Mail mail = null;
                                    String htmlContent = htmlBuilder.toString();
                                    // The plain-text part is derived from the final HTML, so it
                                    // includes the signature, the quote and the notify marker.
                                    String textContent = HtmlConverter.htmlToText(htmlContent);
                                    try {
                                        // Any exception leaves mail null, and the callback below
                                        // is still called, so callers must handle a null mail.
                                        mail = mMailManager.createMail(mMailId, mMailAccount, to, cc, bcc, subject,
                                                textContent, htmlContent, attachmentFiles, mQuotedMailAttachments, sGson.toJson(mailDraftExtra));
                                    } catch (Exception e) {
                                        Log.e(TAG, "MailManager.createMail() failed", e);
                                    }
                                    createMailCallback.OnCreateMailFinish(mail);

                                }
                            });
                        } else {

                            // Repeats the quoted branch's notify marker, attachment, draft extra
                            // and createMail steps without a quote; a change to one branch must be
                            // made in both.
                            String tagClassName = "k9mail";
                            String tagAttributeName = "notifynums";
                            String notifyNums = buildNotifyNums();
                            if (!StringUtils.isBlank(notifyNums)) {
                                //如果存在附加的提醒人，在内容最后加一个特定格式的文本，以传输附加的提醒人
                                htmlBuilder.append("<div class='" + tagClassName + "'><p>&nbsp<br/>&nbsp</p></div>");
                                Document document = Jsoup.parse(htmlBuilder.toString());
                                Elements elements = document.getElementsByClass(tagClassName);
                                for (int i = 0; i < elements.size(); i++) {
                                    Element element = elements.get(i);
                                    element.attr(tagAttributeName, notifyNums);
                                }
                                htmlBuilder.delete(0, htmlBuilder.length());
                                htmlBuilder.append(document.toString());
                            }

                            List<Attachment> attachmentList = attachmentPresenter.createAttachmentList();
                            List<File> attachmentFiles = new ArrayList<>();
                            if (attachmentList != null && attachmentList.size() > 0) {
                                for (Attachment attachment : attachmentList) {
                                    attachmentFiles.add(new File(attachment.uri.getPath()));
                                }
                            }
                            mailDraftExtra.mailId = mMailId;
                            mailDraftExtra.type = mType;
                            mailDraftExtra.attPaths = new String[attachmentFiles.size()];
                            for (int i = 0; i < attachmentFiles.size(); i++) {
                                mailDraftExtra.attPaths[i] = attachmentFiles.get(i).getPath();
                            }
                            mailDraftExtra.quotedMailId = mQuotedMail != null ? mQuotedMail.getId() : -1;
                            mailDraftExtra.quotedAttIds = new long[mQuotedMailAttachments.size()];
                            for (int i = 0; i < mQuotedMailAttachments.size(); i++) {
                                mailDraftExtra.quotedAttIds[i] = mQuotedMailAttachments.get(i).getId();
                            }

                            Mail mail = null;
                            String htmlContent = htmlBuilder.toString();
                            String textContent = HtmlConverter.htmlToText(htmlContent);
                            try {
                                mail = mMailManager.createMail(mMailId, mMailAccount, to, cc, bcc, subject,
                                        textContent, htmlContent, attachmentFiles, mQuotedMailAttachments, sGson.toJson(mailDraftExtra));
                            } catch (Exception e) {
                                Log.e(TAG, "MailManager.createMail() failed", e);
                            }
                            createMailCallback.OnCreateMailFinish(mail);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads the flag saveEditStatus sets to true; clearSavedEditStatus removes it, so this returns
     * false after a normal finish.
     */
    public static boolean shouldRecoverEditStatus() {
        SharedPreferences sp = LormeRelApplication.getInstance().getSharedPreferences("shared_preferences_edit_status", Context.MODE_PRIVATE);
        boolean needRecover = sp.getBoolean("shared_preferences_key_need_recover_status", false);
        return needRecover;
    }

    public static boolean dealingWithCameraFile() {
        // True when getCameraTargetFilePath returns a non-empty path.
        return StringUtils.isNotEmpty(getCameraTargetFilePath());
    }

    @Override
    public void finish() {
        // After closing, marks the end as normal so later saveEditStatus calls write nothing, and
        // wipes any saved state.
        super.finish();
        normalFinished = true;
        clearSavedEditStatus();
    }

    /**
     * 结束页面，但不清除已保存的编辑状态
     */
    public void retainEditStatusFinish() {
        // Calls super.finish() directly, skipping the override, so normalFinished stays false and
        // saved state is kept for recovery.
        super.finish();
    }

    private void saveEditStatus() {
        if (!normalFinished) {
            // Writes to the same preference file that shouldRecoverEditStatus and
            // clearSavedEditStatus use.
            SharedPreferences sp = getSharedPreferences("shared_preferences_edit_status", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("shared_preferences_key_need_recover_status", true);
            editor.putLong("mail_id", mMailId);
            // Saved as the int from getValue(); a null mType throws here.
            editor.putInt("type", mType.getValue());
            // Recipients are stored as sets of email addresses, so duplicates collapse and their
            // order is not kept.
            editor.putStringSet("to", stringArrayToSet(recipientViewController.getSelectedToRecipientEmail()));
            editor.putStringSet("cc", stringArrayToSet(recipientViewController.getSelectedCcRecipientEmail()));
            editor.putStringSet("bcc", stringArrayToSet(recipientViewController.getSelectedBccRecipientEmail()));
            editor.putStringSet("notify", stringArrayToSet(recipientViewController.getSelectedNotifyRecipientPhoneNumber()));
            editor.putString("subject", subjectEditText.getText().toString());
            // Body, signature and quote are read through nested callbacks, and commit runs only in
            // the innermost one, so nothing is written until all three web views have answered.
            contentEditWebview.getHTML(new SummernoteWebview.HTMLContentCallback() {
                @Override
                public void onGetHTMLContent(String content) {
                    editor.putString("content", content);
                    signatureWebview.getHTML(new SummernoteWebview.HTMLContentCallback() {
                        @Override
                        public void onGetHTMLContent(String content) {
                            editor.putString("signature", content);
                            List<Attachment> attachmentList = attachmentPresenter.createAttachmentList();
                            // The attachment key is written only when attachments exist; otherwise
                            // any value from an earlier commit is removed.
                            if (attachmentList != null && attachmentList.size() > 0) {
                                Set<String> atts = new HashSet<>();
                                for (int i = 0; i < attachmentList.size(); i++) {
                                    atts.add(attachmentList.get(i).uri.getPath());
                                }
                                editor.putStringSet("att_path", atts);
                            } else {
                                editor.remove("att_path");
                            }
                            editor.putLong("quoted_mail_id", mQuotedMailId);
                            if (mQuotedMailAttachments != null && mQuotedMailAttachments.size() > 0) {
                                Set<String> attachmentIds = new HashSet<>();
                                for (int i = 0; i < mQuotedMailAttachments.size(); i++) {
                                    // Ids are stored as decimal strings because SharedPreferences
                                    // holds only string sets.
                                    attachmentIds.add(mQuotedMailAttachments.get(i).getId() + "");
                                }
                                editor.putStringSet("quoted_mail_attachment_id", attachmentIds);
                            } else {
                                editor.remove("quoted_mail_attachment_id");
                            }
                            quoteMailSummernoteWebView.getHTML(new SummernoteWebview.HTMLContentCallback() {
                                @Override
                                public void onGetHTMLContent(String content) {
                                    editor.putString("edited_org_mail", content);
                                    // Saved as the enum ordinal, read back against
                                    // QuotedMailRelation's current constant order.
                                    editor.putInt("quoted_mail_relation", quotedMailRelation.ordinal());
                                    // commit writes synchronously, so every key put above is saved
                                    // in one write.
                                    editor.commit();
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Never returns null: a null or empty array gives an empty set, so putStringSet always gets a
     * set.
     */
    private Set<String> stringArrayToSet(String[] stringArray) {
        Set<String> set = new HashSet<>();
        if (stringArray != null && stringArray.length > 0) {
            for (String str : stringArray) {
                set.add(str);
            }
        }
        return set;
    }

    private String[] stringSetToArray(Set<String> set) {
        String[] array = null;
        if (set != null && set.size() != 0) {
            array = new String[set.size()];
            set.toArray(array);
        }
        return array;
    }

    private void clearSavedEditStatus() {
        SharedPreferences sp = getSharedPreferences("shared_preferences_edit_status", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Removes every key in the file, including the recover flag, so shouldRecoverEditStatus
        // returns false afterwards.
        editor.clear();
        editor.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Adds nothing to the bundle; editor state is kept through saveEditStatus instead.
        super.onSaveInstanceState(outState);
    }

    private void save(MailFolder folder, Mail mail) throws LormeRelException {
        // Passes straight to MailManager.saveMail, and its LormeRelException reaches the caller.
        mMailManager.saveMail(mMailAccount, folder, mail);
    }

    private void send() {
        // The analytics event is recorded before validation, so attempts that fail the checks
        // below are counted too.
        MobclickAgent.onEvent(this, "send_mail");

        // Checks run in order To, Cc, Bcc, notify; the first failure shows a toast, focuses that
        // field and stops.
        if (!examToRecipientRemainInput()) {
            ToastUtil.toast(R.string.mc_mail_toast_input_right_email_address_to);
            recipientViewController.focusToRecipient();
            return;
        }
        if (!examCcRecipientRemainInput()) {
            ToastUtil.toast(R.string.mc_mail_toast_input_right_email_address_cc);
            recipientViewController.focusCcRecipient();
            return;
        }
        if (!examBccRecipientRemainInput()) {
            ToastUtil.toast(R.string.mc_mail_toast_input_right_email_address_bcc);
            recipientViewController.focusBccRecipient();
            return;
        }
        if (!examNotifyRecipientRemainInput()) {
            ToastUtil.toast(R.string.mc_error_invalid_telephone_number);
            recipientViewController.focusNotifyRecipient();
            return;
        }
        // At least one To, Cc or Bcc recipient is required; notify recipients alone are not
        // enough.
        if (recipientViewController.getSelectedToRecipient().size() == 0 && recipientViewController.getSelectedCcRecipient().size() == 0 && recipientViewController.getSelectedBccRecipient().size() == 0) {
            recipientViewController.focusToRecipient();
            ToastUtil.toast(R.string.mc_mail_toast_at_least_choose_one_contact);
            return;
        }

        String subject = subjectEditText.getText().toString();
        // Empty or whitespace-only subjects ask for confirmation, and the confirm button always
        // calls createMailAndSend whatever mSendMailForInvite holds.
        if (StringUtils.isBlank(subject)) {
            DialogHelper.getInstance().showDialog(this, getString(R.string.mc_mail_dialog_title_tip),
                    getString(R.string.mc_mail_dialog_content_mail_no_subject),
                    getString(R.string.mc_mail_dialog_btn_goon_send),
                    getString(R.string.mc_mail_dialog_btn_cancel),
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            MailComposeActivity.this.createMailAndSend();
                        }
                    }, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Cancelling returns focus to the subject field so it can be filled
                            // in.
                            subjectEditText.requestFocus();
                        }
                    });
        } else {
            // With a subject present, the invite flag picks createMailAndSendForInvite over the
            // normal send.
            if (mSendMailForInvite) {
                createMailAndSendForInvite();
            } else {
                createMailAndSend();

            }
        }
    }

    /**
     * Sends one mail for each selected To contact instead of one mail for all of them. After each
     * mail is sent, it invites that mail's contact and closes the activity.
     */
    private void createMailAndSendForInvite() {
        final MailFolder outbox = mMailManager.getDefaultFolder(mMailAccount, MailFolder.Type.OUTBOX);
        buildNotifyNums();
        // Collects every selected To address; each callback invites only its own contact.
        final ArrayList<String> inviteMails = new ArrayList<>();
        List<BaseContact> contacts = recipientViewController.getSelectedToRecipient();
        for (BaseContact contact : contacts) {
            inviteMails.add(contact.getEmail());
            final String inviteMail = contact.getEmail();
            // Passes the contact's own address to create, where the normal send path passes null.
            create(contact.getEmail(), new CreateMailCallback() {
                @Override
                public void OnCreateMailFinish(final Mail mail) {
                    try {
                        // Each mail gets a fresh random UUID as its lormerel id.
                        mail.setLormerelId(UUID.randomUUID().toString());
                        // References are set only for replies that have a quoted mail, so new
                        // mails and forwards are not threaded to it.
                        if (mQuotedMail != null && (mType == Mail.Type.REPLY || mType == Mail.Type.REPLY_ALL)) {
                            mail.setReferences(mQuotedMail.getMessageId());
                        }
                        save(outbox, mail);
                    } catch (Exception e) {
                        Log.e(TAG, getString(R.string.mc_mail_compose_create_failed), e);
                        return;
                    }

                    MailFolder folder = mMailManager.getCurrentFolder();
                    // Deletes the draft only when the current folder is the draft folder and a
                    // draft id is set, so sending an edited draft does not leave a copy behind.
                    if (folder != null && folder.getType() == MailFolder.Type.DRAFT && mMailId != -1) {
                        Mail m = new MailBean();
                        m.setId(mMailId);
                        mMailManager.onDelete(mMailAccount, folder, Collections.singletonList(m));
                    }

                    // Resets the shown progress for the new mail id to 0 before sending starts.
                    mMailManager.setSendMailProgress(mail.getId(), 0);

                    // No progress callback is passed, so this path does no contact weighting, SMS
                    // notify, failure event or toast.
                    mMailManager.sendMail(mType, mMailAccount, mail, mQuotedMail, null);
                    mMailManager.invite(mMailAccount, new String[]{inviteMail});
                    finish();
                }
            });
        }
    }

    /**
     * Sends the composed mail as a single message. A dialog covers creation and saving, the
     * activity closes, and then the progress callback reports how sending goes.
     */
    private void createMailAndSend() {
        // The dialog stays up until creation either fails or finishes. It is dismissed before the
        // activity finishes.
        final MaterialDialog progressDialog = mDialogApi.getProgressDialog(R.string.mc_mail_sending, true);
        progressDialog.show();

        final MailFolder outbox = mMailManager.getDefaultFolder(mMailAccount, MailFolder.Type.OUTBOX);
        String notifyNums = buildNotifyNums();
        // Decided before the mail is created and read later by onSuccess to choose the toast.
        // sendNotifySms rebuilds the numbers again when the send succeeds.
        final boolean needSmsNotify = !StringUtils.isBlank(notifyNums);
        create(null, new CreateMailCallback() {
            @Override
            public void OnCreateMailFinish(final Mail mail) {
                try {
                    mail.setLormerelId(UUID.randomUUID().toString());
                    if (mQuotedMail != null && (mType == Mail.Type.REPLY || mType == Mail.Type.REPLY_ALL)) {
                        mail.setReferences(mQuotedMail.getMessageId());
                    }
                    save(outbox, mail);
                } catch (Exception e) {
                    Log.e(TAG, getString(R.string.mc_mail_compose_create_failed), e);
                    progressDialog.dismiss();
                    ToastUtil.toast(R.string.mc_mail_compose_create_failed);
                    return;
                }

                MailFolder folder = mMailManager.getCurrentFolder();
                if (folder != null && folder.getType() == MailFolder.Type.DRAFT && mMailId != -1) {
                    Mail m = new MailBean();
                    m.setId(mMailId);
                    mMailManager.onDelete(mMailAccount, folder, Collections.singletonList(m));
                }

                mMailManager.setSendMailProgress(mail.getId(), 0);

                progressDialog.dismiss();
                // The activity finishes before sendMail is called. The callback below keeps
                // running afterwards and still reads this activity's fields.
                finish();

                final Mail finalMail = mail;
                mMailManager.sendMail(mType, mMailAccount, mail, mQuotedMail, new MailProgressCallback<Void>() {
                    // Percent reached by the timed ramp. Real progress from 0 to 100 is mapped
                    // into the remaining range from START to 100.
                    private static final int START = 50;
                    private static final long START_DURATION = 2000;
                    private int mProgress = 0;
                    // Set when the callback is created. Once more than START_DURATION has passed,
                    // the callbacks write progress themselves; before that, they leave the writing
                    // to the ramp thread.
                    private long mStartTime = System.currentTimeMillis();

                    {
                        // Fake the first half of the progress bar over START_DURATION, then follow the real progress
                        new Thread() {
                            @Override
                            public void run() {
                                int progress = 0;
                                // START / 50 is 1, so the loop runs 49 steps with i from 1 to 49.
                                // Each step sleeps 2000 / 49 = 40 ms (long division), about 1.96 s
                                // in all, and the bar ends at 49.
                                for (int i = 1; i < START; i += START / 50) {
                                    progress++;
                                    mMailManager.setSendMailProgress(finalMail.getId(), progress);
                                    try {Thread.sleep(START_DURATION / (START - 1));} catch (InterruptedException e) {e.printStackTrace();}
                                }
                                // After the ramp, writes the latest real progress scaled into the
                                // upper half, or 100 if the send has already ended. For example,
                                // mProgress 40 gives 50 + 40 * 50 / 100 = 70.
                                if (mProgress == 100) {
                                    mMailManager.setSendMailProgress(finalMail.getId(), mProgress);
                                } else {
                                    mMailManager.setSendMailProgress(finalMail.getId(), START + (mProgress * (100 - START) / 100));
                                }
                            }
                        }.start();
                    }

                    @Override
                    public void onProgress(int progress) {
                        mProgress = progress;
                        // Inside the ramp window, the value is only stored so that it does not
                        // jump ahead of the ramp. The ramp thread writes it when the ramp ends.
                        if (System.currentTimeMillis() - mStartTime > START_DURATION) {
                            mMailManager.setSendMailProgress(finalMail.getId(), START + (mProgress * (100 - START) / 100));
                        }
                    }

                    @Override
                    public void onSuccess(Void data) {
                        // Only a successful send raises the weights of the mail's addresses.
                        updateContactsOnSendMail(finalMail, mMailAccount.getEmail());
                        sendNotifySms();
                        // After the ramp window, 100 is written right away. Inside the window,
                        // only mProgress is set, and the ramp thread writes 100 when it finishes.
                        if (System.currentTimeMillis() - mStartTime > START_DURATION) {
                            mProgress = 100;
                            mMailManager.setSendMailProgress(finalMail.getId(), mProgress);
                        } else {
                            mProgress = 100;
                        }
                        if (needSmsNotify) {
                            ToastUtil.toast(R.string.mc_mail_compose_send_success_with_sms_notify);
                            // The analytics event is recorded only when SMS notify numbers were
                            // selected.
                            MobclickAgent.onEvent(LormeRelApplication.getInstance(), "mail_sms_notify");
                        } else {
                            ToastUtil.toast(R.string.mc_mail_compose_send_success);
                        }
                    }

                    @Override
                    public void onFailure(String category, String message) {
                        // Logs the network type and the external IP and pings the account's
                        // server, to help explain the failure.
                        String networkType = NetworkUtils.getNetworkType().name();
                        com.tencent.mars.xlog.Log.i(TAG, "send mail current network type >>> " + networkType);
                        NetworkUtils.logOutNetIP("send mail this android devices extra net ip >>> ");
                        // The domain pinged comes from the account's IMAP server. The step is
                        // skipped when there is no account.
                        if (mMailAccount != null) {
                            String imapServer = mMailAccount.getImapServer();
                            String domain = NetworkUtils.getDomain(imapServer);
                            NetworkUtils.pingHost(domain);
                        }
                        // Stores the failure message on the mail and saves it to the outbox again,
                        // so the failure is kept with the stored mail. Errors from that save are
                        // only printed.
                        finalMail.setException(message);
                        try {
                            save(outbox, finalMail);
                        } catch (Exception e) {e.printStackTrace();}
                        notifyMailSendFailAware(finalMail);
                        // Follows the same rule as onSuccess, so the bar also reaches 100 when the
                        // send fails.
                        if (System.currentTimeMillis() - mStartTime > START_DURATION) {
                            mProgress = 100;
                            mMailManager.setSendMailProgress(finalMail.getId(), mProgress);
                        } else {
                            mProgress = 100;
                        }
                        ToastUtil.toast(R.string.mc_mail_compose_send_failed);
                    }
                });
            }
        });
    }

    /**
     * Reads the currently selected notify numbers again and sends SMS only when at least one
     * number is selected.
     */
    private void sendNotifySms() {
        String notifyNums = buildNotifyNums();
        if (!StringUtils.isBlank(notifyNums)) {
            mMailManager.sendNotifySms(mMailAccount.getEmail(), notifyNums);
        }
    }

    /**
     * Joins the selected notify numbers with ", ". For example, ["A", "B"] gives "A, B". A null or
     * empty selection gives "", which callers treat as blank, meaning no SMS.
     */
    private String buildNotifyNums() {
        List<String> notifyNums = recipientViewController.getSelectedNotifyRecipient();
        String num = "";
        if (notifyNums != null && notifyNums.size() > 0) {
            StringBuilder numsBuilder = new StringBuilder();
            for (String data : notifyNums) {
                if (numsBuilder.length() == 0) {
                    numsBuilder.append(data);
                } else {
                    numsBuilder.append(", " + data);
                }
            }
            num = numsBuilder.toString();
        }
        return num;
    }

    /**
     * Builds two parallel lists, addresses and weight increments with the same index, and applies
     * them in one batch call. To gets 5 on a normal send and 3 on a reply, Cc gets 5 and Bcc gets
     * 10.
     */
    private void updateContactsOnSendMail(Mail mail, String accountEmail) {
        BaseContactManager contactManager = BaseContactManager.getInstance();
        List<String> mails = new ArrayList<>();
        List<Integer> upgradeWeights = new ArrayList<>();
        List<MailAddress> tos = mail.getTo();

        if (tos != null && tos.size() > 0) {
            for (MailAddress it : tos) {
                mails.add(it.getAddress());
                // SendType has only Normal and Reply, so every To address adds exactly one weight
                // and the two lists stay aligned.
                if (mSendType == SendType.Normal) {
                    upgradeWeights.add(5);
                } else if (mSendType == SendType.Reply) {
                    upgradeWeights.add(3);
                }
            }
        }

        List<MailAddress> ccs = mail.getCc();
        if (ccs != null && ccs.size() > 0) {
            for (MailAddress it : ccs) {
                mails.add(it.getAddress());
                upgradeWeights.add(5);
            }
        }

        List<MailAddress> bccs = mail.getBcc();
        if (bccs != null && bccs.size() > 0) {
            for (MailAddress it : bccs) {
                mails.add(it.getAddress());
                upgradeWeights.add(10);
            }
        }

        contactManager.batchUpgradeContactsWeight(mails, upgradeWeights, accountEmail);
    }

    private void notifyMailSendFailAware(Mail mail) {

        // The error hint is set only when an account with this email exists. The failure event is
        // posted in either case.
        Account account = AccountManager.getInstance(LormeRelApplication.getInstance()).getAccountByEmail(mMailAccount.getEmail());
        if (account != null) {
            account.setShowSendMailErrorHint(true);
        }

        MailSendResult mailSendResult = new MailSendResult();
        // The event carries the To addresses, the quoted mail id and a Fail result, and is posted
        // on the default EventBus.
        mailSendResult.mTo = MailHelper.addressToEmails(mail.getTo());
        mailSendResult.mQuotedMailId = mQuotedMailId;
        mailSendResult.mResult = MailSendResult.Result.Fail;
        EventBus.getDefault().post(mailSendResult);
    }

    /**
     * Adds a number to the notify recipients when Space or Enter is pressed, when the keyboard
     * sends its action, or when a separator is typed. Delete in an empty field removes the last
     * selected number.
     */
    private void initNotifyRecipientEditText(final EditText notifyRecipientTextView, final ViewGroup selectedItemWrapperLayout) {

        notifyRecipientTextView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int actionCode, KeyEvent e) {
                switch (e.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        switch (actionCode) {
                            case KeyEvent.KEYCODE_DEL:
                                // Fires only on an empty field with at least two children and
                                // removes index childCount - 2. With three children, position 1 is
                                // removed.
                                if (notifyRecipientTextView.length() == 0 && selectedItemWrapperLayout.getChildCount() >= 2) {
                                    int position = selectedItemWrapperLayout.getChildCount() - 2;
                                    recipientViewController.removeNotifyRecipientAt(position);
                                    return true;
                                }
                                break;

                            case KeyEvent.KEYCODE_SPACE:
                            case KeyEvent.KEYCODE_ENTER:
                                String input = notifyRecipientTextView.getEditableText().toString();
                                // A number that passes the check is added, the field is cleared
                                // and the hint is refreshed. If the check fails, a toast is shown
                                // and the key is not consumed, because the method returns false.
                                if (cn.lormerel.ares.framework.util.StringUtils.isSendSmsSuitPhoneNum(input)) {
                                    recipientPrensenter.addNotifyRecipient(input);
                                    notifyRecipientTextView.setText("");
                                    updateNotifyRecipientInputHint();
                                    return true;
                                } else {
                                    ToastUtil.toast(R.string.mc_error_invalid_telephone_number);
                                }
                                break;

                            default:
                                break;
                        }
                        break;

                }
                return false;
            }
        });

        notifyRecipientTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent eventTag) {

                // Returns true for these actions even when the number is rejected. The action is
                // consumed and the text stays in the field to be corrected.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_ACTION_UNSPECIFIED:
                    case EditorInfo.IME_ACTION_NEXT:
                    case EditorInfo.IME_ACTION_GO:
                    case KeyEvent.KEYCODE_ENTER:
                        String input = notifyRecipientTextView.getEditableText().toString();
                        if (cn.lormerel.ares.framework.util.StringUtils.isSendSmsSuitPhoneNum(input)) {
                            recipientPrensenter.addNotifyRecipient(input);
                            notifyRecipientTextView.setText("");
                            updateNotifyRecipientInputHint();
                        } else {
                            ToastUtil.toast(R.string.mc_error_invalid_telephone_number);
                        }
                        return true;

                    default:
                        break;
                }
                return false;
            }
        });

        notifyRecipientTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = s.toString();
                // A trailing separator completes the entry, and the last character is cut off
                // before the check, so "A;" is checked as "A". Text made only of blanks, such as "
                // ", is ignored by the trim check. Setting the text to "" brings this method back
                // with empty text, which that check also stops.
                if (input != null && input.trim().length() > 0 && withEndSuffix(input)) {
                    input = input.substring(0, input.length() - 1);
                    if (cn.lormerel.ares.framework.util.StringUtils.isSendSmsSuitPhoneNum(input)) {
                        recipientPrensenter.addNotifyRecipient(input);
                        notifyRecipientTextView.setText("");
                        updateNotifyRecipientInputHint();
                    } else {
                        ToastUtil.toast(R.string.mc_error_invalid_telephone_number);
                    }
                }
            }
        });

    }

    /**
     * Works the same way as the notify field but checks email addresses. Completed and deleted
     * entries go to the editTextAction the caller supplied, not to the presenter, so each
     * recipient field can route them to its own list.
     */
    private void initRecipientEditText(final EditText recipientTextView, final ViewGroup selectedItemWrapperLayout, final RecipientEditTextAction editTextAction) {

        recipientTextView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int actionCode, KeyEvent e) {
                switch (e.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        switch (actionCode) {
                            case KeyEvent.KEYCODE_DEL:
                                // Same rule as the notify field: with the field empty, the
                                // selected entry at index childCount - 2 is removed.
                                if (recipientTextView.length() == 0 && selectedItemWrapperLayout.getChildCount() >= 2) {
                                    int position = selectedItemWrapperLayout.getChildCount() - 2;
                                    editTextAction.onDelete(position);
                                    return true;
                                }
                                break;

                            case KeyEvent.KEYCODE_SPACE:
                            case KeyEvent.KEYCODE_ENTER:
                                String input = recipientTextView.getEditableText().toString();

                                // A valid address is passed on and the field is cleared. If it is
                                // not valid, only a toast is shown and the key event is not
                                // consumed.
                                if (cn.lormerel.ares.framework.util.StringUtils.isValidEmailAddress(input)) {
                                    editTextAction.onInputComplete(input);
                                    recipientTextView.setText("");
                                    return true;
                                } else {
                                    ToastUtil.toast(R.string.mc_error_invalid_email);
                                }
                                break;

                            default:
                                break;
                        }
                        break;

                }
                return false;
            }
        });

        recipientTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent eventTag) {

                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_ACTION_UNSPECIFIED:
                    case EditorInfo.IME_ACTION_NEXT:
                    case EditorInfo.IME_ACTION_GO:
                    case KeyEvent.KEYCODE_ENTER:
                        String input = recipientTextView.getEditableText().toString();

                        // Returns true for these actions whether or not the address is valid, so
                        // an invalid address stays in the field.
                        if (cn.lormerel.ares.framework.util.StringUtils.isValidEmailAddress(input)) {
                            editTextAction.onInputComplete(input);
                            recipientTextView.setText("");
                        } else {
                            ToastUtil.toast(R.string.mc_error_invalid_email);
                        }

                        return true;

                    default:
                        break;
                }
                return false;
            }
        });

        recipientTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = s.toString();
                if (input != null && input.trim().length() > 0 && withEndSuffix(input)) {
                    input = input.substring(0, input.length() - 1);
                    if (cn.lormerel.ares.framework.util.StringUtils.isValidEmailAddress(input)) {
                        editTextAction.onInputComplete(input);
                        recipientTextView.setText("");
                    } else {
                        ToastUtil.toast(R.string.mc_error_invalid_email);
                    }
                }
            }
        });

    }

    /**
     * Returns true if the text ends with any entry of END_INPUT_SUFFIX. Callers have already
     * checked that the text is not blank.
     */
    private boolean withEndSuffix(String data) {
        for (String suffix : END_INPUT_SUFFIX) {
            if (data.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The guide is only tried when the window gains focus; showAddMsgNotifyGuideView itself
        // decides whether it was already shown.
        if (hasFocus){
            showAddMsgNotifyGuideView();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In practice this dismisses the add guide only when the new orientation is landscape; a
        // portrait change leaves it open.
        if (newConfig.orientation != getResources().getConfiguration().ORIENTATION_PORTRAIT && newConfig.orientation == getResources().getConfiguration().ORIENTATION_LANDSCAPE){
            dismissmailComposeAddGuideView();
        }
    }

    /**
     * Says which recipient row a tapped chip belongs to.
     */
    private enum SelectContactType{
        To, Cc, Bcc
    }

    /**
     * Tag stored on a tapped chip under R.id.view_tag_key_select_contact_item; indexInParent is
     * the child index at tap time and is not updated if earlier chips are removed later.
     *
     * Tag payload for a recipient chip: email opens the contact page, indexInParent picks the
     * entry to remove, and mSelectContactType picks the row to act on.
     */
    private static class ViewTagSelectContactItemArg{
        public String email;
        public int indexInParent;
        public SelectContactType mSelectContactType;
    }

    private void showAddMsgNotifyGuideView(){
        // The flag is set right after the popup is shown, so later focus gains skip it; the y
        // offset of -10 dp, converted to pixels, lifts the popup toward its anchor icon.
        if (!GlobalPreferences.showedMsgNotifyTip()) {
            mMsgNotifyTipPopWin.showAsDropDown(showNotifyRowImageView, 0, (int) dp2px(-10));
            GlobalPreferences.setShowedNotifyTip(true);
        }
    }

    private void dismissmailComposeAddGuideView(){
        // Nulling the field after dismissing makes a second call, such as on repeated landscape
        // changes, a no-op.
        if (mailComposeAddGuide != null) {
            mailComposeAddGuide.dismiss();
            mailComposeAddGuide = null;
        }
    }

    /**
     * Returns false when either mail is null, so a missing mail never counts as modified;
     * otherwise the two digests are compared as strings.
     */
    private static boolean isMailModified(Mail orgMail, Mail curMail) {
        if (orgMail == null || curMail == null) {
            return false;
        }
        return !getMailDigest(orgMail).equals(getMailDigest(curMail));
    }

    public static String getMailDigest(Mail mail) {
        if (mail == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(mail.getSubject());
        stringBuilder.append(mail.getPlain());
        stringBuilder.append(mail.getHtml());
        if (mail.getTo() != null) {
            for (MailAddress mailAddress : mail.getTo()) {
                stringBuilder.append(mailAddress.getAddress());
            }
        }
        if (mail.getCc() != null) {
            for (MailAddress mailAddress : mail.getCc()) {
                stringBuilder.append(mailAddress.getAddress());
            }
        }
        if (mail.getBcc() != null) {
            for (MailAddress mailAddress : mail.getBcc()) {
                stringBuilder.append(mailAddress.getAddress());
            }
        }
        if (mail.getAttachments() != null) {
            for (MailAttachment mailAttachment : mail.getAttachments()) {
                stringBuilder.append(mailAttachment.getPath());
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Keeps the chosen recipients and their chip views in step; it uses the outer activity's
     * inflater, layouts, input fields and mSelectedItemView, so it only works while those views
     * are set.
     *
     * Works directly on the activity's view fields. bccRecipient and notifyRecipient are the lists
     * that the collapsed summaries are built from.
     */
    public class MailComposeRecipientViewController {

        private RecipientPrensenter recipientPrensenter;
        private List<BaseContact> toRecipient = new ArrayList<BaseContact>();
        private List<BaseContact> ccRecipient = new ArrayList<BaseContact>();
        private List<BaseContact> bccRecipient = new ArrayList<BaseContact>();
        /**
         * Phone numbers chosen for notification, at most five, kept in chip order.
         */
        private List<String> notifyRecipient = new ArrayList<String>();

        /**
         * Returns the list itself, not a copy, so changes made by callers also change the
         * controller's state.
         */
        public List<String> getSelectedNotifyRecipient() {
            return notifyRecipient;
        }
        /**
         * Copies the notify numbers into an array in chip order; an empty list gives an empty
         * array.
         */
        public String[] getSelectedNotifyRecipientPhoneNumber(){
            String[] result = new String[notifyRecipient.size()];
            for (int i = 0; i < notifyRecipient.size(); i++ ){
                result[i] =  notifyRecipient.get(i);
            }
            return result;
        }
        public List<BaseContact> getSelectedToRecipient() {
            return toRecipient;
        }

        /**
         * Maps each To contact to its email in list order; the array length always equals the
         * number of To contacts.
         */
        public String[] getSelectedToRecipientEmail() {

            final String[] email = new String[toRecipient.size()];
            for (int i = 0; i < toRecipient.size(); i++) {
                BaseContact baseContact =  toRecipient.get(i);
                email[i] = baseContact.getEmail();
            }
            return email;
        }

        public List<BaseContact> getSelectedCcRecipient() {
            return ccRecipient;
        }

        public String[] getSelectedCcRecipientEmail() {

            final String[] email = new String[ccRecipient.size()];
            for (int i = 0; i < ccRecipient.size(); i++) {
                BaseContact baseContact =  ccRecipient.get(i);
                email[i] = baseContact.getEmail();
            }
            return email;
        }

        public List<BaseContact> getSelectedBccRecipient() {
            return bccRecipient;
        }

        public String[] getSelectedBccRecipientEmail() {

            final String[] email = new String[bccRecipient.size()];
            for (int i = 0; i < bccRecipient.size(); i++) {
                BaseContact baseContact =  bccRecipient.get(i);
                email[i] = baseContact.getEmail();
            }
            return email;
        }

        /**
         * Must be called before clearToRecipientFocus or clearCcRecipientFocus, which call this
         * presenter when the input holds a valid address.
         */
        public void setRecipientPrensenter(RecipientPrensenter recipientPrensenter) {
            this.recipientPrensenter = recipientPrensenter;
        }

        /**
         * Finds a child by identity rather than equals; returns -1 once the view has been removed,
         * which the chip click handlers check for.
         */
        private int getChildViewIndex(ViewGroup parent, View child) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View tempChildView = parent.getChildAt(i);
                if (tempChildView == child) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Skips numbers already present and stops at five. Example: with four numbers held and
         * input {a, b, c}, a is added as the fifth, b shows the at-most toast and returns, and c
         * is never looked at. That early return also skips the input hint update at the end.
         */
        public void addNotifyRecipient(String[] notifyRecs){
            for (String notifyRec:notifyRecs) {
                if (!notifyRecipient.contains(notifyRec)) {
                    if (notifyRecipient.size()>=5){
                        ToastUtil.toast(R.string.mc_mail_toast_choosed_phones_at_most);
                        return;
                    }
                    notifyRecipient.add(notifyRec);
                    final View addView = layoutInflater.inflate(R.layout.item_compose_mail_selected_contact, notifyRecipientFlowLayout, false);
                    TextView addbuttonView = (TextView) addView.findViewById(R.id.selected_contact_name_btn);
                    addbuttonView.setText(notifyRec);
                    addView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // Clears the selection when this chip loses focus, and collapses the
                            // notify row unless focus moved to the notify input.
                            if (v == addView && !hasFocus) {
                                mSelectedItemView = null;
                                if (!notifyRecipientEditText.isFocused()) {
                                    clearNotifyRecipientFocus();
                                }
                            }
                        }
                    });
                    addView.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            boolean result = false;
                            // Both backspace and forward delete remove the chip that has focus.
                            if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
                                int childIndex = getChildViewIndex(notifyRecipientFlowLayout, addView);
                                if (mSelectedItemView == addView) {
                                    mSelectedItemView = null;
                                }
                                // The focus listener is detached first so the focus loss caused by
                                // the removal does not run the collapse logic for a chip that is
                                // being deleted.
                                addView.setOnFocusChangeListener(null);
                                removeNotifyRecipientAt(childIndex);
                                result = true;
                            }
                            return result;
                        }
                    });
                    addbuttonView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mSelectedItemView = addView;
                            addView.requestFocus();
                            SystemTool.showKeyboard(MailComposeActivity.this, addView);
                        }
                    });
                    // Inserted before the last child so the input view stays at the end of the
                    // row.
                    notifyRecipientFlowLayout.addView(addView, notifyRecipientFlowLayout.getChildCount() - 1);
                }
            }
            updateNotifyRecipientInputHint();
        }
        /**
         * Relies on list index and child index matching; removing a view in any other way would
         * make later calls remove the wrong entry.
         */
        public void removeNotifyRecipientAt(int index){
            notifyRecipient.remove(index);
            notifyRecipientFlowLayout.removeViewAt(index);
        }

        /**
         * With needClear, removes every chip view but keeps the trailing input view; then adds
         * chips only for contacts not already in toRecipient, using BaseContact equality.
         */
        public void addToRecipient(BaseContact[] contacts, boolean needClear) {
            if (needClear) {
                int childCount = toRecipientFlowLayout.getChildCount();
                if (childCount > 1) {
                    toRecipientFlowLayout.removeViews(0, childCount - 1);
                }
            }
            for (final BaseContact baseContact : contacts) {
                if (!toRecipient.contains(baseContact)) {
                    toRecipient.add(baseContact);
                    final View addView = layoutInflater.inflate(R.layout.item_compose_mail_selected_contact, toRecipientFlowLayout, false);
                    TextView addbuttonView = (TextView) addView.findViewById(R.id.selected_contact_name_btn);
                    addbuttonView.setText(baseContact.getDisplayName());
                    addbuttonView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Works out the index on each click rather than keeping it, since
                            // earlier chips may have been removed since this one was added.
                            final int childIndex = getChildViewIndex(toRecipientFlowLayout, addView);
                            if (childIndex >= 0) {
                                mSelectedItemView = addView;
                                addView.requestFocus();
                                SystemTool.showKeyboard(MailComposeActivity.this, addView);
                                // The tag records the email, position and row type of the selected
                                // chip for whatever acts on the current selection.
                                ViewTagSelectContactItemArg viewTag = new ViewTagSelectContactItemArg();
                                viewTag.email = baseContact.getEmail();
                                viewTag.indexInParent = childIndex;
                                viewTag.mSelectContactType = SelectContactType.To;
                                mSelectedItemView.setTag(R.id.view_tag_key_select_contact_item, viewTag);
                                showFullMailInfoPopwin(addView,baseContact.getEmail());
                            }
                        }
                    });
                    toRecipientFlowLayout.addView(addView, toRecipientFlowLayout.getChildCount() - 1);
                }
            }
        }

        /**
         * The view and the list entry are removed at the same index, which only holds while chips
         * are added in list order.
         */
        public void removeToRecipientAt(int index) {
            toRecipientFlowLayout.removeViewAt(index);
            toRecipient.remove(index);
        }

        /**
         * Same flow as addToRecipient but for the Cc row; needClear removes every child except the
         * trailing input view.
         */
        public void addCcRecipient(BaseContact[] contacts, boolean needClear) {
            if (needClear) {
                int childCount = ccRecipientFlowLayout.getChildCount();
                if (childCount > 1) {
                    ccRecipientFlowLayout.removeViews(0, childCount - 1);
                }
            }
            for (final BaseContact baseContact : contacts) {
                if (!ccRecipient.contains(baseContact)) {
                    ccRecipient.add(baseContact);
                    final View addView = layoutInflater.inflate(R.layout.item_compose_mail_selected_contact, ccRecipientFlowLayout, false);
                    TextView addbuttonView = (TextView) addView.findViewById(R.id.selected_contact_name_btn);
                    addbuttonView.setText(baseContact.getDisplayName());
                    addbuttonView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Finds the index when clicked; a negative result means the chip was
                            // already removed, and the click is ignored.
                            final int childIndex = getChildViewIndex(ccRecipientFlowLayout, addView);
                            if (childIndex >= 0) {
                                mSelectedItemView = addView;
                                addView.requestFocus();
                                SystemTool.showKeyboard(MailComposeActivity.this, addView);
                                ViewTagSelectContactItemArg viewTag = new ViewTagSelectContactItemArg();
                                viewTag.email = baseContact.getEmail();
                                viewTag.indexInParent = childIndex;
                                viewTag.mSelectContactType = SelectContactType.Cc;
                                mSelectedItemView.setTag(R.id.view_tag_key_select_contact_item, viewTag);
                                showFullMailInfoPopwin(addView,baseContact.getEmail());
                            }
                        }
                    });
                    ccRecipientFlowLayout.addView(addView, ccRecipientFlowLayout.getChildCount() - 1);
                }
            }
        }

        public void removeCcRecipientAt(int index) {
            ccRecipientFlowLayout.removeViewAt(index);
            ccRecipient.remove(index);
        }

        /**
         * Same flow as addToRecipient but for the Bcc row, tagging a tapped chip with
         * SelectContactType.Bcc.
         */
        public void addBccRecipient(BaseContact[] contacts, boolean needClear) {
            if (needClear) {
                int childCount = bccRecipientFlowLayout.getChildCount();
                if (childCount > 1) {
                    bccRecipientFlowLayout.removeViews(0, childCount - 1);
                }
            }
            for (final BaseContact baseContact : contacts) {
                if (!bccRecipient.contains(baseContact)) {
                    bccRecipient.add(baseContact);

                    final View addView = layoutInflater.inflate(R.layout.item_compose_mail_selected_contact, bccRecipientFlowLayout, false);
                    TextView addbuttonView = (TextView) addView.findViewById(R.id.selected_contact_name_btn);
                    addbuttonView.setText(baseContact.getDisplayName());
                    addbuttonView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final int childIndex = getChildViewIndex(bccRecipientFlowLayout, addView);
                            if (childIndex >= 0) {
                                mSelectedItemView = addView;
                                addView.requestFocus();
                                SystemTool.showKeyboard(MailComposeActivity.this, addView);
                                ViewTagSelectContactItemArg viewTag = new ViewTagSelectContactItemArg();
                                viewTag.email = baseContact.getEmail();
                                viewTag.indexInParent = childIndex;
                                viewTag.mSelectContactType = SelectContactType.Bcc;
                                mSelectedItemView.setTag(R.id.view_tag_key_select_contact_item, viewTag);
                                showFullMailInfoPopwin(addView,baseContact.getEmail());
                            }

                        }
                    });
                    bccRecipientFlowLayout.addView(addView, bccRecipientFlowLayout.getChildCount() - 1);
                }
            }
        }

        /**
         * Keeps the Bcc list and chip views in step by removing at one shared index.
         */
        public void removeBccRecipientAt(int index) {
            bccRecipientFlowLayout.removeViewAt(index);
            bccRecipient.remove(index);
        }

        /**
         * Collapses all three address rows in a fixed order: To, then Cc, then Bcc.
         */
        public void clearAllRecipientFocus() {
            clearToRecipientFocus();
            clearCcRecipientFocus();
            clearBccRecipientFocus();
        }

        public void clearToRecipientFocus() {

            // A valid address still typed in the input is committed through the presenter before
            // the row collapses, so it is not lost; invalid text stays in the field.
            final String input = toRecipientEditText.getEditableText().toString();
            if (cn.lormerel.ares.framework.util.StringUtils.isValidEmailAddress(input)) {
                recipientPrensenter.addToRecipient(input);
                toRecipientEditText.setText("");
            }
            toRecipientPlusImageView.setVisibility(View.GONE);
            toRecipientFlowLayout.setVisibility(View.GONE);
            // The summary is built from toRecipient once any typed address has been passed to the
            // presenter.
            toRecipientTextView.setText(getSelectedHint(toRecipient));
            toRecipientTextView.setVisibility(View.VISIBLE);

            // fall back to the short hint when the full one gets ellipsized
            toRecipientTextView.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so that it runs after layout; before that getLayout can return null
                    // and the ellipsis check is skipped.
                    Layout l = toRecipientTextView.getLayout();
                    if (l != null) {
                        int lines = l.getLineCount();
                        if (lines > 0) {
                            // Only the last line is checked for ellipsis, since a TextView's
                            // trailing ellipsis appears on its final line.
                            if (l.getEllipsisCount(lines - 1) > 0) {
                                toRecipientTextView.setText(getShortSelectedHint(toRecipient));
                            }
                        }
                    }
                }
            });
        }


        public void clearCcRecipientFocus() {

            // Like the To row, a valid typed Cc address is passed to the presenter and the field
            // cleared before the summary replaces the chips.
            final String input = ccRecipientEditText.getEditableText().toString();
            if (cn.lormerel.ares.framework.util.StringUtils.isValidEmailAddress(input)) {
                recipientPrensenter.addCcRecipient(input);
                ccRecipientEditText.setText("");
            }
            ccRecipientPlusImageView.setVisibility(View.GONE);
            ccRecipientFlowLayout.setVisibility(View.GONE);
            ccRecipientTextView.setText(getSelectedHint(ccRecipient));
            ccRecipientTextView.setVisibility(View.VISIBLE);

            // fall back to the short hint when the full one gets ellipsized
            ccRecipientTextView.post(new Runnable() {
                @Override
                public void run() {
                    // Returns null until the TextView has been laid out, which is why this runs in
                    // a posted Runnable.
                    Layout l = ccRecipientTextView.getLayout();
                    if (l != null) {
                        int lines = l.getLineCount();
                        if (lines > 0) {
                            if (l.getEllipsisCount(lines - 1) > 0) {
                                ccRecipientTextView.setText(getShortSelectedHint(ccRecipient));
                            }
                        }
                    }
                }
            });
        }

        public void clearBccRecipientFocus(){
            String mailAddress = bccRecipientEditText.getEditableText().toString();
            if(cn.lormerel.ares.framework.util.StringUtils.isValidEmailAddress(mailAddress)){
                recipientPrensenter.addBccRecipient(mailAddress);
                bccRecipientEditText.setText("");
            }

            bccRecipientPlusImageView.setVisibility(View.GONE);
            bccRecipientFlowLayout.setVisibility(View.GONE);
            bccRecipientTextView.setText(getSelectedHint(bccRecipient));
            bccRecipientTextView.setVisibility(View.VISIBLE);
            // Posting defers the check until after the text view has laid out the new text. If the
            // last line is ellipsized, the joined names did not fit, and the count form is used
            // instead. For example, with three long names it becomes the string formatted with 3.
            bccRecipientTextView.post(new Runnable() {
                @Override
                public void run() {
                    android.text.Layout l = bccRecipientTextView.getLayout();
                    // getLayout can be null before the view is laid out; then the full joined text
                    // stays as set.
                    if (l != null) {
                        int lines = l.getLineCount();
                        if (lines > 0)
                            if (l.getEllipsisCount(lines - 1) > 0)
                                bccRecipientTextView.setText(getShortSelectedHint(bccRecipient));
                    }
                }
            });
        }

        /**
         * Same flow as the Bcc row, but input is accepted only if it passes the phone-number
         * check, and the summary lists the numbers themselves.
         */
        public void clearNotifyRecipientFocus(){
            String mobileNum = notifyRecipientEditText.getEditableText().toString();
            if(cn.lormerel.ares.framework.util.StringUtils.isSendSmsSuitPhoneNum(mobileNum)){
                recipientPrensenter.addNotifyRecipient(mobileNum);
                notifyRecipientEditText.setText("");
            }

            notifyRecipientPlusImageView.setVisibility(View.GONE);
            notifyRecipientFlowLayout.setVisibility(View.GONE);
            notifyRecipientTextView.setText(getSelectedPhoneHint(notifyRecipient));
            notifyRecipientTextView.setVisibility(View.VISIBLE);
            notifyRecipientTextView.post(new Runnable() {
                @Override
                public void run() {
                    android.text.Layout l = notifyRecipientTextView.getLayout();
                    if (l != null) {
                        int lines = l.getLineCount();
                        if (lines > 0)
                            if (l.getEllipsisCount(lines - 1) > 0)
                                notifyRecipientTextView.setText(getShortSelectedPhoneHint(notifyRecipient));
                    }
                }
            });
        }

        /**
         * Both bars are hidden first, then the summary text view is swapped for the chip flow
         * layout and plus icon, and focus moves to the input. The Cc, Bcc and notify versions
         * below repeat this for their own rows.
         */
        public void focusToRecipient() {
            hideAttachmentBar();
            hideEditorToolBar();

            toRecipientTextView.setVisibility(View.GONE);
            toRecipientFlowLayout.setVisibility(View.VISIBLE);
            toRecipientPlusImageView.setVisibility(View.VISIBLE);
            toRecipientEditText.requestFocus();
        }

        public void focusCcRecipient(){
            hideAttachmentBar();
            hideEditorToolBar();

            ccRecipientTextView.setVisibility(View.GONE);
            ccRecipientFlowLayout.setVisibility(View.VISIBLE);
            ccRecipientPlusImageView.setVisibility(View.VISIBLE);
            ccRecipientEditText.requestFocus();
        }

        public void focusBccRecipient(){
            hideAttachmentBar();
            hideEditorToolBar();

            bccRecipientTextView.setVisibility(View.GONE);
            bccRecipientFlowLayout.setVisibility(View.VISIBLE);
            bccRecipientPlusImageView.setVisibility(View.VISIBLE);
            bccRecipientEditText.requestFocus();
        }

        public void focusNotifyRecipient(){
            hideAttachmentBar();
            hideEditorToolBar();

            notifyRecipientTextView.setVisibility(View.GONE);
            notifyRecipientFlowLayout.setVisibility(View.VISIBLE);
            notifyRecipientPlusImageView.setVisibility(View.VISIBLE);
            notifyRecipientEditText.requestFocus();
        }

        /**
         * Makes the whole Cc row visible, then expands it for editing through focusCcRecipient.
         */
        public void showCcRecipientRow(){
            ccRecipientRowLinearLayout.setVisibility(View.VISIBLE);
            focusCcRecipient();
        }

        public void showBccRecipientRow(){
            bccRecipientRowLinearLayout.setVisibility(View.VISIBLE);
            focusBccRecipient();
        }

        /**
         * Shows the notify row, then expands it for editing through focusNotifyRecipient.
         */
        public void showNotifyRecipient(){
            notifyRecipientRowLinearLayout.setVisibility(View.VISIBLE);
            focusNotifyRecipient();
        }

        /**
         * Count-only form used when the full list is ellipsized. For example, two contacts fill 2
         * into the format string. An empty list gives the "none selected" string.
         */
        private String getShortSelectedHint(List<BaseContact> selectedContact) {
            String hintToSend;
            if (selectedContact.size() > 0)
                hintToSend = String.format(getString(R.string.mc_mail_choosed_these_contact), selectedContact.size());
            else
                hintToSend = getString(R.string.mc_no_selected_contact_yet);

            return hintToSend;
        }

        private String getShortSelectedPhoneHint(List<String> selectedPhones) {
            String hintToSend;
            if (selectedPhones.size() > 0)
                hintToSend = String.format(getString(R.string.mc_mail_choosed_these_phone), selectedPhones.size());
            else
                hintToSend = getString(R.string.mc_no_selected_phone_yet);

            return hintToSend;
        }

        /**
         * Joins display names with ", ", adding no separator before the first one. For example,
         * contacts A, B and C give "A, B, C". An empty list gives the "none selected" string.
         */
        private String getSelectedHint(List<BaseContact> selectedContact) {
            String hintToSend;
            if (selectedContact.size() > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                for (BaseContact eachContact : selectedContact) {
                    if (stringBuilder.length() == 0)
                        stringBuilder.append(eachContact.getDisplayName());
                    else
                        stringBuilder.append(", " + eachContact.getDisplayName());
                }
                hintToSend = stringBuilder.toString();
            }
            else
                hintToSend = getString(R.string.mc_no_selected_contact_yet);

            return hintToSend;
        }

        /**
         * Same joining as getSelectedHint, but over raw phone strings. For example, two numbers
         * give "n1, n2".
         */
        private String getSelectedPhoneHint(List<String> selectedPhoneNumbers) {
            String hintToSend;
            if (selectedPhoneNumbers.size() > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                for (String eachContact : selectedPhoneNumbers) {
                    if (stringBuilder.length() == 0)
                        stringBuilder.append(eachContact);
                    else
                        stringBuilder.append(", " + eachContact);
                }
                hintToSend = stringBuilder.toString();
            }
            else
                hintToSend = getString(R.string.mc_no_selected_phone_yet);

            return hintToSend;
        }

    }

    /**
     * A popup for one recipient chip. Delete keys remove that recipient, a tap on the text opens
     * its contact page, and a one-time pre-draw pass shifts the arrow to line up with the anchor.
     */
    class MailFullInfoPopWin extends PopupWindow {
        /**
         * Default left margin of the arrow, in dp. It is converted once to pixels into
         * mArrowOffSet and restored on every dismiss.
         */
        private final int ARROW_OFFSET_DP = 8;
        private View mContentView;
        private TextView mTextView;
        private View mTriangle;
        private int mAnchorViewLeft;
        private final int mArrowOffSet;
        /**
         * Set by setAnchorViewLeft and cleared after the first pre-draw adjustment, so the margin
         * is moved only once per anchor.
         */
        private boolean mFirstLayout;
        private ViewTreeObserver mViewTreeObserver;
        private View mRootLayout;

        public MailFullInfoPopWin() {
            super(MailComposeActivity.this);
            mArrowOffSet = (int)dp2px(ARROW_OFFSET_DP);
            mContentView = getLayoutInflater().inflate(R.layout.popwin_email_full_info, null);
            mContentView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean consume = false;
                    // DEL or forward DEL
                    if(keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL){
                        // The tag is read before dismiss(), because the dismiss listener sets
                        // mSelectedItemView to null.
                        ViewTagSelectContactItemArg data = (ViewTagSelectContactItemArg)mSelectedItemView.getTag(R.id.view_tag_key_select_contact_item);
                        // Dismissing also runs the dismiss listener, which returns focus to the
                        // chip's row input before the recipient is removed by its index.
                        mMailFullInfoPopWin.dismiss();
                        switch (data.mSelectContactType){
                            case To:
                                recipientViewController.removeToRecipientAt(data.indexInParent);
                                break;
                            case Cc:
                                recipientViewController.removeCcRecipientAt(data.indexInParent);
                                break;
                            case Bcc:
                                recipientViewController.removeBccRecipientAt(data.indexInParent);
                                break;
                        }
                        // Only delete keys are consumed; every other key passes through.
                        consume = true;
                    }

                    return consume;
                }
            });

            // Together with setFocusable(true), a background drawable lets the popup close on an
            // outside touch or the back key.
            setBackgroundDrawable(new BitmapDrawable());
            setContentView(mContentView);
            // Focus is needed for the popup's content view to receive the key events the delete
            // handling relies on.
            setFocusable(true);
            setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
            setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);


            mTextView = (TextView) mContentView.findViewById(R.id.full_email_info_tv);

            mTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The keyboard is hidden before the contact page opens. The popup is dismissed
                    // whether or not a chip is selected.
                    SystemTool.hideKeyBoard(getContentView().getWindowToken());

                    if(mSelectedItemView != null){
                        ViewTagSelectContactItemArg data = (ViewTagSelectContactItemArg)mSelectedItemView.getTag(R.id.view_tag_key_select_contact_item);
                        BaseContactManager.getInstance().actionContactInfoPage(MailComposeActivity.this, data.email);
                    }
                    mMailFullInfoPopWin.dismiss();
                }
            });

            mTriangle = mContentView.findViewById(R.id.triangle_iv);
            // The pre-draw listener is registered once here. setAnchorViewLeft re-registers it if
            // this observer is no longer alive.
            mViewTreeObserver =  mTriangle.getViewTreeObserver();
            mViewTreeObserver.addOnPreDrawListener(mPreDrawListener);
            mRootLayout = mContentView.findViewById(R.id.root_ll);

            // Returns focus to the input of the chip's row, clears the selection, and resets the
            // arrow to its default margin so the next anchor offset is measured from a known
            // start.
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    if(mSelectedItemView != null) {
                        ViewTagSelectContactItemArg viewTag = (ViewTagSelectContactItemArg) mSelectedItemView.getTag(R.id.view_tag_key_select_contact_item);
                        switch (viewTag.mSelectContactType) {
                            case To:
                                toRecipientEditText.requestFocus();
                                break;
                            case Cc:
                                ccRecipientEditText.requestFocus();
                                break;
                            case Bcc:
                                bccRecipientEditText.requestFocus();
                                break;
                        }
                    }

                    mSelectedItemView = null;

                    // 箭头设置缺省的margin值
                    LinearLayout.LayoutParams triangleLayoutParams = (LinearLayout.LayoutParams) mTriangle.getLayoutParams();
                    triangleLayoutParams.leftMargin = mArrowOffSet;
                    mTriangle.setLayoutParams(triangleLayoutParams);
                 }
            });
        }

        /**
         * Runs before each draw but adjusts only while mFirstLayout is set. It computes leftMargin
         * = anchor left − arrow screen x + offset. For example, anchor 200px, arrow at 150px and
         * offset 24px give 200 − 150 + 24 = 74.
         */
        private ViewTreeObserver.OnPreDrawListener mPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // 只设置一次
                // 出现在布局开始绘制前的状态，返回true为正常绘制，返回false为取消绘制本次视图
                if (mFirstLayout) {

                    // 获取三角形在屏幕上的坐标
                    int[] location = new int[2];
                    mTriangle.getLocationOnScreen(location);

                    //获取三角形的布局参数
                    LinearLayout.LayoutParams triangleLayoutParams = (LinearLayout.LayoutParams) mTriangle.getLayoutParams();

                    // 设置leftMargin
                    triangleLayoutParams.leftMargin = mAnchorViewLeft - location[0] + mArrowOffSet;
                    mTriangle.setLayoutParams(triangleLayoutParams);

                    mRootLayout.requestLayout();
                    mFirstLayout = false;
                    // Cancels this frame so the arrow is never drawn at the old spot. The
                    // requested layout draws it at the new margin, and the cleared flag lets that
                    // draw proceed.
                    return false;
                }
                return true;
            }
        };

        public void setFullEmailInfo(String info) {
            mTextView.setText(info);
        }

        /**
         * Calling this before the popup is shown arms the one-time arrow adjustment for the new
         * anchor.
         */
        public void setAnchorViewLeft(int anchorViewLeft) {
            mAnchorViewLeft = anchorViewLeft;
            mFirstLayout = true;
            // A ViewTreeObserver can stop being alive once the view is attached to a new window,
            // so a fresh one is fetched and the listener is added again.
            if(mViewTreeObserver == null || !mViewTreeObserver.isAlive()){
                mViewTreeObserver =  mTriangle.getViewTreeObserver();
                mViewTreeObserver.addOnPreDrawListener(mPreDrawListener);
            }
        }
    }

}
