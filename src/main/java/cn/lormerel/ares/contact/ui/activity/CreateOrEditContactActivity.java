/*
 * Shows a form for creating a new contact or editing the remark details of an existing one; the
 * mode comes from an intent extra that the two static launchers set. onCreate reads the mode,
 * initView wires the widgets and the mode-specific labels and focus checks, and initData builds or
 * loads the ContactInfoWrapper held in mContact and fills the form. On confirm, onClick checks the
 * input (CREATE only), copies the form into mContact and passes it to ContactManager with this
 * activity as the callback. The add, update and delete callbacks close the screen on success or
 * show a toast on failure. Phone numbers are edited as inflated rows inside mPhonesLinearLayout.
 */
package cn.lormerel.ares.contact.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.contact.R;
import cn.lormerel.ares.contact.business.ContactManager;
import cn.lormerel.ares.contact.business.callback.AddNewContactCallback;
import cn.lormerel.ares.contact.business.callback.DeleteContactCallback;
import cn.lormerel.ares.contact.business.callback.UpdateContactCallback;
import cn.lormerel.ares.contact.models.ContactInfo;
import cn.lormerel.ares.contact.models.ContactInfoWrapper;
import cn.lormerel.ares.contact.models.ContactRemarkInfo;
import cn.lormerel.ares.contact.ui.view.mailDialog.MailDialog;
import cn.lormerel.ares.contact.utils.StringUtil;
import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as its own click listener and as the callback for ContactManager's add, update and delete
 * calls, so their results come back to the methods below.
 */
public class CreateOrEditContactActivity extends BaseSwipeBackActivity implements View.OnClickListener, AddNewContactCallback, UpdateContactCallback, DeleteContactCallback {
    /**
     * The same key is used to put the extra in the launchers and to read it in onCreate; its value
     * is the OperationMode enum, passed as a Serializable.
     */
    public static final String EXTRA_OPERATION_MODE = "operatgion_mode";
    /**
     * Only actionModifyContact sets this extra, so in CREATE mode mEmail is read as null.
     */
    public static final String EXTRA_CONTACT_EMAIL = "contact_email";

    private Toolbar toolbar;
    private EditText mSetNameEditText;
    private TextView mSureButton;
    private EditText mSetEmailEditText;
    private LinearLayout mAddPhoneLinearLayout;
    private EditText mSetOtherEditText;
    private Button mDeleteContactButton;
    private RelativeLayout mSetEmailRelativeLayout;
    private LinearLayout mPhonesLinearLayout;
    private TextView mNameLabelTextView;
    private TextView mTitleTextView;
    private TextView mNameStarHintTextView;
    private CheckBox mSetImportantCheckBox;

    private ContactManager mContactManager;
    /**
     * The contact being edited; onClick changes it in place before handing it to ContactManager.
     */
    private ContactInfoWrapper mContact;
    /**
     * Set once in onCreate; both initView and initData call equals on it, so every launch must
     * supply the mode extra.
     */
    private OperationMode mMode;
    private Account account;
    private AccountManager accountManager;
    private String mEmail;

    /**
     * Launches with no email, so initData builds an empty contact instead of loading one.
     */
    public static void actionCreateContact(Activity context) {
        Intent intent = new Intent(context, CreateOrEditContactActivity.class);
        intent.putExtra(EXTRA_OPERATION_MODE, OperationMode.CREATE);
        context.startActivity(intent);
    }

    /**
     * The email is the key initData uses to look up the existing contact.
     */
    public static void actionModifyContact(Activity context, String email) {
        Intent intent = new Intent(context, CreateOrEditContactActivity.class);
        intent.putExtra(EXTRA_OPERATION_MODE, OperationMode.MODIFY);
        intent.putExtra(EXTRA_CONTACT_EMAIL, email);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_or_edit_contact);
        setSwipeBack();
        // Must be read before initView, which chooses the title, labels and listeners by mode.
        mMode = (OperationMode) getIntent().getSerializableExtra(EXTRA_OPERATION_MODE);
        // initView has to run first because initData writes into the EditTexts, checkbox and
        // delete button that initView looks up.
        initView();
        initData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume so the analytics agent can time this screen.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    private List<String> toPhoneList(String phoneStr) {
        List<String> result = new ArrayList<>();
        if (StringUtils.isBlank(phoneStr)) {
            return result;
        }

        if (phoneStr.contains(",") == true) {
            String[] splitstr = phoneStr.split(",");

            for (String s : splitstr) {
                result.add(s);
            }
        } else {
            result.add(phoneStr);
        }

        return result;
    }

    /**
     * CREATE gets a fresh wrapper with empty ContactInfo and ContactRemarkInfo objects, so onClick
     * can fill them without null checks. MODIFY loads the contact for the default account and
     * fills the form. Most fields come from remarkInfo, but the email comes from contactInfo.
     */
    private void initData() {
        accountManager = AccountManager.getInstance(this);
        mContactManager = ContactManager.getInstance();
        account = accountManager.getDefaultAccount();
        mEmail = getIntent().getStringExtra(EXTRA_CONTACT_EMAIL);
        if (mMode.equals(OperationMode.CREATE)) {
            mContact = new ContactInfoWrapper();
            ContactInfo contactInfo = new ContactInfo();
            ContactRemarkInfo remarkInfo = new ContactRemarkInfo();
            mContact.contactInfo = contactInfo;
            mContact.remarkInfo = remarkInfo;
        } else if (mMode.equals(OperationMode.MODIFY)) {
            // A null result closes the screen before any field is filled.
            mContact = mContactManager.getContact(mEmail, true, account);
            if (mContact == null) {
                finish();
            } else {
                // The delete button is only made visible here for contacts whose isEISContact
                // returns false; otherwise the layout's own visibility stays.
                if (!mContact.contactInfo.isEISContact()){
                    mDeleteContactButton.setVisibility(View.VISIBLE);
                }
                ContactRemarkInfo remarkInfo = mContact.remarkInfo;
                mSetEmailEditText.setText(mContact.contactInfo.getEmail());
                mSetNameEditText.setText(remarkInfo.getName());
                // Each stored phone becomes its own editable row, and each addInputPhoneRow call
                // refreshes the add-phone entry.
                List<String> phones = ContactInfoWrapper.phoneStringToList(remarkInfo.getPhones());
                if (phones != null && phones.size() > 0) {
                    for (String phone : phones) {
                        addInputPhoneRow(phone);
                    }
                }
                mSetNameEditText.requestFocus();

                mSetOtherEditText.setText(remarkInfo.getOthers());
                if (remarkInfo != null && remarkInfo.isImportant()) {
                    mSetImportantCheckBox.setChecked(true);
                } else {
                    mSetImportantCheckBox.setChecked(false);
                }
            }
        }
    }

    // The "add phone" entry is only offered while fewer than five phone rows exist
    public void updateAddPhoneHint() {
        // Every child of mPhonesLinearLayout is one phone row, so the child count is the row
        // count.
        if (mPhonesLinearLayout.getChildCount() < 5) {
            mAddPhoneLinearLayout.setVisibility(View.VISIBLE);
        } else {
            mAddPhoneLinearLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Confirm flow: read the fields, check them in CREATE mode, copy them into mContact, then
        // save through ContactManager.
        if (v == mSureButton) {
            boolean nameInputCheckOk = true;
            boolean mailInputCheckOk = true;

            // The name is trimmed before saving. Email is only trimmed here and is
            // lowercased when stored in CREATE mode.
            String name = mSetNameEditText.getText().toString().trim();
            String email = mSetEmailEditText.getText().toString().trim();
            String other = mSetOtherEditText.getText().toString();
            boolean isImportant = mSetImportantCheckBox.isChecked();

            if (mMode == OperationMode.CREATE) {

                // Moving focus to each field in turn also triggers the blur checks that initView
                // installs in CREATE mode.
                mSetNameEditText.requestFocus();
                if (StringUtils.isBlank(name)) {
                    mSetNameEditText.setError(getString(R.string.must_set_contact_name));
                    nameInputCheckOk = false;
                }

                mSetEmailEditText.requestFocus();
                if (StringUtils.isBlank(email)) {
                    mSetEmailEditText.setError(getString(R.string.must_set_email));
                    mailInputCheckOk = false;
                } else if (!StringUtil.isValidEmailAddress(email)) {
                    mSetEmailEditText.setError(getString(R.string.contact_email_error));
                    mailInputCheckOk = false;
                }

                // Once both checks have run, focus goes back to the first field that failed, name
                // before email.
                if (!nameInputCheckOk) {
                    mSetNameEditText.requestFocus();
                } else if (!mailInputCheckOk) {
                    mSetEmailEditText.requestFocus();
                }

                // Both error messages are already set, so the user sees every problem at once, and
                // nothing is saved.
                if (!nameInputCheckOk || !mailInputCheckOk) {
                    return;
                }

                // In CREATE the name and email go into contactInfo; the remark name is left unset.
                ContactInfo contactInfo = mContact.contactInfo;
                contactInfo.setName(name);
                contactInfo.setEmail(email.toLowerCase());
            }

            ContactRemarkInfo remarkInfo = mContact.remarkInfo;
            // In MODIFY the typed name goes only into remarkInfo, because the email field is
            // disabled and contactInfo is not touched.
            if (mMode == OperationMode.MODIFY) {
                remarkInfo.setName(name);
            }
            remarkInfo.setOthers(other);
            remarkInfo.setImportant(isImportant);
            // The phone list is rebuilt from the visible rows, so rows deleted on screen drop out.
            // Commas are stripped from each number, e.g. "138,00" is saved as "13800". Blank rows
            // are skipped.
            remarkInfo.clearPhones();
            for (int i = 0; i < mPhonesLinearLayout.getChildCount(); i++) {
                View inputRow = mPhonesLinearLayout.getChildAt(i);
                EditText editPhoneEditText = (EditText) inputRow.findViewById(R.id.edittext_phone);
                String phone = editPhoneEditText.getText().toString().replaceAll(",", "");
                if (!StringUtils.isBlank(phone)) {
                    remarkInfo.addPhone(phone);
                }
            }

            // The outcome arrives later through the callbacks below, which either finish or show a
            // toast.
            if (mMode == OperationMode.CREATE) {
                mContactManager.addNewContactManual(mContact, this, account);
            } else if (mMode == OperationMode.MODIFY) {
                mContactManager.updateContactAndRemark(mContact, this, account);
            }
        }

        // Separate checks per view; only one of them can match a given click.
        if (v == mAddPhoneLinearLayout) {
            addInputPhoneRow("");
        }

        if (v == mDeleteContactButton) {
            ShowDeleteContactDialog(mEmail);
        }
    }

    /**
     * The positive button deletes the contact for mEmail with this activity as the callback. The
     * neutral button only dismisses the dialog.
     */
    private void ShowDeleteContactDialog(final String address) {

        MailDialog.Builder builder = new MailDialog.Builder(this);

        builder.setTitle(R.string.ct_operate_notice);

        builder.setMessage(getString(R.string.contact_delete_tips, address));

        builder.setPositiveButton(getString(R.string.ct_okay_action),
                (DialogInterface dialog, int id) -> mContactManager.deleteContact(mEmail, this, account));

        builder.setNeutralButton(getString(R.string.ct_cancel_action),
                (DialogInterface dialog, int id) -> dialog.dismiss());

        MailDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void addNewContactSuccess(String newContactEmail) {
        finish();
    }

    @Override
    public void addNewContactFail(String newContactEmail) {
        // The toast is posted through runOnUiThread so this callback can run on any thread. The
        // form stays open so the user can try again.
        runOnUiThread(() -> {
            Toast.makeText(this,
                    R.string.mc_contact_add_contact_fail,
                    Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void contactExist(String newContactEmail) {
        runOnUiThread(() -> {
            Toast.makeText(this,
                    R.string.mc_contact_contact_already_exist,
                    Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void updateContactSuccess(ContactInfoWrapper contactInfoWrapper) {
        // Closes the screen once the update is stored.
        finish();
    }

    @Override
    public void updateContactFail(ContactInfoWrapper contactInfoWrapper, Exception e) {
        // The form stays open with its input kept, so the user can retry the update.
        runOnUiThread(() -> {
            Toast.makeText(this,
                    R.string.mc_contact_update_remark_fail,
                    Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void deleteSuccess(String contactEmail) {
        runOnUiThread(() -> {
            Toast.makeText(this,
                    R.string.mc_contact_delete_success,
                    Toast.LENGTH_SHORT).show();
        });
        finish();

    }

    @Override
    public void deleteFail(String contactEmail, Exception e) {
        // The form stays open, so the user can retry the delete.
        runOnUiThread(() -> {
            Toast.makeText(this,
                    R.string.mc_contact_delete_fail_try_again_later,
                    Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Inflates one phone row. The container is passed only for layout parameters (attachToRoot is
     * false), and the row is added explicitly below. Deleting takes two taps: the icon reveals a
     * delete label, and tapping that label removes the row.
     */
    private void addInputPhoneRow(String phone) {
        LayoutInflater layoutInflater = getLayoutInflater();
        ViewGroup inputRow = (ViewGroup) layoutInflater.inflate(R.layout.item_operation_contact_phone, mPhonesLinearLayout, false);
        EditText editPhoneEditText = (EditText) inputRow.findViewById(R.id.edittext_phone);
        editPhoneEditText.setText(phone);
        ImageView deleteImageView = (ImageView) inputRow.findViewById(R.id.imageview_delete_phone);
        TextView deleteTextView = (TextView) inputRow.findViewById(R.id.textview_delete_phone);

        deleteImageView.setOnClickListener(v -> {
            deleteImageView.setVisibility(View.GONE);
            deleteTextView.setVisibility(View.VISIBLE);
        });

        deleteTextView.setOnClickListener(v -> {
            // Removing the row may bring the count back under five, so the add-phone entry is
            // refreshed to show again.
            mPhonesLinearLayout.removeView(inputRow);
            updateAddPhoneHint();
        });

        // The row is appended at the end. Refreshing afterwards hides the add entry once the count
        // reaches five; for example, after the fifth row getChildCount() is 5.
        mPhonesLinearLayout.addView(inputRow, mPhonesLinearLayout.getChildCount());
        inputRow.requestFocus();
        updateAddPhoneHint();
    }


    /**
     * Passed through the intent; it decides the form's labels, its checks and which ContactManager
     * call saves it.
     */
    public enum OperationMode {
        CREATE,
        MODIFY
    }

    /**
     * Looks up every widget, registers click handling on this activity and sets mode-specific text
     * and behaviour.
     */
    private void initView() {
        mSetNameEditText = (EditText) findViewById(R.id.edittext_set_name);
        mSetEmailEditText = (EditText) findViewById(R.id.edittext_set_email);
        mAddPhoneLinearLayout = (LinearLayout) findViewById(R.id.linearlayout_add_phone);
        mSetOtherEditText = (EditText) findViewById(R.id.edittext_set_other);
        mDeleteContactButton = (Button) findViewById(R.id.button_delete_contact);
        mSureButton = (TextView) findViewById(R.id.action_tv);
        mSetEmailRelativeLayout = (RelativeLayout) findViewById(R.id.layout_email);
        mPhonesLinearLayout = (LinearLayout) findViewById(R.id.layout_phones);
        mNameLabelTextView = (TextView) findViewById(R.id.textview_name_label);
        mTitleTextView = (TextView) findViewById(R.id.title_tv);
        mNameStarHintTextView = (TextView) findViewById(R.id.textview_name_star);
        mSetImportantCheckBox = (CheckBox) findViewById(R.id.set_important_cb);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        // The layout may lack a toolbar; when one is present, its navigation button closes the
        // screen without saving.
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(v -> finish());
        }


        mSureButton.setOnClickListener(this);
        mAddPhoneLinearLayout.setOnClickListener(this);
        mDeleteContactButton.setOnClickListener(this);

        mSureButton.setVisibility(View.VISIBLE);

        // In CREATE mode each field shows the same error messages onClick uses as soon as it loses
        // focus, so mistakes appear before confirm.
        if (mMode.equals(OperationMode.CREATE)) {
            mTitleTextView.setText(getResources().getString(R.string.title_create_contact));
            mSetNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        if (StringUtils.isBlank(mSetNameEditText.getText().toString().trim())) {
                            mSetNameEditText.setError(getString(R.string.must_set_contact_name));
                        }
                    }
                }
            });

            mSetEmailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        if (StringUtils.isBlank(mSetEmailEditText.getText().toString().trim())) {
                            mSetEmailEditText.setError(getString(R.string.must_set_email));
                        } else if (!StringUtil.isValidEmailAddress(mSetEmailEditText.getText().toString().trim())) {
                            mSetEmailEditText.setError(getString(R.string.contact_email_error));
                        }
                    }
                }
            });

        } else if (mMode.equals(OperationMode.MODIFY)) {
            // In MODIFY the email is fixed and can't be edited, the required-star hint is hidden,
            // and the name label switches to the remark name that onClick saves.
            mNameStarHintTextView.setVisibility(View.INVISIBLE);
            mNameLabelTextView.setText(getResources().getString(R.string.remark_name));
            mTitleTextView.setText(getResources().getString(R.string.title_edit_contact));
            mSetEmailEditText.setEnabled(false);
        }

    }
}
