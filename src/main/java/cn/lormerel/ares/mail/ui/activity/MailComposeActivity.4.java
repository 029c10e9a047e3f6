/*
 * Builds the mail compose screen for one account: recipient rows (To, Cc, Bcc and a notification
 * row), a subject field, rich-text editors for the body, signature and quoted original, an
 * attachment bar, and a formatting toolbar. initView looks up every view and attaches its
 * listeners, and that wiring is how the parts cooperate. Recipient input is split two ways: picked
 * or typed addresses go to recipientPrensenter, while focus, deletion and row visibility go to
 * recipientViewController. Every toolbar command goes to whichever editor
 * curFocusSummernoteWebview points at. The public enum fields hold the toolbar's button state.
 */
package cn.lormerel.ares.mail.ui.activity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;
import cn.lormerel.ares.framework.contact.BaseContact;
import cn.lormerel.ares.framework.ui.adapter.ContactSearchResultAdapter;
import cn.lormerel.ares.framework.util.SystemTool;
import cn.lormerel.ares.framework.view.FlowLayout;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.ui.activity.compose.RecipientPrensenter;
import cn.lormerel.ares.mail.ui.view.SummernoteWebview;
import com.umeng.analytics.MobclickAgent;

public class MailComposeActivity extends BaseSwipeBackActivity{

    /**
     * Callback contract handed to initRecipientEditText for each recipient row: onInputComplete
     * receives the finished text of an address the user typed, and onDelete receives the index of
     * the chip to remove from that row.
     */
    interface RecipientEditTextAction{
        void onInputComplete(String text);
        void onDelete(int selectedItemInd);
    }

    /**
     * Whether the unordered-list button is on; only two states exist, so any other list type
     * cannot be shown by this toolbar.
     */
    public enum ListStyle {
        None, Unordered,
    }

    /**
     * Alignment shown by the center button: Center when it is checked, Start otherwise, since the
     * button can only switch between centered and left.
     */
    public enum TextAlign {
        Start, Center,
    }

    /**
     * Bold button state; Noarmal is the unchecked value.
     */
    public enum BoldState {
        Noarmal, Bold,
    }

    private Toolbar toolbar;
    private TextView accountEmailTextView;

    private View rootView;

    /**
     * The three toggle buttons on the formatting toolbar; they are hidden while the size or color
     * picker is open.
     */
    private CheckBox boldCheckbox;
    private CheckBox alignCenterCheckbox;
    private CheckBox unorderListCheckbox;

    private LinearLayout editorToolbar;

    /**
     * Each picker has a layout that opens it and a wrapper that holds its choices; a wrapper's
     * visibility tells whether that picker is open.
     */
    private RelativeLayout fontSizeLayout;
    private RelativeLayout fontSizesWrapperLayout;
    private RelativeLayout fontColorLayout;
    private LinearLayout fontColorsWrapperLayout;
    private TextView smallFontBtn;
    private TextView midFontBtn;
    private TextView bigFontBtn;
    private View colorBlackBtn;
    private View colorBlueBtn;
    private View colorRedBtn;
    private View colorGrayBtn;

    private TextView toRecipientTextView;
    private TextView ccRecipientTextView;
    private TextView bccRecipientTextView;
    private TextView notifyRecipientTextView;

    private ImageView toRecipientPlusImageView;
    private ImageView ccRecipientPlusImageView;
    private ImageView bccRecipientPlusImageView;
    private ImageView notifyRecipientPlusImageView;
    private ImageView showNotifyRowImageView;

    private FlowLayout toRecipientFlowLayout;
    private FlowLayout ccRecipientFlowLayout;
    private FlowLayout bccRecipientFlowLayout;
    private FlowLayout notifyRecipientFlowLayout;

    private AutoCompleteTextView toRecipientEditText;
    private AutoCompleteTextView ccRecipientEditText;
    private AutoCompleteTextView bccRecipientEditText;
    private EditText notifyRecipientEditText;

    /**
     * Toolbar state written by the checkbox handlers before each editor command, and read by
     * updateSummernoteButtonsView when it redraws the buttons; the defaults are not bold,
     * unordered list and start alignment.
     */
    public BoldState boldState = BoldState.Noarmal;
    public ListStyle listStyle = ListStyle.Unordered;
    public TextAlign textAlign = TextAlign.Start;
    /**
     * Starting size in the editor's units, the same value the middle size button applies.
     */
    public int fontSize = 18;

    /**
     * Must be set before initView runs, because initView reads its email for the header and for
     * the contact search adapter.
     */
    private MailAccount mMailAccount;

    private EditText subjectEditText;

    private SummernoteWebview signatureWebview;

    private CheckBox quoteOrgMailCheckBox;
    private TextView editOrgMailTextView;

    private TextView sendTextView;

    private ImageView addAttachmentPickPhotoBtn;
    private ImageView addAttachmentTakePhotoBtn;
    private ImageView addAttachmentPickFileBtn;
    private LinearLayout attachmentBar;
    private ImageView attachmentBarToggleBtn;
    private TextView attachmentCountTextView;
    private LinearLayout attachmentContainer;

    private LinearLayout ccRecipientRowLinearLayout;
    private LinearLayout bccRecipientRowLinearLayout;
    private LinearLayout notifyRecipientRowLinearLayout;

    /**
     * While a view is held here, a recipient field that loses focus keeps its row's focus state
     * instead of clearing it.
     */
    private View mSelectedItemView;

    /**
     * One adapter serves the To, Cc and Bcc dropdowns; each row's item listener reads the chosen
     * contact from this adapter by position.
     */
    private ContactSearchResultAdapter searchResultAdapter;

    /**
     * Single instances shared by all three editors and by the subject and recipient inputs, so
     * each handler gets the touched or focused view as an argument and must work from that.
     */
    private EditorWebviewtOnTouchListener mEditorWebviewtOnTouchListener = new EditorWebviewtOnTouchListener();
    private EditorWebviewFocusListener mEditorWebviewFocusListener = new EditorWebviewFocusListener();

    private InputAreaClickListener mInputAreaClickListener = new InputAreaClickListener();
    private InputAreaFocusListener mInputAreaFocusListener = new InputAreaFocusListener();

    private LinearLayout quoteActionWrapperLinearLayout;

    private SummernoteWebview quoteMailSummernoteWebView;

    private SummernoteWebview contentEditWebview;

    /**
     * Target of every bold, align, list, size and color command. initView never assigns it, so it
     * has to be set before any toolbar button is tapped.
     */
    private SummernoteWebview curFocusSummernoteWebview;

    /**
     * Handles how recipient rows look and take focus: showing the notification row, clearing or
     * moving focus, and removing chips by index.
     */
    private MailComposeRecipientViewController recipientViewController;

    /**
     * Receives new addresses for To, Cc and Bcc, whether picked from the dropdown or typed.
     */
    private RecipientPrensenter recipientPrensenter;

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
}
